package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.npl.entity.DriverTypeEnum;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiUserInfoManage;
import site.obvoro.csp.api.CspServer;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.driver.ApiDriverDetalis;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * Shows the driver's phone-change form and, when posted with opera=modify, pushes the new
     * number to every system that stores it. Both requests must carry the driverUserCode and
     * phoneNum parameters.
     */
    public IPage updateDriverPhone() {
        String driverUserCode = getRequest().getParameter("driverUserCode");
        String oldPhoneNum = getRequest().getParameter("phoneNum");
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改司机手机号"));
        var toolbar = jspPage.getToolBar(this);
        var helps = new UISheetHelp(toolbar);
        helps.addLine(Lang.as(" 修改司机手机号后："));
        helps.addLine(Lang.as("1. 该司机如果原来有其他可以切换的帐号将不能再切换到原有关联帐号"));
        helps.addLine(Lang.as("2. 司机登录用的手机号也会修改，以后登录需要用新手机号"));
        helps.addLine(Lang.as("3. 该司机在所有企业下的司机档案中的手机号都将修改成新的手机号"));
        helps.addLine(Lang.as("4. 如果有旧手机号下绑定多个帐号，且有微信登录，微信登录将失效，需要重新使用微信登录授权一次"));
        helps.addLine(Lang.as("5. 如果旧手机号有对应员工，对应员工手机号也将更新成新的手机号"));
        helps.addLine("<span style='color:red'>请谨慎修改！</span>");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.updateDriverPhone")) {
            ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (driverSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            var form = jspPage.createForm();
            DataSet dataOut = driverSvr.dataOut();
            form.setRecord(dataOut.current());

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            new StringField(form, Lang.as("司机姓名"), "name_").setReadonly(true);
            new StringField(form, Lang.as("身份证号"), "identity_card_").setReadonly(true);
            new StringField(form, Lang.as("旧手机号"), "phone_num_").setReadonly(true);
            // The pattern accepts a 1 followed by ten digits, 11 digits in total.
            new StringField(form, Lang.as("新手机号"), "new_phone_num_")
                    .setPattern("1\\d{10}")
                    .setPlaceholder(Lang.as("请填入正确的手机号格式"))
                    .setMark(Lang.as("需填写正确的手机号格式"));
            form.readAll();

            var submit = getRequest().getParameter("opera");
            // Only the footer's Save button sends opera=modify. A plain page load just renders the
            // form.
            if (submit != null && "modify".equals(submit)) {
                String newPhoneNum = form.current().getString("new_phone_num_");
                if (Utils.isEmpty(newPhoneNum)) {
                    return jspPage.setMessage(Lang.as("新手机号不能为空"));
                }
                // The comparison uses the phoneNum request parameter, not the phone_num_ value
                // loaded into the form.
                if (newPhoneNum.equals(oldPhoneNum)) {
                    return jspPage.setMessage(Lang.as("新手机号不能与旧手机号一致"));
                }
                // Uniqueness check across all drivers. Any existing driver record with the new
                // number blocks the change, and the message names the first match.
                DataSet dataSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("phone_num_", newPhoneNum))
                        .dataOut();
                if (!dataSet.eof()) {
                    return jspPage.setMessage(String.format(Lang.as("手机号 %s 已被司机 %s 使用，手机号不允许重复"), newPhoneNum, dataSet.getString("name_")));
                }
                DataSet svr = CspServer.target(ApiUserInfoManage.class).updateDriverPhone(this,
                        DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                // The updates run in a fixed order: the CSP user account, then the local driver
                // records, then the DPL user, then the DPL driver records. The first failure
                // returns with its message and skips the remaining steps. Steps that already
                // succeeded are not undone here.
                ServiceSign sign = FplServices.SvrDriverDetalis.updateDriverPhone.callLocal(this, DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum));
                if (sign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                svr = DplServer.target(site.obvoro.dpl.api.user.ApiUserInfoManage.class).updateDriverPhone(this,
                        DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum).toDataSet());
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
                svr = DplServer.target(ApiDriverDetalis.class).updateDriverPhone(this,
                        DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum).toDataSet());
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());
                // The success text goes into the buffer keyed "FrmCorpDriver.modify", so it
                // survives the redirect and the target page can read it.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                    buff2.setValue("msg", Lang.as("修改成功！"));
                    return new RedirectPage(this, UrlRecord.builder("FrmCorpDriver.modify").put("phoneNum", newPhoneNum).build().getUrl());
                }
            }
            // A pending message is shown once and then cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Runs the driver-to-HR sync and redirects to the main page. The outcome is stored under the
     * "FrmCorpDriver" buffer key.
     */
    public IPage syncToHr() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver")) {
            ServiceSign sign = FplServices.SvrDriverDetalis.syncDriverToHr.callLocal(this);
            if (sign.isFail()) {
                buff.setValue("msg", sign.dataOut().message());
            } else {
                // A non-empty msg in the service's head overrides the generic success text.
                if (!Utils.isEmpty(sign.dataOut().head().getString("msg"))) {
                    buff.setValue("msg", sign.dataOut().head().getString("msg"));
                } else {
                    buff.setValue("msg", Lang.as("同步成功"));
                }
            }

            return new RedirectPage(this, "FrmCorpDriver");
        }
    }

    /**
     * Lists driver type changes filtered by name, phone, year-month and type, up to maxRecord
     * rows.
     */
    public IPage driverTypeChangeRecord() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("司机类型变更记录"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCorpDriver.driverTypeChangeRecord")) {
            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmCorpDriver.driverTypeChangeRecord")
                    .templateId("FrmCorpDriverTypeChangeRecord")
                    .buffer(buff);
            form.strict(false);

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString(Lang.as("姓名"), "name_"));
            form.addBlock(style.getString(Lang.as("手机号"), "phone_num_"));
            form.addBlock(new SsrFormStyleExtends().getYearMonth(Lang.as("年月"), "ym_")).fixed(form);
            FormStringField ssr = style.getString(Lang.as("类型"), "type_");
            // The empty key means no type filter. Every other key is the enum ordinal as text, so
            // the first constant maps to "0". Reordering DriverTypeEnum therefore changes which
            // stored values match.
            ssr.toMap("", Lang.as("全部"));
            for (var item : DriverTypeEnum.values()) {
                ssr.toMap(item.ordinal() + "", item.name());
            }
            form.addBlock(ssr);
            form.addBlock(style.getNumber(Lang.as("载入笔数"), "maxRecord"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            ServiceSign svr = FplServices.SvrDriverTypeChangeRecord.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }

            DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            it.setWidth(1);
            StringField col1 = new StringField(grid, Lang.as("姓名"), "name_", 3);
            StringField col2 = new StringField(grid, Lang.as("手机号"), "phone_num_", 4);

            // type_ is stored as the enum value, and the column prints the constant's name rather
            // than the raw value.
            AbstractField col3 = new OptionField(grid, Lang.as("类型"), "type_", 2)
                    .createText((record, html) -> html.print(record.getEnum("type_", DriverTypeEnum.class).name()));

            StringField col4 = new StringField(grid, Lang.as("起始时间"), "start_time_", 4);
            StringField col5 = new StringField(grid, Lang.as("结束时间"), "end_time_", 4);

            OperaField opera1 = new OperaField(grid, Lang.as("操作"), 2);
            opera1.createText((ds, html) -> {
                html.print("<a href='%s' target='_blank'>详情</a>",
                        UrlRecord.builder("FrmCorpDriver.driverTypeChangeRecordModify")
                                .put("UID_", ds.getString("UID_")).build().getUrl());
            });

            // Rows are regrouped into lines only on phones. On other clients the columns keep
            // their creation order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col3, opera1).setTable(true);
            }
            return page;
        }
    }

    /**
     * Edits the start and end time of one type-change record, identified by UID_.
     */
    public IPage driverTypeChangeRecordModify() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmCorpDriver.driverTypeChangeRecord", Lang.as("司机类型变更记录"));
        header.setPageTitle(Lang.as("司机类型变更记录"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.setCaption(Lang.as("操作说明"));
        help.addLine(Lang.as("此处可更改司机类型或时间"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCorpDriver.driverTypeChangeRecordModify")) {
            // The message left by the previous save is read here, before line 259 clears it.
            if (!Utils.isEmpty(buff.getString("msg"))) {
                page.setMessage(buff.getString("msg"));
            }
            String uid = page.getValue(buff, "UID_");
            ServiceSign svr = FplServices.SvrDriverTypeChangeRecord.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            // A successful call with no rows means the record was deleted or has expired.
            if (svr.dataOut().eof()) {
                return page.setMessage(Lang.as("数据已不存在或已过期"));
            }
            UIFormVertical form = page.createForm();
            form.setRecord(svr.dataOut().current());
            form.setCssClass("modify");
            form.setId("FrmCorpDriver.driverTypeChangeRecordModify");
            // UID_ is saved in the buffer so the page can still find the record when the request
            // carries no UID_.
            buff.setValue("UID_", form.current().getString("UID_"));
            // For a child company both times are read-only and the Save button is not shown.
            boolean childCorp = new CompanyGroupInfo(this).isChildCorp();
            new StringField(form, Lang.as("业务主键"), "UID_", 3).setHidden(true);
            new StringField(form, Lang.as("姓名"), "name_", 3).setReadonly(true);
            new StringField(form, Lang.as("手机号"), "phone_num_", 4).setReadonly(true);
            new OptionField(form, Lang.as("类型"), "type_").copyValues(DriverTypeEnum.values()).setReadonly(true);
            new DateTimeField(form, Lang.as("起始时间"), "start_time_", 4).setReadonly(childCorp);
            new DateTimeField(form, Lang.as("结束时间"), "end_time_", 4).setReadonly(childCorp);
            String submit = form.readAll();
            if (!childCorp)
                page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            if (submit != null) {
                ServiceSign svr2 = FplServices.SvrDriverTypeChangeRecord.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    buff.setValue("msg", String.format(Lang.as("修改失败，原因：%s"), svr2.message()));
                } else {
                    buff.setValue("msg", String.format(Lang.as("修改成功")));
                }
                // Redirecting after a save keeps a browser refresh from posting the change again.
                // The result message travels through the buffer.
                return new RedirectPage(this, "FrmCorpDriver.driverTypeChangeRecordModify").put("UID_", uid);
            }
            // This is reached only when nothing was submitted. Clearing the message here means it
            // shows once after the redirect.
            buff.setValue("msg", "");
            return page;
        }
    }
}
