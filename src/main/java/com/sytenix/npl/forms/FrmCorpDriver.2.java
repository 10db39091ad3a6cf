package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.forms.ui.UIInfoTopic;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.other.passport.RolePassport;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.UIInfoTableCard;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Extension points for this form. modify calls modify_section with the toolbar section and
     * modify_tableCard with the card container, passing the current driver row each time.
     */
    public interface Plugin_CorpDriver_execute extends Plugin {

        void execute_section(IHandle handle, UISheetUrl sheet);

        void execute_field(CustomForm form, VuiChunk chunk, SsrChunkStyleCommon ui, DataGrid grid, DataSet rs);

        void modify_section(IHandle handle, UISheetUrl sheet, DataRow dataRow);

        void modify_tableCard(IHandle handle, DataRow dataRow, UIDiv div);
    }

    @Permission("logistics.data.basics.driver")
    @Operators("export")
    public IPage export() throws WorkingException {
        // The export is written to history at the Year1 level together with the user name before
        // the export queue is started.
        HistoryLevel.Year1.append(this, HistoryType.司机管理, this.getSession().getUserName() + Lang.as(" 执行了司机导出"));
        return new ExportExcelQueue(this).export("FrmCorpDriver", "FrmCorpDriver.export");
    }

    /**
     * Driver detail page, keyed by the phoneNum value read through the "FrmCorpDriver.modify"
     * buffer. Each failed step returns the page with a message instead of the details.
     */
    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        String url = "";
        String urlName = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
            String backUrl = this.getRequest().getParameter("backUrl");
            String backUrlName = this.getRequest().getParameter("backUrlName");
            // A back link from the request is used only when both the link and its label are
            // non-empty and the link passes isRelativeUrl. Otherwise the link stored under the
            // "FrmCorpDriver" buffer is used.
            if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName) && isRelativeUrl(backUrl)) {
                url = backUrl;
                urlName = backUrlName;
            } else {
                url = buff.getString("url");
                urlName = buff.getString("urlName");
            }
        }
        UIHeader header = page.getHeader();
        // With no usable back link, the header falls back to the driver list page.
        if (Utils.isEmpty(url)) {
            url = "FrmCorpDriver";
            urlName = Lang.as("司机资料管理");
        }
        header.addLeftMenu(url, urlName);
        header.setPageTitle(Lang.as("司机内容"));
        page.addScriptFile("js/modifyDocument-7.js");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptCode((html) -> {
            html.println("$('ul[role=imageBox]').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
        });
        page.addScriptCode((html) -> {
            html.println("initTabModel();");
        });

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("司机信息修改"));
        section.addLine(Lang.as("需要上传的材料:"));
        section.addLine(Lang.as("1.身份证正面"));
        section.addLine(Lang.as("2.身份证反面"));
        section.addLine(Lang.as("3.驾驶证"));
        section.addLine(Lang.as("4.从业资格证"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
                String msgHint = this.getRequest().getParameter("msgHint");
                // A hint passed in the request is stored in the buffer, so it is shown through the
                // same one-time msg path near the end of this method.
                if (!Utils.isEmpty(msgHint)) {
                    buff.setValue("msg", msgHint);
                }

                String phoneNum = page.getValue(buff, "phoneNum").trim();
                // Every later query keys on the phone number, so an empty value stops the page
                // here.
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage(Lang.as("手机号不能为空"));
                }

                ServiceSign queryDriverInfo = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (queryDriverInfo.isFail()) {
                    return page.setMessage(queryDriverInfo.dataOut().message());
                }

                //判断司机是否存在
                if (queryDriverInfo.dataOut().eof()) {
                    return page.setMessage(String.format(Lang.as("手机号: %s 的司机不存在或您没权限查看"), phoneNum));
                }

                DataSet driverInfo = queryDriverInfo.dataOut();
                String driverNo = driverInfo.getString("driver_no_");

                UISheetUrl section1 = new UISheetUrl(toolbar);

                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                boolean childCorp = companyGroupInfo.isChildCorp();

                RolePassport.RoleEnum role = RolePassport.getRole(this);
                //非货主且非子公司才可修改司机手机号
                if (role != RolePassport.RoleEnum.货主 && !childCorp) {
                    section1.addUrl().setName(Lang.as("修改司机手机号"))
                            .setSite("FrmCorpDriver.updateDriverPhone")
                            .putParam("driverUserCode", driverInfo.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }

                DataRow current = driverInfo.current();
                // 查看绑定车辆
                section1.addUrl().setName(Lang.as("查看绑定车辆"))
                        .setSite("FrmCorpDriver.bindCarList")
                        .putParam("driverName", current.getString("name_"))
                        .putParam("phoneNum", current.getString("phone_num_"))
                        .putParam("driverUserCode", current.getString("driver_user_code_"));

                // Plugins may add their own links to the same toolbar section, and they receive
                // the current driver row.
                PluginFactory.getPlugin(this, Plugin_CorpDriver_execute.class)
                        .ifPresent(item -> item.modify_section(this, section1, current));

                String formId = "modify";
                ServiceSign fileSvr = null;
                // Attachments are looked up only when the driver record has a driver_no_. A failed
                // lookup ends the page with the service message.
                if (!Utils.isEmpty(driverNo)) {
                    //查询司机附件
                    fileSvr = FplServices.SvrEnclosure.authSearch
                            .callLocal(this, DataRow.of("corp_no_", this.getCorpNo(),
                                    "obj_code_", driverNo,
                                    "type_", PAccessorysEntity.Type.司机));
                    if (fileSvr.isFail()) {
                        return page.setMessage(fileSvr.dataOut().message());
                    }
                }
                UIFormVertical uiform = page.createForm();
                uiform.setId(formId);
                // println fills the %s with the 404 image. A preview image that fails to load is
                // swapped for it and loses the 'preview' class, so the viewer filter below no
                // longer opens it.
                page.addScriptCode((html) -> {
                    html.println("$('.preview').error(function() {"
                            + "$(this).attr('src', '%s');"
                            + "$(this).removeClass('preview');"
                            + "});"
                            + "$('[role=\"modify\"]').css('margin', 0);",
                            imageConfig.Image_404());
                });
                page.addScriptCode((html) -> {
                    html.println("$('.tableCard').viewer({\n"
                            + "    filter: function(image) {\n"
                            + "        return $(image).hasClass(\"preview\");\n"
                            + "    }\n"
                            + "});\n");
                });

                //查询司机绑定的车辆
                ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this,
                        DataRow.of("driver_user_code_", current.getString("driver_user_code_"),
                                //只查询当前绑定的车辆
                                "current_binding_", true
                        ));
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                DataRow driver = svr.dataOut().current();

                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");
                if (isPhone()) infoContain.setCssStyle("padding-bottom: 3.75rem;");

                UrlRecord authUrl = new UrlRecord();
                authUrl.setSite("FrmCorpDriver.idLicense");
                authUrl.putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                // 姓名与认证
                infoTopic.setTitle(current.getString("name_"));
                // The badge counts as certified only when status_ holds the ordinal of
                // DriverStatus.已认证. The label shows the enum name for whatever status is stored.
                infoTopic.setAuth(current.getInt("status_") == DriverStatus.已认证.ordinal(),
                        current.getEnum("status_", DriverStatus.class).name(), authUrl.getUrl());
                if (role != RolePassport.RoleEnum.货主 && isPhone() && !childCorp) {
                    //非货主且非子公司时，手机端可修改手机号
                    infoTopic.getUrl().setSite("FrmCorpDriver.updateDriverPhone")
                            .setName(Lang.as("修改手机号"))
                            .putParam("driverUserCode", driverInfo.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                infoTopic.addLine(Lang.as("司机号码"), phoneNum);
                // The binding search can return no rows, so size is checked before reading
                // car_num_ from the current row.
                infoTopic.addLine(Lang.as("绑定车辆"), svr.dataOut().size() > 0 ? driver.getString("car_num_") : Lang.as("未绑定"));
                //非网络版才显示司机类型
                if (!ObvoroCommon.isNetVersion()) {
                    // The driver type line is shown only outside the network version. A row
                    // without type_ shows 无 instead of an enum name.
                    infoTopic.addLine(Lang.as("司机类型"), current.hasValue("type_") ? current.getEnum("type_", DriverTypeEnum.class).name() : Lang.as("无"));
                }
                //司机资料状况
                LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(
                        DataRow.of("end_time_", driverInfo.getDatetime("end_time_"))
                );
                LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(
                        DataRow.of("license_end_time_", driverInfo.getDatetime("license_end_time_"))
                );
                LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(
                        DataRow.of("qualification_end_date_", driverInfo.getDatetime("qualification_end_date_"))
                );
                // Each licence label stays empty when its check returns 尚未过期, so only problem
                // states show text. The colour starts as red and is changed to orange only for
                // 即将过期. For example, a driving licence that is 即将过期 shows that name in orange, and
                // any other non-current state shows in red.
                String idCard = "";
                String driverLicense = "";
                String qualificationLicense = "";
                String idCardColor = "red";
                String driverLicenseColor = "red";
                String qualificationLicenseColor = "red";
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkIDCard) {
                    idCard = checkIDCard.name();
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkDriverLicense) {
                    driverLicense = checkDriverLicense.name();
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkQualificationLicense) {
                    qualificationLicense = checkQualificationLicense.name();
                }
                //即将过期
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkIDCard) {
                    idCardColor = "orange";
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkDriverLicense) {
                    driverLicenseColor = "orange";
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkQualificationLicense) {
                    qualificationLicenseColor = "orange";
                }
                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
                UIDiv imgInfoList = new UIDiv(infoList);

                UIInfoTableCard table1 = new UIInfoTableCard(imgInfoList);
                // The status label and colour go into raw HTML inside the title. An empty label
                // still produces an empty span.
                table1.setTitle(Lang.as("身份证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>",
                        idCardColor, idCard));
                table1.setImage(imageConfig.FrmAuthList_IDCardObverse_noData());
                table1.addLine(Lang.as("姓名"), current.getString("name_"));
                table1.addLine(Lang.as("手机号"), current.getString("phone_num_"));
                table1.addLine(Lang.as("身份证号"), current.getString("identity_card_"));
                table1.getUrl().setSite("FrmCorpDriver.idLicense").setName(Lang.as("内容"))
                        .putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                UIInfoTableCard table2 = new UIInfoTableCard(imgInfoList);
                table2.setTitle(Lang.as("驾驶证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>",
                        driverLicenseColor, driverLicense));
                table2.setImage(imageConfig.FrmAuthList_IDCardObverse_noData());
                table2.addLine(Lang.as("驾驶证号"), current.getString("patente_no_"));
                table2.addLine(Lang.as("准驾车型"), current.getString("license_type_"));
                table2.addLine(Lang.as("档案编号"), current.getString("archives_no_"));
                table2.getUrl().setSite("FrmCorpDriver.driverLicense").setName(Lang.as("内容"))
                        .putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                UIInfoTableCard table3 = new UIInfoTableCard(imgInfoList);

                table3.setTitle(Lang.as("从业资格证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>",
                        qualificationLicenseColor, qualificationLicense));
                table3.setImage(imageConfig.FrmAuthList_driverWorking_noData());
                table3.addLine(Lang.as("从业资格证号"), current.getString("business_qualification_no_"));
                String validityDate = "";
                // The validity range is shown only when both dates are present. Dashes inside each
                // date become slashes so that the single '-' separates the two ends. For example,
                // "2020-01-01" and "2026-01-01" give "2020/01/01-2026/01/01".
                if (!Utils.isEmpty(current.getString("qualification_start_date_")) && !Utils.isEmpty(current.getString("qualification_end_date_"))) {
                    validityDate = current.getString("qualification_start_date_").replaceAll("-", "/") + "-" + current.getString("qualification_end_date_").replaceAll("-", "/");
                }
                table3.addLine(Lang.as("有效期"), validityDate);
                table3.addLine(Lang.as("发证机关"), current.getString("qualification_issuing_authority_"));
                table3.getUrl().setName(Lang.as("内容")).setSite("FrmCorpDriver.pqcLicense")
                        .putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                // fileSvr is null when the driver has no driver_no_. In that case every card keeps
                // its placeholder image.
                if (fileSvr != null) {
                    DataSet dataOut = fileSvr.dataOut();
                    // locate moves to the first attachment row of each type. Only that row's path
                    // is shown, and the card becomes previewable only when a match exists.
                    if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.身份证.ordinal())) {
                        table1.setImage(dataOut.getString("path_")).setPreview(true);
                    }
                    if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.驾驶证.ordinal())) {
                        table2.setImage(dataOut.getString("path_")).setPreview(true);
                    }
                    if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.从业资格证.ordinal())) {
                        table3.setImage(dataOut.getString("path_")).setPreview(true);
                    }
                }

                // Plugins may append cards to infoList after the three licence cards are built.
                PluginFactory.getPlugin(this, Plugin_CorpDriver_execute.class)
                        .ifPresent(item -> item.modify_tableCard(this, current, infoList));

                // 已授权用户列表
                section1.addUrl().setName(Lang.as("已授权用户列表"))
                        .setSite("FrmCorpDriver.driverAuthList")
                        .putParam("identityCard", current.getString("identity_card_"))
                        .putParam("name", current.getString("name_"));

                if (isPhone()) {
                    //底部
                    UIDiv footerDiv = new UIDiv(page.getContent());
                    UIDiv footBox = new UIDiv(footerDiv).setCssClass("common_footer");
                    UIDiv footerDiv1 = new UIDiv(footBox);
                    UIDiv btnBack = new UIDiv(footerDiv1)
                            .setText(Lang.as("返回"));
                    // The url can come from the request's backUrl, so it is escaped before being
                    // placed in the onclick script.
                    btnBack.setCssProperty("onclick", String.format("javascript: location.href = \"%s\"", escapeJsString(url)));
                }

                // The stored message is cleared right after being shown, so it appears only once.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    // 提示内容只在获取后立刻删除
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Accepts a back link only when it has no scheme and no host. Whitespace and control
     * characters are removed and backslashes become slashes before checking, so " //host" and
     * "\\host" both reduce to "//host" and are rejected. A colon counts only before the first '/',
     * '?' or '#'. So "javascript:x" is rejected, while "FrmCorpDriver.modify?t=1:2" is accepted
     * because its colon sits after the '?'.
     */
    private static boolean isRelativeUrl(String value) {
        String text = value.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/');
        if (text.startsWith("//"))
            return false;
        int end = text.length();
        for (char ch : new char[] { '/', '?', '#' }) {
            int idx = text.indexOf(ch);
            if (idx >= 0 && idx < end)
                end = idx;
        }
        return text.substring(0, end).indexOf(':') < 0;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 0x20 || ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>' || ch == '&'
                    || ch == '\u2028' || ch == '\u2029')
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }
}
