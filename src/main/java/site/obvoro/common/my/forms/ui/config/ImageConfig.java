/*
 * Builds the address of each picture that pages show by joining one shared folder prefix with a
 * file path under it. The class keeps no state, so every call returns the same text. As a Spring
 * component, the methods are called on an injected instance, not statically.
 */
package site.obvoro.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * The addresses of the pictures that pages show: placeholders of the certificate uploads and cards (the _noData ones
 * on a card without a picture yet), icons of the lists and of file types. They are the files of static/images/.
 */
@Component
public class ImageConfig {
    /**
     * Ends with a slash, so each method appends a path with no leading slash: for example,
     * "/static/images/" + "auth/noData.svg" gives "/static/images/auth/noData.svg".
     */
    private static final String IMAGES = "/static/images/";

    public String FrmAuthList_IDCardObverse() {
        return IMAGES + "auth/IDCardObverse.svg";
    }

    public String FrmAuthList_IDCardReverse() {
        return IMAGES + "auth/IDCardReverse.svg";
    }

    public String FrmAuthList_driving_obverse() {
        return IMAGES + "auth/drivingObverse.svg";
    }

    public String FrmAuthList_driving_reverse() {
        return IMAGES + "auth/drivingReverse.svg";
    }

    public String FrmAuthList_driverWorking() {
        return IMAGES + "auth/driverWorking.svg";
    }

    public String FrmAuthList_Vehicle_obverse() {
        return IMAGES + "auth/vehicleObverse.svg";
    }

    public String FrmAuthList_Vehicle_reverse() {
        return IMAGES + "auth/vehicleReverse.svg";
    }

    public String FrmAuthList_RoadTransport_obverse() {
        return IMAGES + "auth/roadTransportObverse.svg";
    }

    public String FrmAuthList_RoadTransport_reverse() {
        return IMAGES + "auth/roadTransportReverse.svg";
    }

    public String FrmAuthList_Other_Obverse() {
        return IMAGES + "auth/other.svg";
    }

    /**
     * This and the five _noData methods after it all return the same auth/noData.svg. Replacing
     * that file changes every card placeholder at once. To give one card its own placeholder,
     * change only that method's path.
     */
    public String FrmAuthList_IDCardObverse_noData() {
        return IMAGES + "auth/noData.svg";
    }

    public String FrmAuthList_driverWorking_noData() {
        return IMAGES + "auth/noData.svg";
    }

    public String FrmAuthList_Vehicle_obverse_noData() {
        return IMAGES + "auth/noData.svg";
    }

    public String FrmAuthList_RoadTransport_obverse_noData() {
        return IMAGES + "auth/noData.svg";
    }

    public String FrmAuthList_RoadTransport_reverse_noData() {
        return IMAGES + "auth/noData.svg";
    }

    public String FrmAuthList_Other_Obverse_noData() {
        return IMAGES + "auth/noData.svg";
    }

    /**
     * Unlike the certificate pictures under auth/, the small upload icon is taken from icon/.
     */
    public String FrmAuthList_uploading_small() {
        return IMAGES + "icon/upload.svg";
    }

    /**
     * Sits directly under the images folder, not under icon/ or auth/.
     */
    public String Image_404() {
        return IMAGES + "image404.svg";
    }

    public String PlateNumber_Icon_Warn() {
        return IMAGES + "icon/warn.svg";
    }

    public String PlateNumber_Icon_Error() {
        return IMAGES + "icon/error.svg";
    }

    public String SEARCH_ICON() {
        return IMAGES + "icon/search.svg";
    }

    /**
     * The file-type icons start here and run to OTHER, whose generic file.svg is the icon for any
     * type without one of its own.
     */
    public String fileSuffix_PDF() {
        return IMAGES + "icon/pdf.svg";
    }

    public String fileSuffix_EXCEL() {
        return IMAGES + "icon/excel.svg";
    }

    public String fileSuffix_WORD() {
        return IMAGES + "icon/word.svg";
    }

    public String IMG() {
        return IMAGES + "icon/image.svg";
    }

    public String TXT() {
        return IMAGES + "icon/txt.svg";
    }

    public String PPT() {
        return IMAGES + "icon/ppt.svg";
    }

    public String OTHER() {
        return IMAGES + "icon/file.svg";
    }
}
