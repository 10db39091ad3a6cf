/*
 * Renders upload blocks for one kind of attachment image: a form of data fields bound to a record
 * row, a picture area with upload, download and delete controls, and client-side script calls that
 * wire them up. `buildDom` and `buildDomCustom` look up the stored image in `enclosureData` by the
 * kind's ordinal, get the field list from `EnclosureObj`, and call `getDomLine` for each
 * `EnclosureColumn`. `getDomLine` records every created input or select by field name, so
 * `getInput`/`getSelect` work only after a build call. `EnclosureColumn.columns` holds the
 * built-in field list for each kind, and `Plugin_UIEnclosureDom` can extend or replace it.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISelect;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.npl.api.xiaoya.XiaoYaArea;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity.ObjType;
import com.sytenix.npl.entity.PAccessorysEntity.Type;
import com.sytenix.npl.entity.PCarRegistrationEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import site.obvoro.common.admin.entity.CategoryEntity.CategoryType;
import site.obvoro.common.admin.services.options.corp.DefaultAcquisitionStatus;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.DialogConfig;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.sign.FplServices;

/**
 * Holds the page, record row and attachment data shared by every build call on the same instance,
 * so one instance can render several attachment kinds onto one page.
 */
public class UIEnclosureDom {
    /**
     * Static and mutable, so it applies to every instance in the JVM; when true,
     * `EnclosureColumn.columns` leaves out the driver `type_` column and the vehicle
     * `affiliated_type_` column.
     */
    public static boolean isNetVersion = false;
    private Vine012Upload page;
    private String objCode;
    private String corpNoWant;
    /**
     * Attachment rows keyed by `obj_type_`; each build call moves this DataSet's cursor with
     * `locate`, so callers reading it afterwards see the last located row.
     */
    private DataSet enclosureData;
    /**
     * Record whose fields fill the inputs and selects; column field names are read from it
     * directly or through a column's value function.
     */
    private DataRow dataRow;
    private boolean readOnly;
    /**
     * Set only by the seven-argument constructor; when true, `buildDom` takes its whole field list
     * from the plugin's replace hook instead of the built-in columns.
     */
    private boolean isReplace = false;
    /**
     * Filled by `getDomLine` keyed by column field, so a field rendered twice (for example
     * `car_num_` in two attachment kinds) keeps only the last component.
     */
    private Map<String, UIInput> inputs = new HashMap<>();
    private Map<String, UISelect> selects = new HashMap<>();

    public UIEnclosureDom(Vine012Upload page, DataSet enclosureData, DataRow dataRow, String objCode, String corpNoWant, boolean readOnly) {
        this.page = page;
        this.enclosureData = enclosureData;
        this.dataRow = dataRow;
        this.objCode = objCode;
        this.corpNoWant = corpNoWant;
        this.readOnly = readOnly;
    }

    /**
     * Same as the six-argument constructor, but also sets `isReplace`; passing false gives
     * identical behaviour to it.
     */
    public UIEnclosureDom(Vine012Upload page, DataSet enclosureData, DataRow dataRow, String objCode, String corpNoWant, boolean readOnly, boolean isReplace) {
        this.page = page;
        this.enclosureData = enclosureData;
        this.dataRow = dataRow;
        this.objCode = objCode;
        this.corpNoWant = corpNoWant;
        this.readOnly = readOnly;
        this.isReplace = isReplace;
    }

    /**
     * Returns null until a build call has rendered a non-select column with this field name.
     */
    public UIInput getInput(String field) {
        return inputs.get(field);
    }

    /**
     * Filled only for columns that carry an option map; returns null for plain-input columns.
     */
    public UISelect getSelect(String field) {
        return selects.get(field);
    }

    public void buildDom(UIDiv contentDiv, String typeName, ObjType objType, Type type) {
        buildDom(contentDiv, typeName, objType, type, "");
    }

    /**
     * Builds one attachment block into `contentDiv`. The callback string is pasted unquoted into
     * the generated JavaScript, so it must be a valid expression such as a function name. Pass ""
     * only through the four-argument overload's expected script handling.
     */
    public void buildDom(UIDiv contentDiv, String typeName, ObjType objType, Type type, String callback) {
        String imgSrc = "";
        String UID = "";
        // If no attachment of this kind exists, `imgSrc` and `UID` stay empty, which later leaves
        // out the preview image and the open-state classes on download and delete.
        if (enclosureData.locate("obj_type_", objType.ordinal())) {
            imgSrc = enclosureData.getString("path_");
            UID = enclosureData.getString("UID_");
        }
        // Registered once per block, keyed by the kind's ordinal, before any other script for this
        // block.
        this.page.addScriptCode(html -> html.print("initObjTypeInputTest(`%s`);", objType.ordinal()));
        // Only non-driver bank cards get the province picker; these are the same cases where
        // `EnclosureColumn.columns` adds the required `bank_area1_`/`bank_area2_` columns the
        // picker serves.
        if (objType == ObjType.银行卡 && type != Type.司机) {
            page.addScriptFile("js/selectSiteEnclosure.js");
            UIDiv selectSiteDiv = new UIDiv().setCssClass("selectSiteDiv");
            Map<String, String> provincesOption = XiaoYaArea.getProvincesOption();
            for (String key : provincesOption.keySet()) {
                String value = provincesOption.get(key);
                // Skips the blank-key entry of the province options, so only real provinces become
                // spans, each carrying its code in a `value` attribute.
                if (!Utils.isEmpty(key)) {
                    new UISpan(selectSiteDiv).setText(value).setCssProperty("value", key);
                }
            }
            page.addScriptCode(html -> html.println("initSelectSiteDiv(`%s`);", selectSiteDiv.toString()));
        }
        // Passes the kind and role ordinals as quoted strings and the callback raw, for example
        // `setImgData('3','1',onDone);` for kind 3, role 1 and callback `onDone`.
        page.addScriptCode(html -> html.println("setImgData('%s','%s',%s);", objType.ordinal(), type.ordinal(), callback));
        EnclosureObj enclosureObj;
        // Normal mode takes built-in columns plus any plugin additions; replace mode takes only
        // what the plugin's replace hook puts into an empty list.
        if (!isReplace) {
            enclosureObj = new EnclosureObj(objType, type, readOnly, this.page);
        } else {
            enclosureObj = new EnclosureObj(objType, type, this.page);
        }
        // Appends `singleImage` for single-image kinds; for other kinds it appends an empty word,
        // leaving only a trailing space on the class list.
        contentDiv.setCssClass(String.join(" ", contentDiv.getCssClass(), enclosureObj.isSingle() ? "singleImage" : ""));
        // Created without a parent so it can be attached either before or after the upload area,
        // depending on `isReverse`.
        UIDiv contentItemForm = new UIDiv(null);
        contentItemForm.setCssClass("contentItemForm").setCssProperty("role", objType.ordinal()).setCssProperty("objCode", objCode).setCssProperty("corpNoWant",corpNoWant);
        // Front-side kinds put the field form before the picture; back-side kinds (see
        // `reverseList`) attach it after the upload area at the end of the method.
        if (!enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, dataRow, column, objType, type, readOnly, callback);
            }
        }
        // Added in both layouts; for reverse kinds it becomes the form's first child because the
        // columns are added later.
        new UIInput(contentItemForm).setInputType("hidden").setId(String.format("object_id_%s", objType.ordinal()));
        UIDiv uploadDiv = new UIDiv(contentDiv).setCssClass("uploadDiv");
        new UIP(uploadDiv).setText(typeName);
        UIDiv dis = new UIDiv(uploadDiv).setCssClass("dis");
        // Raw file input whose id `type_<ordinal>` lets script find the chooser for this kind.
        new UIInput(dis).setName("file1").setInputType("file").setId("type_" + objType.ordinal());
        UIA imagesDiv = new UIA(uploadDiv);
        // The placeholder for this kind, from `getImageByObjType`, is the anchor background,
        // stretched to fill it; a stored image is added on top as a child `img`.
        imagesDiv.setCssStyle("background:url(" + enclosureObj.getImageUrl() + ");" + "background-size:100% 100%;");
        imagesDiv.setId("imagesDiv");
        // The stored image's UID is carried on the `img` as `data-uid` so client script can tell
        // which attachment is shown.
        if (!Utils.isEmpty(imgSrc)) {
            new UIImage(imagesDiv).setSrc(imgSrc).setCssProperty("data-uid", UID);
        }
        // Editable blocks get click-to-upload plus replace, download and delete controls;
        // read-only blocks only get the `noBefore` class.
        if (!readOnly) {
            // Passes the anchor itself (`this`) as the second argument; the replace span below
            // passes an empty string there instead, so the script can tell which control started
            // the upload.
            imagesDiv.setOnclick(String.format("imgClick(\"%s\",this,\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), objCode, corpNoWant, type.ordinal(), callback));
            UISpan span = new UISpan(uploadDiv);
            span.setCssClass("uploadBtnBox");
            // Visible text is the translated label for "click to replace"; its onclick matches the
            // anchor's except for the empty second argument.
            UISpan spanUpload = new UISpan(span).setText(Lang.as("点击替换")).setOnclick(String.format("imgClick(\"%s\",\"%s\",\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), "", objCode, corpNoWant, type.ordinal(), callback));
            spanUpload.setCssClass("upload_" + objType.ordinal());
            // For the cargo-owner role the replace button gets the `hidden` class.
            if (type == Type.货主) {
                spanUpload.setCssClass("hidden");
            }
            // Marks an already stored attachment, the same class read-only blocks always get.
            if (!Utils.isEmpty(UID)) {
                imagesDiv.setCssClass("noBefore");
            }
            // The link points straight at the stored path; with no attachment the href is empty.
            UIA download = new UIA(span).setText(Lang.as("下载")).setHref(imgSrc);
            download.setCssProperty("onclick", "downloadImage();");
            UIP delete = new UIP(span).setText(Lang.as("删除"));
            delete.setCssClass("delete" + objType.ordinal());
            // Sends the located attachment's UID, so deleting with no stored image passes an empty
            // UID.
            delete.setCssProperty("onclick", String.format("deleteImg(\"%s\",\"%s\",\"%s\",\"%s\",this);", objType.ordinal(), UID, objCode, corpNoWant));
            // The `openClick` class is added only when an attachment exists; the delete class is
            // restated alongside it in the same call.
            if (!Utils.isEmpty(UID)) {
                download.setCssClass("openClick");
                delete.setCssClass("openClick delete" + objType.ordinal());
            }
        } else {
            imagesDiv.setCssClass("noBefore");
        }
        // Second placement point for reverse kinds: the form, with the hidden id input already in
        // it, goes after the upload area.
        if (enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, dataRow, column, objType, type, readOnly, callback);
            }
        }
    }

    /**
     * Variant of `buildDom` with a caller-supplied column list. It has no province picker and
     * ignores `isReplace`. It uses an `UploadField` instead of a raw file input and adds no click,
     * download or delete controls. Fields still follow `readOnly`.
     */
    public void buildDomCustom(UIDiv contentDiv, String typeName, ObjType objType, Type type, String callback, List<EnclosureColumn> enclosureColumns) {
        String imgSrc = "";
        String UID = "";
        if (enclosureData.locate("obj_type_", objType.ordinal())) {
            imgSrc = enclosureData.getString("path_");
            UID = enclosureData.getString("UID_");
        }
        this.page.addScriptCode(html -> html.print("initObjTypeInputTest(`%s`);", objType.ordinal()));
        page.addScriptCode(html -> html.println("setImgData('%s','%s',%s);", objType.ordinal(), type.ordinal(), callback));
        // The given list is stored as it is, so `getDomLine` walks exactly these columns in this
        // order and no plugin hook runs.
        EnclosureObj enclosureObj = new EnclosureObj(objType, type, readOnly, enclosureColumns);
        contentDiv.setCssClass(String.join(" ", contentDiv.getCssClass(), enclosureObj.isSingle() ? "singleImage" : ""));
        UIDiv contentItemForm = new UIDiv(null);
        contentItemForm.setCssClass("contentItemForm").setCssProperty("role", objType.ordinal()).setCssProperty("objCode", objCode).setCssProperty("corpNoWant",corpNoWant);
        if (!enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, dataRow, column, objType, type, readOnly, callback);
            }
        }
        new UIInput(contentItemForm).setInputType("hidden").setId(String.format("object_id_%s", objType.ordinal()));
        UIDiv uploadDiv = new UIDiv(contentDiv).setCssClass("uploadDiv");
        new UIP(uploadDiv).setText(typeName);
        UIDiv dis = new UIDiv(uploadDiv).setCssClass("dis");
        // The upload control gets the same `type_<ordinal>` id the raw file input gets in
        // `buildDom`, so client code finds it the same way.
        new UploadField(dis,"","type_" + objType.ordinal());
        UIA imagesDiv = new UIA(uploadDiv);
        imagesDiv.setCssStyle("background:url(" + enclosureObj.getImageUrl() + ");" + "background-size:100% 100%;");
        imagesDiv.setId("imagesDiv");
        if (!Utils.isEmpty(imgSrc)) {
            new UIImage(imagesDiv).setSrc(imgSrc).setCssProperty("data-uid", UID);
        }

        // Always applied here, whether or not an attachment exists or the block is editable.
        imagesDiv.setCssClass("noBefore");
        if (enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, dataRow, column, objType, type, readOnly, callback);
            }
        }
    }


    /**
     * Renders one labelled row. A column with an option map becomes a select preselected from
     * `dataRow`; any other becomes an input valued through `getValue`, optionally followed by a
     * scan or dialog icon. Both kinds are registered by field name.
     */
    private void getDomLine(UIDiv contentItemForm, DataRow dataRow, EnclosureColumn column, ObjType objType, Type type, boolean readOnly, String callback) {
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        UIDiv itemDiv = new UIDiv(contentItemForm).setCssClass("contentItemDiv");
        // An empty class is set when the column is not required, so only required labels carry
        // `isRequired`.
        new UISpan(itemDiv).setText(column.getName()).setCssClass(column.isRequired() ? "isRequired" : "");
        UIDiv rightDiv = new UIDiv(itemDiv).setCssClass("contentRightDiv");
        // A column is read-only if the whole block is or the column itself is; the icon checks
        // below use only the block flag.
        boolean readonly = readOnly || column.isReadony();
        // The map decides between select and input, whatever other column settings are present.
        if (column.map != null) {
            UISelect select = new UISelect(rightDiv);
            select.setCssProperty("data-name", column.name);
            select.setOptions(column.map);
            // The element id is the bare field name; dialog scripts such as
            // `showFleetDialog("fleet_num_,fleet_num__name")` use these ids to fill values.
            // Options built by `setGetEnum` are keyed by ordinal, so a row value of "2" selects
            // the third constant.
            select.setName(column.getField()).setSelected(dataRow.getString(column.getField())).setReadonly(readonly).setId(column.getField());
            selects.put(column.getField(), select);
        } else {
            // The page's form is passed as the `IHandle`, which value functions such as the
            // car-type lookup use for service calls.
            UIInput input = new UIInput(rightDiv).setValue(column.getValue(page.getForm(), dataRow));
            input.setCssProperty("data-name", column.name);
            input.setId(column.getField());
            // Scanning wins over a dialog when a column has both; neither icon appears in a
            // read-only block.
            if (column.isScanable() && !readOnly) {
                input.setCssClass("isScanableInput");
                new UIDiv(rightDiv).setCssClass("isScanableImage").setCssStyle("background-image: url(" + imageConfig.FrmAuthList_uploading_small() + ");").setCssProperty("onclick", String.format("imgClick(\"%s\",\"%s\",\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), "", objCode, corpNoWant, type.ordinal(), callback));
            } else if (!Utils.isEmpty(column.getDialog()) && !readOnly) {
                input.setCssClass("dialogInput");
                new UIDiv(rightDiv).setCssStyle("background-image: url(" + imageConfig.SEARCH_ICON() + ");")
                        .setCssProperty("onclick", column.getDialog()).setCssClass("dialogImage");
            }
            // Uses the combined flag computed above.
            input.setReadonly(readonly);
            inputs.put(column.getField(), input);
        }
        // Hidden columns are still rendered and registered; only the row wrapper is hidden, which
        // keeps the field's value in the page for dialogs to set.
        if (column.isHidden()) {
            itemDiv.setCssClass("hidden");
        }
    }

    /**
     * Extension point looked up per form through `PluginFactory`; both hooks receive a mutable
     * list to add to.
     */
    public static interface Plugin_UIEnclosureDom extends Plugin {
        /**
         * Called after the built-in columns are added, so additions appear after them in render
         * order.
         */
        void enclosureObj_columns(List<EnclosureColumn> columns, ObjType objType, Type type);

        /**
         * Called with an empty list in replace mode; whatever it leaves in the list is the whole
         * field set.
         */
        void enclosureObj_replaceColumns(List<EnclosureColumn> columns, ObjType objType, Type type);
    }

    /**
     * Bundles what a block needs for one attachment kind: its columns, placeholder image, and
     * layout flags derived from the kind.
     */
    public static class EnclosureObj {
        /**
         * Back-side kinds; their field form is placed after the picture rather than before.
         */
        public static final List<ObjType> reverseList = List.of(
                ObjType.身份证反面,
                ObjType.驾驶证副页面,
                ObjType.行驶证反面,
                ObjType.法人身份证反面,
                ObjType.指定收款人身份证反面);

        /**
         * Kinds whose container gets the `singleImage` class.
         */
        public static final List<ObjType> singleList = List.of(
                ObjType.从业资格证,
                ObjType.道路运输证,
                ObjType.人车合影,
                ObjType.招投标文件,
                ObjType.托管协议,
                ObjType.营业执照,
                ObjType.银行开户许可证,
                ObjType.银行卡,
                ObjType.指定收款人银行卡);
        private ObjType objType;
        private String imageUrl;
        private List<EnclosureColumn> columns;
        private boolean reverse;
        private boolean single;

        /**
         * Builds the built-in columns for the kind and role, then computes the flags and the
         * placeholder from the kind.
         */
        public EnclosureObj(ObjType objType, Type type, boolean readonly) {
            this.columns = new LinkedList<>();
            EnclosureColumn.columns(this.columns, objType, type, readonly);
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        /**
         * Runs the built-in constructor first, then lets the form's plugin append columns to the
         * same list.
         */
        public EnclosureObj(ObjType objType, Type type, boolean readonly, Vine012Upload page) {
            this(objType, type, readonly);
            EnclosureColumn.columns(this.columns, objType, type, page.getForm());
        }

        /**
         * Replace mode: only the plugin's replace hook fills the list, so with no plugin the
         * column list stays empty.
         */
        public EnclosureObj(ObjType objType, Type type, Vine012Upload page) {
            this.columns = new LinkedList<>();
            EnclosureColumn.replaceColumns(this.columns, objType, type, page.getForm());
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        /**
         * Keeps the caller's list reference as the column list; flags and placeholder are computed
         * as in the other constructors.
         */
        public EnclosureObj(ObjType objType, Type type, boolean readonly, List<EnclosureColumn> columns) {
            this.columns = columns;
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        public static boolean isReverse(ObjType objType) {
            return reverseList.contains(objType);
        }

        public static boolean isSingle(ObjType objType) {
            return singleList.contains(objType);
        }


        /**
         * Picks the placeholder image for a kind from the Spring-managed `ImageConfig`. Kinds
         * without their own case, and several that are listed, fall back to the generic "other"
         * image.
         */
        public static String getImageByObjType(ObjType objType) {
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            String s;
            switch (objType) {
                case 身份证:
                    s = imageConfig.FrmAuthList_IDCardObverse();
                    break;
                case 身份证反面:
                    s = imageConfig.FrmAuthList_IDCardReverse();
                    break;
                case 驾驶证:
                    s = imageConfig.FrmAuthList_driving_obverse();
                    break;
                case 驾驶证副页面:
                    s = imageConfig.FrmAuthList_driving_reverse();
                    break;
                case 从业资格证:
                    s = imageConfig.FrmAuthList_driverWorking();
                    break;
                case 行驶证:
                    s = imageConfig.FrmAuthList_Vehicle_obverse();
                    break;
                case 行驶证反面:
                    s = imageConfig.FrmAuthList_Vehicle_reverse();
                    break;
                case 道路运输证:
                    s = imageConfig.FrmAuthList_RoadTransport_obverse();
                    break;
                // This kind reuses the road-transport reverse-side placeholder.
                case 人车合影:
                    s = imageConfig.FrmAuthList_RoadTransport_reverse();
                    break;
                case 招投标文件:
                    s = imageConfig.FrmAuthList_Other_Obverse();
                    break;
                case 托管协议:
                    s = imageConfig.FrmAuthList_Other_Obverse();
                    break;
                case 法人身份证:
                    s = imageConfig.FrmAuthList_IDCardObverse();
                    break;
                case 法人身份证反面:
                    s = imageConfig.FrmAuthList_IDCardReverse();
                    break;
                case 营业执照:
                    s = imageConfig.FrmAuthList_Other_Obverse();
                    break;
                case 银行开户许可证:
                    s = imageConfig.FrmAuthList_Other_Obverse();
                    break;
                default:
                    s = imageConfig.FrmAuthList_Other_Obverse();
                    break;
            }
            return s;
        }

        public ObjType getObjType() {
            return objType;
        }

        /**
         * Setters overwrite values computed in the constructor; `buildDom` reads the object right
         * after construction, so they matter only for code that builds its own `EnclosureObj`.
         */
        public EnclosureObj setObjType(ObjType objType) {
            this.objType = objType;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public EnclosureObj setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public List<EnclosureColumn> getColumns() {
            return columns;
        }

        public EnclosureObj setColumns(List<EnclosureColumn> columns) {
            this.columns = columns;
            return this;
        }

        public boolean isReverse() {
            return reverse;
        }

        /**
         * Overriding this moves the field form to the other side of the picture in the layout
         * code.
         */
        public EnclosureObj setReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public boolean isSingle() {
            return single;
        }

        public EnclosureObj setSingle(boolean single) {
            this.single = single;
            return this;
        }
    }

    /**
     * Describes one field row: the record field, the label, and how it is shown (scan icon,
     * dialog, option map, hidden, read-only) and how its value is read.
     */
    public static class EnclosureColumn {
        private String field;
        private String name;
        private boolean scanable;
        private boolean required;
        private String dialog;
        private boolean hidden;
        private boolean readonly;
        /**
         * When non-null the row renders as a select with these key-to-label options instead of an
         * input.
         */
        private Map<String, String> map;
        /**
         * Overrides the plain `row.getString(field)` read done by `getValue`; it is set by the
         * value-func, fast-date and long-term helpers.
         */
        private BiFunction<IHandle, DataRow, String> valueFunc;

        public EnclosureColumn(String code, String name) {
            this.field = code;
            this.name = name;
            this.required = false;
        }

        /**
         * The flag sets whether the label is marked required; the two-argument constructor leaves
         * it false.
         */
        public EnclosureColumn(String code, String name, boolean major) {
            this.field = code;
            this.name = name;
            this.required = major;
        }

        /**
         * Adds the built-in columns for a kind, in display order, some varying by role. Kinds such
         * as business licence or hosting agreement add none, so their blocks show only the
         * picture. The `readonly` flag only decides whether the fleet column gets its dialog.
         */
        public static void columns(List<EnclosureColumn> columns, ObjType objType, Type type, boolean readonly) {
            switch (objType) {
                case 道路运输证:
                    columns.add(new EnclosureColumn("car_num_", Lang.as("车牌号")).setScanable());
                    columns.add(new EnclosureColumn("car_length_", Lang.as("车长（米）")));
                    columns.add(new EnclosureColumn("car_height_", Lang.as("车高（米）")));
                    columns.add(new EnclosureColumn("car_width_", Lang.as("车宽（米）")));
                    columns.add(new EnclosureColumn("certificate_organ_", Lang.as("核发机关")));
                    columns.add(new EnclosureColumn("license_no_", Lang.as("道路运输证号")));
                    // Date columns open a date dialog bound to their own field id; this one also
                    // shows its value through `getFastDate`.
                    columns.add(new EnclosureColumn("certificate_date_", Lang.as("发证日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"certificate_date_"})).setGetFastDate());
                    Map<String, String> map = new HashMap<>();
                    map.put("1", Lang.as("一年"));
                    map.put("2", Lang.as("两年"));
                    map.put("3", Lang.as("三年"));
                    map.put("4", Lang.as("四年"));
                    map.put("5", Lang.as("五年"));
                    map.put("6", Lang.as("六年"));
                    // Option keys are the year counts as strings, so a stored value of 3 shows the
                    // three-year label.
                    columns.add(new EnclosureColumn("trans_lic_years_", Lang.as("证件有效年限")).setMap(map));
                    break;
                // Back of the ID card: fleet captains and drivers edit start and end dates through
                // dialogs; other roles get a fast-date start and a computed long-term end.
                case 身份证反面:
                    if (type == Type.车队长) {
                        columns.add(new EnclosureColumn("valid_start_", Lang.as("有效期起")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"valid_start_"})));
                        columns.add(new EnclosureColumn("valid_end_", Lang.as("有效期止")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"valid_end_"})));
                    } else if (type == Type.司机) {
                        columns.add(new EnclosureColumn("start_time_", Lang.as("有效期起")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"start_time_"})));
                        columns.add(new EnclosureColumn("end_time_", Lang.as("有效期止")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"end_time_"})));
                        columns.add(new EnclosureColumn("identity_issuing_authority_", Lang.as("发证机关")));
                        columns.add(new EnclosureColumn("status_", Lang.as("认证状态")).setGetEnum(DriverStatus.values()));
                        // The driver type select is left out while `isNetVersion` is set.
                        if (!isNetVersion) columns.add(new EnclosureColumn("type_", Lang.as("类型")).setGetEnum(DriverTypeEnum.values()));
                    } else {
                        // Shown as `getFastDate(...).toString()` of the row's own field rather
                        // than the raw string.
                        columns.add(new EnclosureColumn("start_time_", Lang.as("有效期起"), false).setGetFastDate());
                        // The shown end value comes from `DriverInfoEntity.getLongTerm` applied to
                        // this row's start and end dates.
                        columns.add(new EnclosureColumn("end_time_", Lang.as("有效期止"), false).setGetLongTerm("start_time_"));
                        columns.add(new EnclosureColumn("identity_issuing_authority_", Lang.as("发证机关")));
                    }
                    break;
                case 身份证:
                    if (type == Type.车队长) {
                        columns.add(new EnclosureColumn("captain_name_", Lang.as("真实姓名"), false));
                        columns.add(new EnclosureColumn("captain_phone_", Lang.as("联系方式"), false));
                        columns.add(new EnclosureColumn("identity_card_", Lang.as("身份证号"), false).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", Lang.as("身份证地址")));
                    } else if (type == Type.司机) {
                        columns.add(new EnclosureColumn("name_", Lang.as("真实姓名"), true));
                        columns.add(new EnclosureColumn("phone_num_", Lang.as("手机号"), true));
                        columns.add(new EnclosureColumn("identity_card_", Lang.as("身份证号"), false).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", Lang.as("身份证地址")));
                    } else {
                        columns.add(new EnclosureColumn("name_", Lang.as("真实姓名"), true));
                        columns.add(new EnclosureColumn("identity_card_", Lang.as("身份证号"), true).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", Lang.as("身份证地址")));
                    }
                    break;
                case 驾驶证:
                    columns.add(new EnclosureColumn("patente_name_", Lang.as("真实姓名"), false).setScanable());
                    columns.add(new EnclosureColumn("patente_no_", Lang.as("驾驶证号"), false));
                    columns.add(new EnclosureColumn("license_type_", Lang.as("准驾车型"), false));
                    columns.add(new EnclosureColumn("license_start_time_", Lang.as("有效期起")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_start_time_"})));
                    columns.add(new EnclosureColumn("license_end_time_", Lang.as("有效期止")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_end_time_"})));
                    columns.add(new EnclosureColumn("license_first_time_", Lang.as("初次领证日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_first_time_"})));
                    columns.add(new EnclosureColumn("license_address_", Lang.as("发证机关")));
                    break;
                case 驾驶证副页面:
                    columns.add(new EnclosureColumn("archives_no_", Lang.as("档案编号")));
                    break;
                case 从业资格证:
                    columns.add(new EnclosureColumn("business_qualification_no_", Lang.as("从业资格证号"), false).setScanable());
                    columns.add(new EnclosureColumn("qualification_start_date_", Lang.as("开始日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"qualification_start_date_"})));
                    columns.add(new EnclosureColumn("qualification_end_date_", Lang.as("结束日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"qualification_end_date_"})));
                    columns.add(new EnclosureColumn("qualification_issuing_authority_", Lang.as("发证机关")));
                    break;
                case 行驶证:
                    columns.add(new EnclosureColumn("car_num_", Lang.as("车牌号"), true).setScanable());
                    columns.add(new EnclosureColumn("color_code_", Lang.as("车牌颜色")).setMap(BaseCarInfoEntity.ColorCode.getCodeMap()));
                    columns.add(new EnclosureColumn("car_energy_type_", Lang.as("车牌颜色")).setHidden(true));
                    columns.add(new EnclosureColumn("nature_of_use_", Lang.as("使用性质")).setGetEnum(PCarRegistrationEntity.CarNatureOfUse.values()));
                    columns.add(new EnclosureColumn("vehicle_fabric_", Lang.as("车辆结构"), true).setGetEnum(BaseCarInfoEntity.VehicleFabric.values()));
                    columns.add(new EnclosureColumn("car_type_", Lang.as("车辆类型")).setHidden(true));
                    // The displayed car-type name is looked up from the hidden `car_type_` code
                    // through a local service call. It stays empty when the code is absent, the
                    // call fails or returns no row. The dialog fills both the code and the name.
                    columns.add(new EnclosureColumn("car_type__name", Lang.as("车辆类型")).setValueFunc((handle, dataRow) -> {
                        String name = "";
                        if (dataRow.hasValue("car_type_")) {
                            ServiceSign carTypeSvr = FplServices.SvrCarType.downloadCarType.callLocal(handle, DataRow.of("code_", dataRow.getString("car_type_")));
                            if (carTypeSvr.isOk() && !carTypeSvr.dataOut().eof()) {
                                name = carTypeSvr.dataOut().getString("name_");
                            }
                        }
                        return name;
                    }).setDialog("showCarTypeDialog(\"car_type_,car_type__name\")"));
                    columns.add(new EnclosureColumn("plate_name_", Lang.as("所有人")));
                    columns.add(new EnclosureColumn("car_id_code_", Lang.as("车辆识别代码")));
                    columns.add(new EnclosureColumn("registration_date_", Lang.as("注册日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"registration_date_"})));
                    columns.add(new EnclosureColumn("date_of_issue_", Lang.as("发证日期")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"date_of_issue_"})));
                    columns.add(new EnclosureColumn("engine_no_", Lang.as("发动机号码")));
                    columns.add(new EnclosureColumn("issuing_authority_", Lang.as("发证机关")));
                    columns.add(new EnclosureColumn("car_brand_", Lang.as("车辆品牌")));
                    break;
                case 行驶证反面:
                    columns.add(new EnclosureColumn("mandatory_scrap_date_", Lang.as("强制报废期止")).setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"mandatory_scrap_date_"})));
                    columns.add(new EnclosureColumn("chip_no_", Lang.as("证芯编号")));
                    columns.add(new EnclosureColumn("preparation_quality_", Lang.as("装备质量")));
                    columns.add(new EnclosureColumn("approved_load_", "核定载重(吨)"));
                    columns.add(new EnclosureColumn("total_mass_", "总质量(吨)"));
                    // Read-only name whose category dialog fills `car_energy_type_` and this
                    // field. The hidden `car_energy_type_` column is added by the front-side
                    // vehicle licence kind, not here.
                    columns.add(new EnclosureColumn("car_energy_type__name", Lang.as("车辆能源类型")).setDialog(DialogConfig.getDialog(DialogConfig.showCategoryDialog(), new String[]{"car_energy_type_,car_energy_type__name", String.valueOf(CategoryType.车辆能源类型.getCode())})).setReadonly(true));
                    columns.add(new EnclosureColumn("car_color_", Lang.as("车辆颜色")));
                    break;
                case 人车合影:
                    columns.add(new EnclosureColumn("fleet_num_", Lang.as("车队")).setHidden(true));
                    // Shows the fleet name read-only next to the hidden `fleet_num_` code; the
                    // picker dialog is attached only when the columns are built for an editable
                    // block.
                    EnclosureColumn fleetNumColumn = new EnclosureColumn("fleet_num__name", Lang.as("车队")).setReadonly(true);
                    if (!readonly) {
                        fleetNumColumn.setDialog("showFleetDialog(\"fleet_num_,fleet_num__name\")");
                    }
                    columns.add(fleetNumColumn);
                    columns.add(new EnclosureColumn("status_", Lang.as("车辆状态")).setGetEnum(BaseCarInfoEntity.CarStatus.values()));
                    if (!isNetVersion) {
                        columns.add(new EnclosureColumn("affiliated_type_", Lang.as("经营类型")).setGetEnum(PCarRegistrationEntity.AffiliatedType.values()));
                    }
                    columns.add(new EnclosureColumn("load_status_", Lang.as("装载状态")).setGetEnum(PCarRegistrationEntity.LoadStatus.values()));
                    columns.add(new EnclosureColumn("acquisition_status_", Lang.as("购置信息")).setGetEnum(DefaultAcquisitionStatus.AcquisitionStatus.values()));
                    columns.add(new EnclosureColumn("cost_type_", Lang.as("成本类型")).setGetEnum(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true));
                    columns.add(new EnclosureColumn("remark_", Lang.as("备注")));
                    break;
                case 托管协议:
                    break;
                case 营业执照:
                    break;
                case 法人身份证反面:
                    break;
                // Drivers get card, reserved phone and bank branch. Other roles get bank name,
                // card and a phone that falls back to `captain_phone_`, with province and city
                // fields. Only fleet captains among those also get the bank branch.
                case 银行卡:
                    if (type == Type.司机) {
                        columns.add(new EnclosureColumn("bank_card_", Lang.as("银行卡号")).setScanable());
                        columns.add(new EnclosureColumn("bank_phone_num_", Lang.as("预留号码")));
                        columns.add(new EnclosureColumn("bank_gateways_", Lang.as("开户行")));
                    } else {
                        columns.add(new EnclosureColumn("bank_name_", Lang.as("银行名称")).setScanable());
                        columns.add(new EnclosureColumn("bank_card_", Lang.as("银行卡号")));
                        // Example: a row with an empty `bank_phone_` and `captain_phone_` set
                        // shows the captain's phone here.
                        columns.add(new EnclosureColumn("bank_phone_", Lang.as("预留号码")).setValueFunc(dataRow -> dataRow.hasValue("bank_phone_") ? dataRow.getString("bank_phone_") : dataRow.getString("captain_phone_")));
                        if (type == Type.车队长) {
                            columns.add(new EnclosureColumn("bank_gateways_", Lang.as("开户行")));
                        }
                        // These two required fields pair with the province picker `buildDom` adds
                        // for the same non-driver bank-card case.
                        columns.add(new EnclosureColumn("bank_area1_", Lang.as("所属省份"), true));
                        columns.add(new EnclosureColumn("bank_area2_", Lang.as("所属城市"), true));
                    }
                    break;
                case 银行开户许可证:
                    break;
                case 招投标文件:
                    break;
                case 指定收款人身份证:
                    columns.add(new EnclosureColumn("designated_bank_name_", Lang.as("真实姓名")));
                    columns.add(new EnclosureColumn("designated_identity_card_", Lang.as("身份证号")).setScanable());
                    columns.add(new EnclosureColumn("designated_identity_address_", Lang.as("身份证地址")));
                    break;
                case 指定收款人身份证反面:
                    columns.add(new EnclosureColumn("designated_identity_valid_start_", Lang.as("有效期起")));
                    columns.add(new EnclosureColumn("designated_identity_valid_end_", Lang.as("有效期止")));
                    columns.add(new EnclosureColumn("designated_identity_issuing_authority_", Lang.as("发证机关")));
                    break;
                case 指定收款人银行卡:
                    columns.add(new EnclosureColumn("designated_bank_card_", Lang.as("银行卡号")).setScanable());
                    columns.add(new EnclosureColumn("designated_bank_phone_num_", Lang.as("预留号码")));
                    columns.add(new EnclosureColumn("designated_bank_gateways_", Lang.as("开户行")));
                    break;
                default:
                    break;
            }
        }

        /**
         * Does nothing when the form has no `Plugin_UIEnclosureDom`; otherwise the plugin appends
         * to the given list.
         */
        public static void columns(List<EnclosureColumn> columns, ObjType objType, Type type, IForm form) {
            Optional<Plugin_UIEnclosureDom> plugins = PluginFactory.getPlugin(form, Plugin_UIEnclosureDom.class);
            plugins.ifPresent(item -> item.enclosureObj_columns(columns, objType, type));
        }

        /**
         * Same plugin lookup as `columns`, but calls the replace hook; with no plugin the list is
         * left as it was.
         */
        public static void replaceColumns(List<EnclosureColumn> columns, ObjType objType, Type type, IForm form) {
            Optional<Plugin_UIEnclosureDom> plugins = PluginFactory.getPlugin(form, Plugin_UIEnclosureDom.class);
            plugins.ifPresent(item -> item.enclosureObj_replaceColumns(columns, objType, type));
        }

        /**
         * Fluent form used while building column lists; the boolean setter below cannot be
         * chained.
         */
        public EnclosureColumn setScanable() {
            this.scanable = true;
            return this;
        }

        /**
         * Without a value function, returns the row's string for this field; otherwise calls the
         * function with the handle and row.
         */
        public String getValue(IHandle handle, DataRow row) {
            if (this.valueFunc == null) {
                return row.getString(getField());
            } else {
                return valueFunc.apply(handle, row);
            }
        }

        /**
         * Turns enum constants into options keyed by ordinal and labelled with the constant name,
         * kept in enum order. Called on a column that already has a map, it adds to that map,
         * overwriting entries with the same ordinal key.
         */
        public EnclosureColumn setGetEnum(Enum<?>[] es) {
            if (map == null) {
                map = new LinkedHashMap<>();
            }
            for (Enum<?> e : es) {
                map.put(e.ordinal() + "", e.name());
            }
            return this;
        }

        /**
         * Replaces any map built by `setGetEnum`, so calling it afterwards drops those options.
         */
        public EnclosureColumn setMap(Map<String, String> map) {
            this.map = map;
            return this;
        }

        /**
         * The function reads this column's own field name when it runs, so a later `setField`
         * changes which field it reads.
         */
        public EnclosureColumn setGetFastDate() {
            this.setValueFunc(row -> row.getFastDate(this.field).toString());
            return this;
        }

        /**
         * Reads `startField` and this column's field from the row each time the value is needed.
         */
        public EnclosureColumn setGetLongTerm(String startField) {
            this.setValueFunc(row -> DriverInfoEntity.getLongTerm(row.getFastDate(startField), row.getFastDate(this.field)));
            return this;
        }

        public EnclosureColumn setValueFunc(BiFunction<IHandle, DataRow, String> func) {
            this.valueFunc = func;
            return this;
        }

        /**
         * Adapts a row-only function to the two-argument form, ignoring the handle.
         */
        public EnclosureColumn setValueFunc(Function<DataRow, String> func) {
            this.valueFunc = (handle, row) -> func.apply(row);
            return this;
        }

        public String getField() {
            return field;
        }

        /**
         * Changes the id, record field and map key used by `getDomLine`, as well as the field read
         * by date value functions.
         */
        public void setField(String field) {
            this.field = field;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isScanable() {
            return scanable;
        }

        public void setScanable(boolean scanable) {
            this.scanable = scanable;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isHidden() {
            return hidden;
        }

        public EnclosureColumn setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * The column-level flag; `getDomLine` combines it with the block's read-only flag.
         */
        public boolean isReadony() {
            return readonly;
        }

        public EnclosureColumn setReadonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        public String getDialog() {
            return dialog;
        }

        /**
         * The string is used verbatim as an onclick handler; with a non-empty value an editable
         * non-scan input gets a search icon.
         */
        public EnclosureColumn setDialog(String dialog) {
            this.dialog = dialog;
            return this;
        }

        public BiFunction<IHandle, DataRow, String> getValueFunc() {
            return valueFunc;
        }
    }

    public Vine012Upload getPage() {
        return page;
    }

    public void setPage(Vine012Upload page) {
        this.page = page;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCorpNoWant() {
        return corpNoWant;
    }

    public void setCorpNoWant(String corpNoWant) {
        this.corpNoWant = corpNoWant;
    }

    /**
     * The cursor may sit on the row last located by a build call.
     */
    public DataSet getEnclosureData() {
        return enclosureData;
    }

    public void setEnclosureData(DataSet enclosureData) {
        this.enclosureData = enclosureData;
    }

    public DataRow getDataRow() {
        return dataRow;
    }

    public void setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Map<String, UIInput> getInputs() {
        return inputs;
    }

    /**
     * Later `getDomLine` calls register into the new map, and `getInput` reads from it.
     */
    public void setInputs(Map<String, UIInput> inputs) {
        this.inputs = inputs;
    }

}
