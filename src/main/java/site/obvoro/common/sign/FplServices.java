/*
 * Groups ServiceSign constants by service, one nested class per service and one static final field
 * per method. Most strings are the nested class name, a dot and the field name, but several
 * differ. Some Base classes use undotted names such as SvrDeptAppend, some reuse another class's
 * name, and one class holds two fields with the same string. Each nested class is initialized on
 * first use, so its signs are built then and shared by every caller.
 */
package site.obvoro.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Signs of the services of com.sytenix.npl.services, named as their callers name them.
 */
public class FplServices {

    /**
     * A dotted name that keeps Base in it, unlike SvrDeptBase and others below.
     */
    public static class SvrArrangeCarBase {
        public static final ServiceSign search = new ServiceSign("SvrArrangeCarBase.search");
    }

    /**
     * Each string repeats the field name after the dot, so renaming a field alone does not change
     * the name its sign carries.
     */
    public static class SvrCaptainDriver {
        public static final ServiceSign search = new ServiceSign("SvrCaptainDriver.search");
        public static final ServiceSign searchCaptainBindDriver = new ServiceSign("SvrCaptainDriver.searchCaptainBindDriver");
        public static final ServiceSign updateDriverCaptainBindStatus = new ServiceSign("SvrCaptainDriver.updateDriverCaptainBindStatus");
    }

    /**
     * A separate service: SvrCaptainDriverBindHistory.search and SvrCaptainDriver.search are
     * different strings.
     */
    public static class SvrCaptainDriverBindHistory {
        public static final ServiceSign search = new ServiceSign("SvrCaptainDriverBindHistory.search");
    }

    public static class SvrCaptainResourceAuth {
        public static final ServiceSign append = new ServiceSign("SvrCaptainResourceAuth.append");
        public static final ServiceSign list = new ServiceSign("SvrCaptainResourceAuth.list");
    }

    public static class SvrCarBusiness {
        public static final ServiceSign searchCarActions = new ServiceSign("SvrCarBusiness.searchCarActions");
    }

    /**
     * Twelve signs; the field names mirror the strings exactly, updateApplySatus included, and
     * only the string reaches the sign.
     */
    public static class SvrCarCaptain {
        public static final ServiceSign append = new ServiceSign("SvrCarCaptain.append");
        public static final ServiceSign disable = new ServiceSign("SvrCarCaptain.disable");
        public static final ServiceSign download = new ServiceSign("SvrCarCaptain.download");
        public static final ServiceSign saveCaptainCertificate = new ServiceSign("SvrCarCaptain.saveCaptainCertificate");
        public static final ServiceSign search = new ServiceSign("SvrCarCaptain.search");
        public static final ServiceSign searchDifferences = new ServiceSign("SvrCarCaptain.searchDifferences");
        public static final ServiceSign searchDriverBind = new ServiceSign("SvrCarCaptain.searchDriverBind");
        public static final ServiceSign searchGroupAbsences = new ServiceSign("SvrCarCaptain.searchGroupAbsences");
        public static final ServiceSign searchSubAbsences = new ServiceSign("SvrCarCaptain.searchSubAbsences");
        public static final ServiceSign syncPayeeCaptain = new ServiceSign("SvrCarCaptain.syncPayeeCaptain");
        public static final ServiceSign updateApplySatus = new ServiceSign("SvrCarCaptain.updateApplySatus");
        public static final ServiceSign updateRelationStatus = new ServiceSign("SvrCarCaptain.updateRelationStatus");
    }

    /**
     * Not dotted: search carries SvrCarCaptainSearch, a different name from SvrCarCaptain.search.
     */
    public static class SvrCarCaptainBase {
        public static final ServiceSign search = new ServiceSign("SvrCarCaptainSearch");
    }

    public static class SvrCarHeadBodyBinding {
        public static final ServiceSign append = new ServiceSign("SvrCarHeadBodyBinding.append");
        public static final ServiceSign download = new ServiceSign("SvrCarHeadBodyBinding.download");
        public static final ServiceSign modify = new ServiceSign("SvrCarHeadBodyBinding.modify");
        public static final ServiceSign search = new ServiceSign("SvrCarHeadBodyBinding.search");
        public static final ServiceSign searchRecord = new ServiceSign("SvrCarHeadBodyBinding.searchRecord");
    }

    /**
     * Dotted with Base kept, so SvrCarHeadBodyBindingBase.search and SvrCarHeadBodyBinding.search
     * are two different names.
     */
    public static class SvrCarHeadBodyBindingBase {
        public static final ServiceSign search = new ServiceSign("SvrCarHeadBodyBindingBase.search");
    }

    public static class SvrCarType {
        public static final ServiceSign append = new ServiceSign("SvrCarType.append");
        public static final ServiceSign download = new ServiceSign("SvrCarType.download");
        public static final ServiceSign downloadByName = new ServiceSign("SvrCarType.downloadByName");
        /**
         * Carries the same string as download, so these two fields give one service name under two
         * field names.
         */
        public static final ServiceSign downloadCarType = new ServiceSign("SvrCarType.download");
        public static final ServiceSign search = new ServiceSign("SvrCarType.search");
    }

    /**
     * Its append carries SvrCarType.append, the same string as SvrCarType.append, not a Base name.
     */
    public static class SvrCarTypeBase {
        public static final ServiceSign append = new ServiceSign("SvrCarType.append");
    }

    public static class SvrCargoOrderBase {
        public static final ServiceSign search = new ServiceSign("SvrCargoOrderBase.search");
    }

    public static class SvrCategory {
        public static final ServiceSign append = new ServiceSign("SvrCategory.append");
        public static final ServiceSign download = new ServiceSign("SvrCategory.download");
        public static final ServiceSign getCategoryByName = new ServiceSign("SvrCategory.getCategoryByName");
        public static final ServiceSign syncAppend = new ServiceSign("SvrCategory.syncAppend");
    }

    /**
     * Like SvrCarTypeBase, its append reuses SvrCategory.append rather than a Base name.
     */
    public static class SvrCategoryBase {
        public static final ServiceSign append = new ServiceSign("SvrCategory.append");
    }

    public static class SvrDept {
        public static final ServiceSign append = new ServiceSign("SvrDept.append");
        public static final ServiceSign appendDept = new ServiceSign("SvrDept.appendDept");
        /**
         * Carries SvrDept.download, the same string as PdmServices.TAppDept.Download.
         */
        public static final ServiceSign download = new ServiceSign("SvrDept.download");
        public static final ServiceSign downloadDeptInfo = new ServiceSign("SvrDept.downloadDeptInfo");
        public static final ServiceSign searchName = new ServiceSign("SvrDept.searchName");
    }

    /**
     * Undotted names, SvrDeptAppend and SvrDeptModify, different in form from SvrDept.append.
     */
    public static class SvrDeptBase {
        public static final ServiceSign append = new ServiceSign("SvrDeptAppend");
        public static final ServiceSign modify = new ServiceSign("SvrDeptModify");
    }

    public static class SvrDriverCarBinding {
        public static final ServiceSign updateStaffBind = new ServiceSign("SvrDriverCarBinding.updateStaffBind");
    }

    /**
     * Binding and BindingBase are separate names: updateStaffBind sits under SvrDriverCarBinding,
     * while append, modify and search keep Base in their dotted strings.
     */
    public static class SvrDriverCarBindingBase {
        public static final ServiceSign append = new ServiceSign("SvrDriverCarBindingBase.append");
        public static final ServiceSign modify = new ServiceSign("SvrDriverCarBindingBase.modify");
        public static final ServiceSign search = new ServiceSign("SvrDriverCarBindingBase.search");
    }

    /**
     * Fourteen signs; every string keeps the class name SvrDriverDetalis as spelled, and
     * saveDrivercertificateNew keeps its lower-case c.
     */
    public static class SvrDriverDetalis {
        public static final ServiceSign driverDataStat = new ServiceSign("SvrDriverDetalis.driverDataStat");
        public static final ServiceSign importExcelForRow = new ServiceSign("SvrDriverDetalis.importExcelForRow");
        public static final ServiceSign modifyDriverType = new ServiceSign("SvrDriverDetalis.modifyDriverType");
        public static final ServiceSign saveDrivercertificateNew = new ServiceSign("SvrDriverDetalis.saveDrivercertificateNew");
        public static final ServiceSign searchDifferences = new ServiceSign("SvrDriverDetalis.searchDifferences");
        public static final ServiceSign searchDriverDetails = new ServiceSign("SvrDriverDetalis.searchDriverDetails");
        public static final ServiceSign searchDriverNoAuthInfoNew = new ServiceSign("SvrDriverDetalis.searchDriverNoAuthInfoNew");
        public static final ServiceSign searchDriverType = new ServiceSign("SvrDriverDetalis.searchDriverType");
        public static final ServiceSign searchGroupAbsences = new ServiceSign("SvrDriverDetalis.searchGroupAbsences");
        public static final ServiceSign searchMissAttachment = new ServiceSign("SvrDriverDetalis.searchMissAttachment");
        public static final ServiceSign searchSubAbsences = new ServiceSign("SvrDriverDetalis.searchSubAbsences");
        public static final ServiceSign statisticsDriver = new ServiceSign("SvrDriverDetalis.statisticsDriver");
        public static final ServiceSign syncDriverToHr = new ServiceSign("SvrDriverDetalis.syncDriverToHr");
        public static final ServiceSign updateDriverPhone = new ServiceSign("SvrDriverDetalis.updateDriverPhone");
    }

    /**
     * Undotted names, SvrDriverInfoModify and SvrDriverInfoSearch; no dotted SvrDriverInfo class
     * sits beside it.
     */
    public static class SvrDriverInfoBase {
        public static final ServiceSign modify = new ServiceSign("SvrDriverInfoModify");
        public static final ServiceSign search = new ServiceSign("SvrDriverInfoSearch");
    }

    public static class SvrDriverTypeChangeRecord {
        public static final ServiceSign download = new ServiceSign("SvrDriverTypeChangeRecord.download");
        public static final ServiceSign modify = new ServiceSign("SvrDriverTypeChangeRecord.modify");
        public static final ServiceSign search = new ServiceSign("SvrDriverTypeChangeRecord.search");
    }

    public static class SvrEnclosure {
        public static final ServiceSign appendAccessorysAndReplacement = new ServiceSign("SvrEnclosure.appendAccessorysAndReplacement");
        public static final ServiceSign authSearch = new ServiceSign("SvrEnclosure.authSearch");
        public static final ServiceSign delete = new ServiceSign("SvrEnclosure.delete");
        public static final ServiceSign modifyReplacement = new ServiceSign("SvrEnclosure.modifyReplacement");
        public static final ServiceSign search = new ServiceSign("SvrEnclosure.search");
        public static final ServiceSign searchAccessorysAndReplacement = new ServiceSign("SvrEnclosure.searchAccessorysAndReplacement");
        public static final ServiceSign searchNew = new ServiceSign("SvrEnclosure.searchNew");
    }

    /**
     * Its append and search carry Base names, so SvrEnclosureBase.search and SvrEnclosure.search
     * are different strings.
     */
    public static class SvrEnclosureBase {
        public static final ServiceSign append = new ServiceSign("SvrEnclosureBase.append");
        public static final ServiceSign search = new ServiceSign("SvrEnclosureBase.search");
    }

    public static class SvrLicenseValidityCheck {
        public static final ServiceSign enclosureValidity = new ServiceSign("SvrLicenseValidityCheck.enclosureValidity");
    }

    public static class SvrOwnerInfo {
        public static final ServiceSign downloadOwnerByPhoneAndName = new ServiceSign("SvrOwnerInfo.downloadOwnerByPhoneAndName");
        public static final ServiceSign ownerBindCaptain = new ServiceSign("SvrOwnerInfo.ownerBindCaptain");
    }

    /**
     * Thirteen dotted signs; importExcelCar and importExcelCarForRow are two separate names.
     */
    public static class SvrPCarRegistration {
        public static final ServiceSign carDataStat = new ServiceSign("SvrPCarRegistration.carDataStat");
        public static final ServiceSign download = new ServiceSign("SvrPCarRegistration.download");
        public static final ServiceSign downloadCarNo = new ServiceSign("SvrPCarRegistration.downloadCarNo");
        public static final ServiceSign getCarBody = new ServiceSign("SvrPCarRegistration.getCarBody");
        public static final ServiceSign getCarHead = new ServiceSign("SvrPCarRegistration.getCarHead");
        public static final ServiceSign getFleetCarCountReport = new ServiceSign("SvrPCarRegistration.getFleetCarCountReport");
        public static final ServiceSign importExcelCar = new ServiceSign("SvrPCarRegistration.importExcelCar");
        public static final ServiceSign importExcelCarForRow = new ServiceSign("SvrPCarRegistration.importExcelCarForRow");
        public static final ServiceSign modifyAffiliatedType = new ServiceSign("SvrPCarRegistration.modifyAffiliatedType");
        public static final ServiceSign searchCarAffiliatedType = new ServiceSign("SvrPCarRegistration.searchCarAffiliatedType");
        public static final ServiceSign searchMissAttachment = new ServiceSign("SvrPCarRegistration.searchMissAttachment");
        public static final ServiceSign searchNew = new ServiceSign("SvrPCarRegistration.searchNew");
        public static final ServiceSign statisticsCar = new ServiceSign("SvrPCarRegistration.statisticsCar");
    }

    /**
     * Undotted but with Base kept, as in SvrPCarRegistrationBaseAppend, Modify and Search. This is
     * a third form beside SvrDeptAppend and SvrPCarRegistration.download.
     */
    public static class SvrPCarRegistrationBase {
        public static final ServiceSign append = new ServiceSign("SvrPCarRegistrationBaseAppend");
        public static final ServiceSign modify = new ServiceSign("SvrPCarRegistrationBaseModify");
        public static final ServiceSign search = new ServiceSign("SvrPCarRegistrationBaseSearch");
    }

    public static class SvrPDriverBindingRecord {
        public static final ServiceSign historyDownload = new ServiceSign("SvrPDriverBindingRecord.historyDownload");
        public static final ServiceSign historySearch = new ServiceSign("SvrPDriverBindingRecord.historySearch");
        public static final ServiceSign modifyGroupHistory = new ServiceSign("SvrPDriverBindingRecord.modifyGroupHistory");
    }
}
