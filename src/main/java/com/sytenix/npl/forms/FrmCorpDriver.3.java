package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity.ObjType;
import com.sytenix.npl.entity.PAccessorysEntity.Type;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description(value = "维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {
    @Autowired
    private ImageConfig imageConfig;

    /*
          添加
         */
  public IPage append() throws WorkingException {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        page.getToolBar().getSheetHelp().addLine(Lang.as("注意：如果不填写身份证号，在保存时会创建一个临时身份证号给予司机。"));

        // 司机编号自动生成规则：日期+6位随机数，最多尝试30次
        String driverNo = "";
        boolean driverNumberExist = true;
        int times = 0;
        do {
            String date = new Datetime().format("yyyyMMdd");
            String driverNumber = date + Utils.getNumRandom(6);
            // 检查生成的司机编号是否已存在
            driverNumberExist = EntityOne.open(this, DriverInfoEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("driver_no_", driverNumber);
            }).isPresent();
            times++;
            if (times == 30) {
                throw new WorkingException(Lang.as("生成司机编号时超过最大次数，司机编号生成失败"));
            }
            driverNo = driverNumber;
        } while (driverNumberExist);

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        form.addHidden("driver_no_", driverNo);

        header.addLeftMenu("FrmCorpDriver", Lang.as("司机资料管理"));
        header.setPageTitle(Lang.as("增加"));

        DataRow row = new DataRow();
        row.setValue("status_", DriverStatus.未认证)
                .setValue("type_", DriverTypeEnum.挂靠)
                .setValue("driver_no_", driverNo);

        // 身份证
        UIFilesUpload idCard = new UIFilesUpload(form, ObjType.身份证, this.imageConfig.FrmAuthList_IDCardObverse());
        idCard.setDataRow(row);
        new StringField(idCard, Lang.as("真实姓名"), "name_").setShowStar(true);
        new StringField(idCard, Lang.as("手机号"), "phone_num_").setShowStar(true);
        new StringField(idCard, Lang.as("身份证号"), "identity_card_");
        new StringField(idCard, Lang.as("身份证地址"), "identity_address_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // 上传目标企业，未指定时取当前企业
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant"))
                .orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);

        idCard.setUploadUrl(url.getUrl());

        // 身份证反面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, ObjType.身份证反面, this.imageConfig.FrmAuthList_IDCardReverse());
        idCardReverse.setDataRow(row);
        new DateField(idCardReverse, Lang.as("有效期起"), "start_time_");
        new DateField(idCardReverse, Lang.as("有效期止"), "end_time_");
        new StringField(idCardReverse, Lang.as("发证机关"), "identity_issuing_authority_");
        new OptionField(idCardReverse, Lang.as("认证状态"), "status_").copyValues(DriverStatus.values());
        new OptionField(idCardReverse, Lang.as("类型"), "type_").copyValues(DriverTypeEnum.values());

        url.putParam("objType", String.valueOf(ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());

        // 提交错误信息提示
        new UIDiv(form).setCssClass("submitErrorTips");

        // 按钮
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"\", \"%s\", \"%s\")", driverNo, "FrmCorpDriver.modify", "append")).setCssClass("filesButton disabled");

        return page;
    }
            
    /**
     * 司机身份证上传页面
     */
    public IPage idLicense() throws WorkingException {
        // 定义页面对象
        Vine012Upload page = new Vine012Upload(this);
        // 在页面中添加工具栏对象,该工具栏是一个默认工具栏,不代表页面必须要有工具栏。
        UIToolbar toolbar = page.getToolBar(this);
        // 工具栏帮助说明,代码如下：
        UISheetHelp section = new UISheetHelp(toolbar);
        // //添加帮助主标题说明
        section.setCaption(Lang.as("操作说明"));
        // //添加子标题说明
        section.addLine(Lang.as("上传修改司机身份证相关资料信息"));

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();
        String driverNo = this.getRequest().getParameter("driverNo");
        String phoneNum = this.getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage(Lang.as("司机编号不允许为空"));
        }
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号不允许为空"));
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = this.getRequest().getParameter("backUrl");
        String backUrlName = this.getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle(Lang.as("司机身份证资料"));
        // 通过司机编号与手机号查询司机信息
        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum)
        );
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        // 判断是否存在司机信息，如果存在则开始读取
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        DataRow driverRow = driverSvr.dataOut().current();

        // 集团子公司禁止上传内容
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();
        /*
          身份证图片上传：
         */
        UIFilesUpload idCard = new UIFilesUpload(form, ObjType.身份证, this.imageConfig.FrmAuthList_IDCardObverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.身份证
        )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(driverRow);
        //开启设置图片状态
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, Lang.as("真实姓名"), "name_").setShowStar(true).setReadonly(true);
        new StringField(idCard, Lang.as("手机号"), "phone_num_").setShowStar(true).setReadonly(true);
        new StringField(idCard, Lang.as("身份证号"), "identity_card_");
        new StringField(idCard, Lang.as("身份证地址"), "identity_address_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // 上传目标企业，未指定时取当前企业
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant"))
                .orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);

        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);
        /*
          身份证反面图片上传：
         */
        UIFilesUpload idCardReverse = new UIFilesUpload(form, ObjType.身份证反面, this.imageConfig.FrmAuthList_IDCardReverse());
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.身份证反面
        )).dataOut();
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCardReverse.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCardReverse.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCardReverse.setDataRow(driverRow);
        //开启设置图片状态
        idCardReverse.setEnableSetMainImage(true);
        new DateField(idCardReverse, Lang.as("有效期起"), "start_time_");
        new DateField(idCardReverse, Lang.as("有效期止"), "end_time_");
        new StringField(idCardReverse, Lang.as("发证机关"), "identity_issuing_authority_");
        new OptionField(idCardReverse, Lang.as("认证状态"), "status_").copyValues(DriverStatus.values());
        new OptionField(idCardReverse, Lang.as("类型"), "type_").copyValues(DriverTypeEnum.values());
        url.putParam("objType", String.valueOf(ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCardReverse.setReadonly(isChild);
        // 提交错误信息提示
        new UIDiv(form).setCssClass("submitErrorTips");

        // 按钮
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJs(driverNo), escapeJs(phoneNum), escapeJs(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;

    }

    /**
     * 转义为 JavaScript 字符串字面量内容
     */
    private static String escapeJs(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || ".-_/?=:,".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * 司机驾驶证上传
     */
    public IPage driverLicense() {
        // 定义页面对象
        Vine012Upload page = new Vine012Upload(this);
        // 在页面中添加工具栏对象,该工具栏是一个默认工具栏,不代表页面必须要有工具栏。
        UIToolbar toolbar = page.getToolBar(this);
        // 工具栏帮助说明,代码如下：
        UISheetHelp section = new UISheetHelp(toolbar);
        // //添加帮助主标题说明
        section.setCaption(Lang.as("操作说明"));
        // //添加子标题说明
        section.addLine(Lang.as("上传修改司机驾驶证相关资料信息"));

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        String phoneNum = this.getRequest().getParameter("phoneNum");//获取手机号
        String driverNo = this.getRequest().getParameter("driverNo");//获取司机编号
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage(Lang.as("司机编号不允许为空"));
        }
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号不允许为空"));
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = this.getRequest().getParameter("backUrl");
        String backUrlName = this.getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle(Lang.as("司机驾驶证资料"));
        // 通过司机编号与手机号查询司机信息
        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum)
        );
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        // 判断是否存在司机信息
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        DataRow driverRow = driverSvr.dataOut().current();

        // 集团子公司禁止上传内容
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();
        /*
          正页面
         */
        UIFilesUpload idCard = new UIFilesUpload(form, ObjType.驾驶证, this.imageConfig.FrmAuthList_driving_obverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.驾驶证
        )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, Lang.as("真实姓名"), "patente_name_");
        new StringField(idCard, Lang.as("驾驶证号"), "patente_no_");
        new StringField(idCard, Lang.as("准驾车型"), "license_type_");
        new DateField(idCard, Lang.as("有效期起"), "license_start_time_");
        new DateField(idCard, Lang.as("有效期止"), "license_end_time_");
        new DateField(idCard, Lang.as("初次领证日期"), "license_first_time_");
        new StringField(idCard, Lang.as("发证机关"), "license_address_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        //获取上传图片类型
        url.putParam("objType", String.valueOf(ObjType.驾驶证.ordinal()));
        url.putParam("type", String.valueOf(Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // 上传目标企业，未指定时取当前企业
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant"))
                .orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);

        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);
        /*
          副页面
         */
        UIFilesUpload idCard2 = new UIFilesUpload(form, ObjType.驾驶证副页面, this.imageConfig.FrmAuthList_driving_reverse());
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.驾驶证副页面
        )).dataOut();
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCard2.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCard2.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCard2.setDataRow(driverRow);
        idCard2.setEnableSetMainImage(true);
        new StringField(idCard2, Lang.as("档案编号"), "archives_no_");

        url.putParam("objType", String.valueOf(ObjType.驾驶证副页面.ordinal()));
        idCard2.setUploadUrl(url.getUrl());
        idCard2.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard2.setReadonly(isChild);

        // 提交错误信息提示
        new UIDiv(form).setCssClass("submitErrorTips");

        // 按钮
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJs(driverNo), escapeJs(phoneNum), escapeJs(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }
}
