package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {
    @Autowired
    private ImageConfig imageConfig;

    // 指定收款人上传身份证相关资料
    public IPage designatedIDLicense() {
        Vine012Upload pageUpload = new Vine012Upload(this);
        UISheetHelp uiSheetHelp = new UISheetHelp(pageUpload.getToolBar(this));
        uiSheetHelp.setCaption(Lang.as("操作说明"));
        uiSheetHelp.addLine(Lang.as("上传修改司机指定收款人身份信息"));
        pageUpload.addCssFile("css/FrmEnclosure_new_pc.css");
        pageUpload.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        pageUpload.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = pageUpload.getHeader();
        String driverNo = getRequest().getParameter("driverNo");//司机编号
        String phoneNum = getRequest().getParameter("phoneNum");//司机手机号
        if (Utils.isEmpty(driverNo)) {
            return pageUpload.setMessage(Lang.as("司机编号不允许为空"));
        }
        if (Utils.isEmpty(phoneNum)) {
            return pageUpload.setMessage(Lang.as("司机手机号不允许为空"));
        }
        UIForm uiForm = new UIForm(pageUpload.getContent());
        uiForm.setId("form");
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), Lang.as("收款人内容"));
        header.setPageTitle(Lang.as("指定收款人身份证资料"));
        ServiceSign callLocal = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (callLocal.isFail()) {
            return pageUpload.setMessage(callLocal.message());
        }
        if (callLocal.dataOut().eof()) {
            return pageUpload.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        DataRow driverRow = callLocal.dataOut().current();
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();
        // 生成指定收款人身份证正面的上传控件
        UIFilesUpload uiUpload = new UIFilesUpload(uiForm, PAccessorysEntity.ObjType.指定收款人身份证, imageConfig.FrmAuthList_IDCardObverse());
        DataSet dataSet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证)).dataOut();
        while (dataSet.fetch()) {
            if (dataSet.getInt("status_") == 0) {
                uiUpload.setCurrentIndex(dataSet.recNo() - 1);
            }
            uiUpload.addImages(dataSet.getString("UID_"), dataSet.getString("images_path_"));
        }
        uiUpload.setDataRow(driverRow);
        uiUpload.setEnableSetMainImage(true);
        //生成真实姓名
        new StringField(uiUpload, Lang.as("真实姓名"), "designated_bank_name_");
        //生成身份证号
        new StringField(uiUpload, Lang.as("身份证号"), "designated_identity_card_");
        // 生成地址
        new StringField(uiUpload, Lang.as("身份证地址"), "designated_identity_address_");

        // 文件图片上传url
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人身份证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        var corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        uiUpload.setUploadUrl(url.getUrl());
        uiUpload.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        uiUpload.setReadonly(isChild); // 如果是子账套，则只允许查看

        //上传指定收款人身份证反面文件
        UIFilesUpload uiUploadReverse = new UIFilesUpload(uiForm, PAccessorysEntity.ObjType.指定收款人身份证反面, imageConfig.FrmAuthList_IDCardReverse());
        dataSet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证反面)).dataOut();
        while (dataSet.fetch()) {
            if (dataSet.getInt("status_") == 0) {
                uiUploadReverse.setCurrentIndex(dataSet.recNo() - 1);
            }
            uiUploadReverse.addImages(dataSet.getString("UID_"), dataSet.getString("images_path_"));
        }
        uiUploadReverse.setDataRow(driverRow);
        uiUploadReverse.setEnableSetMainImage(true);
        //生成有效期起
        new DateField(uiUploadReverse, Lang.as("有效期起"), "designated_identity_valid_start_");
        //生成有效期止
        new DateField(uiUploadReverse, Lang.as("有效期止"), "designated_identity_valid_end_");
        //生成发证机关
        new StringField(uiUploadReverse, Lang.as("发证机关"), "designated_identity_issuing_authority_");
        // 生成文件图片上传url
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人身份证反面.ordinal()));
        uiUploadReverse.setUploadUrl(url.getUrl());
        uiUploadReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        uiUploadReverse.setReadonly(isChild); // 如果是子账套，则只允许查看
        // 生成保存按钮
        new UIDiv(uiForm).setCssClass("submitErrorTips");
        new UIDiv(uiForm).setText(Lang.as("保存"))
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");
        return pageUpload;
    }

    // 指定收款人上传银行卡相关资料
    public IPage designatedBankLicense() {
        Vine012Upload pageUpload = new Vine012Upload(this);
        UISheetHelp uiSheetHelp = new UISheetHelp(pageUpload.getToolBar(this));
        uiSheetHelp.setCaption(Lang.as("操作说明"));
        uiSheetHelp.addLine(Lang.as("上传修改司机指定收款人银行信息"));
        pageUpload.addCssFile("css/FrmEnclosure_new_pc.css");
        pageUpload.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        pageUpload.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = pageUpload.getHeader();
        String driverNo = getRequest().getParameter("driverNo");//司机编号
        String phoneNum = getRequest().getParameter("phoneNum");//司机手机号
        if (Utils.isEmpty(driverNo)) {
            return pageUpload.setMessage(Lang.as("司机编号不允许为空"));
        }
        if (Utils.isEmpty(phoneNum)) {
            return pageUpload.setMessage(Lang.as("司机手机号不允许为空"));
        }
        UIForm uiForm = new UIForm(pageUpload.getContent());
        uiForm.setId("form");
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), Lang.as("收款人内容"));
        header.setPageTitle(Lang.as("指定收款人身份证资料"));
        ServiceSign callLocal = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (callLocal.isFail()) {
            return pageUpload.setMessage(callLocal.message());
        }
        if (callLocal.dataOut().eof()) {
            return pageUpload.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        DataRow driverRow = callLocal.dataOut().current();
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();
        // 生成指定收款人银行卡上传控件
        UIFilesUpload uiUpload = new UIFilesUpload(uiForm, PAccessorysEntity.ObjType.指定收款人银行卡, imageConfig.FrmAuthList_Other_Obverse());
        DataSet dataSet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", PAccessorysEntity.ObjType.指定收款人银行卡)).dataOut();
        while (dataSet.fetch()) {
            if (dataSet.getInt("status_") == 0) {
                uiUpload.setCurrentIndex(dataSet.recNo() - 1);
            }
            uiUpload.addImages(dataSet.getString("UID_"), dataSet.getString("images_path_"));
        }
        uiUpload.setDataRow(driverRow);
        uiUpload.setEnableSetMainImage(true);
        //生成银行卡号；生成预留号码，生成开户行
        new StringField(uiUpload, Lang.as("银行卡号"), "designated_bank_card_");
        new StringField(uiUpload, Lang.as("预留号码"), "designated_bank_phone_num_");
        new StringField(uiUpload, Lang.as("开户行"), "designated_bank_gateways_");

        // 文件图片上传url
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人银行卡.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        var corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        uiUpload.setUploadUrl(url.getUrl());
        uiUpload.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        uiUpload.setReadonly(isChild); // 如果是子账套，则只允许查看
        // 生成保存按钮
        new UIDiv(uiForm).setCssClass("submitErrorTips");
        new UIDiv(uiForm).setText(Lang.as("保存"))
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");
        return pageUpload;
    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    public IPage bindCarList() {
        UICustomPage pageHelper = new UICustomPage(this);
        pageHelper.getHeader().setPageTitle(Lang.as("车辆绑定记录"));
        pageHelper.addScriptFile("js/FrmCaptainDriver.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.bindCarList")) {
            String driverUserCode = pageHelper.getValue(buff, "driverUserCode");
            String driverName = pageHelper.getValue(buff, "driverName");
            UIToolbar toolbar = pageHelper.getToolBar(this);
            UISheetHelp uiSheetHelp = new UISheetHelp(toolbar);
            uiSheetHelp.addLine(String.format("当前选中司机：<span style='font-weight: bold'>%s</span>", driverName));
            uiSheetHelp.setCaption(Lang.as("操作说明"));
            uiSheetHelp.addLine(Lang.as("该页面只展示司机绑定的车辆，如需进行绑定操作请前往“车辆资料维护”"));
            String phoneNum = pageHelper.getValue(buff, "phoneNum");
            pageHelper.getHeader().addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));
            ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return pageHelper.setMessage(svr.message());
            }
            DataGrid grid = pageHelper.createGrid(pageHelper.getContent(), svr.dataOut());
            //生成序号；生成车辆牌照号；生成是否当前绑定
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("车牌号"), "car_num_", 5);
            BooleanField col2 = new BooleanField(grid, Lang.as("是否当前绑定"), "current_binding_", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, col2}).setTable(true);
            }
            String msg = pageHelper.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                pageHelper.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return pageHelper;
    }

}
