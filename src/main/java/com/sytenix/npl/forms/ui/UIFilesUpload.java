/*
 * Renders an upload panel for one attachment type. The panel has a thumbnail strip, a large
 * preview and action buttons that call page scripts from UIFilesUpload.js, followed by a list of
 * extra input fields. Thumbnails come from the uid-to-image map in insertion order, and
 * currentIndex chooses which thumbnail is marked current and shown in the preview. The component
 * keeps a single-row DataSet, which readAll fills from request parameters named after the added
 * fields. The fields are collected through addComponent and drawn at the end of output.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import com.sytenix.npl.entity.PAccessorysEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import site.obvoro.common.my.forms.ui.page.UIPage;

/**
 * 文件上传，可用于多个文件列表上传
 */
public class UIFilesUpload extends UIComponent implements DataSetSource {

    /**
     * Holds the only child components that output draws. The entries are collected by
     * addComponent.
     */
    private List<AbstractField> fields = new ArrayList<>();
    /**
     * Maps uid to image address. LinkedHashMap keeps insertion order, and that order is what
     * currentIndex counts against.
     */
    private Map<String, String> images = new LinkedHashMap<>();
    /**
     * A position in the images map's order, not a uid.
     */
    private int currentIndex = 0;
    /**
     * Holds exactly one row, appended in the constructor, which getDataRow, setDataRow and readAll
     * work on.
     */
    private DataSet dataSet;
    private boolean readonly = false;
    private String defaultImage;
    private String uploadUrl;
    /**
     * Set only when a UIPage ancestor exists at construction. readAll does nothing without it.
     */
    private UIPage page;
    private PAccessorysEntity.ObjType objType;
    private String reidentifyImageSevice;
    private boolean enableSetMainImage = false;
    private boolean openIdentification = true;

    public UIFilesUpload(UIComponent owner, PAccessorysEntity.ObjType objType, String defaultImage) {
        super(owner);
        this.defaultImage = defaultImage;
        this.setObjType(objType);

        dataSet = new DataSet();
        dataSet.append();

        // CSS and script assets are registered only when a UIPage owner is found. Non-phone pages
        // also get the PC stylesheet.
        UIPage page = findOwner(UIPage.class);
        if (page != null) {
            this.page = page;
            page.addCssFile("css/ui/UIFilesUpload.css");
            if (!page.isPhone()) {
                page.addCssFile("css/ui/UIFilesUpload-pc.css");
            }

            page.addScriptFile("js/ui/UIFilesUpload.js");
        }
    }

    @Override
    public void output(HtmlWriter html) {
        var cssClass = this.getCssClass();
        html.println("<div class='filesUpload%s'>", Utils.isEmpty(cssClass) ? "" : " " + cssClass);
        html.println("<input type='file' name='file1' onchange='fileInputChangeEvent(this)' />");
        html.println("<div class='filesTitle'>%s</div>", objType.name());

        html.println("<div class='imageBox'>");
        html.println("<div class='imageTitle'>");
        html.println("<ul>");
        // The first entry is an "add" slot that always shows the default image.
        html.print("<li class='add empty'>");
        // Every hidden input in the strip shares this name. For example, an objType with ordinal 2
        // gives "object_id_2".
        String objectId = "object_id_" + objType.ordinal();
        if (!readonly) {
            html.println("<input type='hidden' name='%s' />", objectId);
        }
        html.print("<img src='%s'/></li>", defaultImage);
        String currentUid = "";
        // If currentIndex is outside the map's range, no thumbnail is marked current and
        // currentUid stays empty. The preview below then falls back to defaultImage.
        if (this.images.size() > 0) {
            int index = 0;
            for (var uid : this.images.keySet()) {
                html.print("<li");
                if (index == currentIndex) {
                    html.print(" class='current'");
                    currentUid = uid;
                }
                html.println(">");
                if (!readonly) {
                    html.println("<input type='hidden' name='%s' />", objectId);
                }
                html.println("<img src='%s' data-uid='%s' /></li>", images.get(uid), uid);
                index++;
            }
        } else {
            // With no images, a single placeholder slot is marked current and shows the default
            // image.
            html.print("<li class='current append empty'>");
            if (!readonly) {
                html.println("<input type='hidden' name='%s' />", objectId);
            }
            html.print("<img src='%s' /></li>", defaultImage);
        }
        html.println("</ul>");
        if (!readonly) {
            html.println("<button type='button' onclick='addFileUpload(this)'>增加</button>");
        }
        html.println("</div>");

        String currentImage = defaultImage;
        if (currentIndex < images.size() && Utils.isNotEmpty(currentUid)) {
            currentImage = this.images.get(currentUid);
        }
        // The upload address goes into data-path for the page script to read.
        html.print("<div data-path='%s' class='imageShow", uploadUrl);
        if (images.size() == 0) {
            html.print(" empty");
            if (readonly) {
                html.print(" readonly");
            }
        }
        html.println("'>");
        html.print("<img src='%s' id=\"preImg\" class='preImg'/>", currentImage);
        html.println("</div>");

        html.print("<div class='imageOpera");
        // Action buttons are hidden when there are no images or when the panel is read-only.
        if (images.size() == 0 || readonly) {
            html.print(" empty");
        }
        html.print("'>");
        if (!readonly) {
            html.print("<div>");
            html.print("<span onclick='reuploadImage(this)'>重新上传</span>");
            if (enableSetMainImage) {
                html.print("<span onclick='updateMainImage(this)'>设为主图</span>");
            }
            html.print("</div>");
            html.print("<div><span onclick='deleteImage(this, \"%s\")'>删除</span>", objectId);
            if (isOpenIdentification()) {
                // The re-identify handler receives reidentifyImageSevice as its argument. That
                // value stays null unless its setter is called.
                html.print(String.format("<span onclick='reidentifyImage(this, \"%s\")'>重新识别</span>", reidentifyImageSevice));
            }
            html.print("</div>");
        }
        html.print("</div>");
        html.println("</div>");
        html.println("<ul>");
        for (var item : fields) {
            html.print("<li>");
            // Read-only mode is pushed into each field only when it is true. A field set read-only
            // here is never switched back.
            if (readonly) {
                item.setReadonly(readonly);
            }
            item.output(html);
            html.print("</li>");
        }
        html.println("</ul>");
        html.println("</div>");
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /**
     * Only AbstractField instances are stored for output. Any other component is not kept in
     * fields.
     */
    public UIComponent addComponent(UIComponent component) {
        if (component instanceof AbstractField field) {
            fields.add(field);
        }
        return this;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public UIFilesUpload addImages(String uid, String image) {
        this.images.put(uid, image);
        return this;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public UIFilesUpload setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public DataRow getDataRow() {
        return this.dataSet.current();
    }

    public UIFilesUpload setDataRow(DataRow dataRow) {
        // Copies every field of the given row into the internal row, so later changes to the
        // source row do not reach this row.
        dataSet.copyRecord(dataRow, dataRow.fields());
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public UIFilesUpload setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public UIFilesUpload setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
        return this;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public UIFilesUpload setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
        return this;
    }

    /**
     * Sets each field's column in the internal row to the request parameter of the same name.
     * Missing parameters arrive as whatever getParameter returns.
     */
    public void readAll() {
        if (page != null) {
            var request = page.getForm().getRequest();
            for (var item : this.fields) {
                getDataRow().setValue(item.getField(), request.getParameter(item.getField()));
            }
        }
    }

    public PAccessorysEntity.ObjType getObjType() {
        return objType;
    }

    public UIFilesUpload setObjType(PAccessorysEntity.ObjType objType) {
        this.objType = objType;
        return this;
    }

    @Override
    public Optional<DataSet> getDataSet() {
        // The data set is created in the constructor, so this is never empty unless dataSet is
        // replaced elsewhere.
        return Optional.ofNullable(dataSet);
    }

    public void setReidentifyImageSevice(String reidentifyImageSevice) {
        this.reidentifyImageSevice = reidentifyImageSevice;
    }

    public boolean isEnableSetMainImage() {
        return enableSetMainImage;
    }

    /**
     * 设置可以变更主图片
     */
    public UIFilesUpload setEnableSetMainImage(boolean enableSetMainImage) {
        this.enableSetMainImage = enableSetMainImage;
        return this;
    }

    public boolean isOpenIdentification() {
        return openIdentification;
    }

    public void setOpenIdentification(boolean openIdentification) {
        this.openIdentification = openIdentification;
    }
}
