package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.StringField;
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
import site.obvoro.common.my.forms.ui.UIInfoTableCard;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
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

    // 从业资质证
    public IPage pqcLicense() {
        Vine012Upload page = new Vine012Upload(this);

        UIToolbar toolbar = page.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改司机从业资格证相关资料信息"));

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();

        final var phoneNum = getRequest().getParameter("phoneNum");
        final var driverNo = getRequest().getParameter("driverNo");

        if (Utils.isEmpty(driverNo))
            return page.setMessage(Lang.as("司机编号不允许为空"));

        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号不允许为空"));
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        final var backUrl = getRequest().getParameter("backUrl");
        final var backUrlName = getRequest().getParameter("backUrlName");
        if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(backUrl, backUrlName);
        } else {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));
        }

        header.setPageTitle(Lang.as("司机从业资格证资料"));
        var driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        var driverRow = driverSvr.dataOut().current();
        
        //公司分组
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        final boolean isChild = companyGroupInfo.isChildCorp();

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.从业资格证,
                imageConfig.FrmAuthList_driverWorking());
        var accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.从业资格证)).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0)
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setEnableSetMainImage(true);
        idCard.setDataRow(driverRow);

        new StringField(idCard, Lang.as("从业资格证号"), "business_qualification_no_");
        new DateField(idCard, Lang.as("开始日期"), "qualification_start_date_");
        new DateField(idCard, Lang.as("结束日期"), "qualification_end_date_");
        new StringField(idCard, Lang.as("发证机关"), "qualification_issuing_authority_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        new UIDiv(form).setCssClass("submitErrorTips");

        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick",
                String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo),
                        escapeJsString(phoneNum),
                        escapeJsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl)))
                .setCssClass("filesButton disabled");

        return page;
    }

    // 司机收款人信息
    public IPage payeeDetail() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");

        var section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改司机收款信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.payeeDetail")) {
            final String phoneNum = page.getValue(buff, "phoneNum");
            final String driverNo = page.getValue(buff, "driverNo");

            UIHeader header = page.getHeader();
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));

            header.setPageTitle(Lang.as("收款人内容"));
            
            page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            page.addSummerCssFile("css/viewer/viewer.min.css");
            
            page.addScriptCode(html -> html.println("""
                        $('.tableCard').viewer({
                            filter: function(image) {
                                return $(image).hasClass("preview");
                            }
                        });
                    """));

            // 参数检查
            if (Utils.isEmpty(phoneNum)) {
                return page.setMessage(Lang.as("手机号不能为空"));
            }
            if (Utils.isEmpty(driverNo)) {
                return page.setMessage(Lang.as("司机编号不能为空"));
            }

            // 请求司机信息服务
            var queryDriverInfo = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this,
                    DataRow.of("phone_num_", phoneNum));
            if (queryDriverInfo.isFail()) {
                return page.setMessage(queryDriverInfo.dataOut().message());
            }
            if (queryDriverInfo.dataOut().eof()) {
                return page.setMessage(String.format(Lang.as("查询不到手机为: %s 的司机信息"), phoneNum));
            }
            var current = queryDriverInfo.dataOut().current();

            String enableString1 = "";
            if (current.getBoolean("enable_designated_")) {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：指定收款人收款";
            } else {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：司机本人收款";
            }

            String enableString2 = current.getBoolean("enable_designated_") ? Lang.as("修改为司机本人收款") : Lang.as("修改为指定收款人收款");
            section.addLine(enableString1);

            UISheetUrl section2 = new UISheetUrl(page.getToolBar(this));
            CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
            if (!companyGroupInfo.isChildCorp()) {
                section2.addUrl().setName(enableString2)
                        .setSite(String.format("javascript:updatePayee('%s', %s)", driverNo, !current.getBoolean("enable_designated_")));
            }
            var fileSvr = FplServices.SvrEnclosure.authSearch.callLocal(this,
                    DataRow.of("corp_no_", getCorpNo(), "obj_code_", driverNo, "type_",
                            PAccessorysEntity.Type.司机));
            if (fileSvr.isFail()) {
                return page.setMessage(fileSvr.dataOut().message());
            }

            page.addScriptCode(html -> html.println("$('.preview').error(function() {$(this).attr('src', '%s');$(this).removeClass('preview');});", imageConfig.Image_404()));

            UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");
            UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
            UIDiv textInfoList = new UIDiv(infoList);

            // 司机银行卡信息
            UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
            card1.setTitle(Lang.as("司机银行卡资料"));
            card1.setImage(imageConfig.FrmAuthList_Other_Obverse_noData());
            card1.addLine(Lang.as("银行卡号"), current.getString("bank_card_"));
            card1.addLine(Lang.as("预留手机号"), current.getString("bank_phone_num_"));
            card1.addLine(Lang.as("开户行"), current.getString("bank_gateways_"));

            card1.getUrl().setSite("FrmCorpDriver.bankLicense")
                    .setName(Lang.as("内容"))
                    .putParam("driverNo", driverNo)
                    .putParam("phoneNum", phoneNum);

            // 指定收款人的信息
            UIInfoTableCard card2 = new UIInfoTableCard(textInfoList);
            card2.setTitle(Lang.as("指定收款人身份证资料"));
            card2.setImage(imageConfig.FrmAuthList_IDCardObverse_noData());
            card2.addLine(Lang.as("姓名"), current.getString("designated_bank_name_"));
            card2.addLine(Lang.as("身份证"), current.getString("designated_identity_card_"));
            card2.addLine(Lang.as("身份证地址"), current.getString("designated_identity_address_"));

            card2.getUrl().setSite("FrmCorpDriver.designatedIDLicense")
                    .setName(Lang.as("内容"))
                    .putParam("driverNo", driverNo)
                    .putParam("phoneNum", phoneNum);

            // 指定收款人银行信息
            UIInfoTableCard card3 = new UIInfoTableCard(textInfoList);
            card3.setTitle(Lang.as("指定收款人银行卡资料"));
            card3.setImage(imageConfig.FrmAuthList_Other_Obverse_noData());
            card3.addLine(Lang.as("银行卡号"), current.getString("designated_bank_card_"));
            card3.addLine(Lang.as("预留手机号"), current.getString("designated_bank_phone_num_"));
            card3.addLine(Lang.as("开户行"), current.getString("designated_bank_gateways_"));

            card3.getUrl().setSite("FrmCorpDriver.designatedBankLicense")
                    .setName(Lang.as("内容"))
                    .putParam("driverNo", driverNo)
                    .putParam("phoneNum", phoneNum);

            if (!fileSvr.dataOut().eof()) {
                DataSet ds = fileSvr.dataOut();
                if (ds.locate("obj_type_", PAccessorysEntity.ObjType.银行卡.ordinal())) {
                    card1.setImage(ds.getString("path_")).setPreview(true);
                }
                if (ds.locate("obj_type_", PAccessorysEntity.ObjType.指定收款人身份证.ordinal())) {
                    card2.setImage(ds.getString("path_")).setPreview(true);
                }
                if (ds.locate("obj_type_", PAccessorysEntity.ObjType.指定收款人银行卡.ordinal())) {
                    card3.setImage(ds.getString("path_")).setPreview(true);
                }
            }

        }
        return page;
    }

    //  银行卡
    public IPage bankLicense() {
        Vine012Upload page = new Vine012Upload(this);

        var section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改司机本人收款信息"));

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();
        final var driverNo = getRequest().getParameter("driverNo");
        final var phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo))
            return page.setMessage(Lang.as("司机编号不允许为空"));
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号不允许为空"));
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), Lang.as("收款人内容"));
        header.setPageTitle(Lang.as("司机银行卡资料"));

        var driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到手机号为：%s 的司机信息"), phoneNum));
        }
        var driverRow = driverSvr.dataOut().current();
        
        //公司分组
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        final boolean isChild = companyGroupInfo.isChildCorp();

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.银行卡, imageConfig.FrmAuthList_Other_Obverse());
        var accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", PAccessorysEntity.ObjType.银行卡)).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0)
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, Lang.as("银行卡号"), "bank_card_");
        new StringField(idCard, Lang.as("预留号码"), "bank_phone_num_");
        new StringField(idCard, Lang.as("开户行"), "bank_gateways_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.银行卡.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        new UIDiv(form).setCssClass("submitErrorTips");

        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick",
                String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo),
                        escapeJsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");

        return page;
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == 0x2028 || ch == 0x2029)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }
}
