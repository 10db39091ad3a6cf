/*
 * Web form for maintaining fleet records: a searchable list, pages to add, edit and add a child
 * fleet, and an export of quotation details. execute builds a search form whose values persist in
 * a per-user MemoryBuffer keyed "FrmDept". It then calls SvrDept.download and renders the rows as
 * phone cards or a desktop grid, with a toolbar of fleet counts. append writes its success text
 * into that same "FrmDept" buffer before redirecting back, so the list shows the text once and
 * then clears it. modify, appendChild and exportProcUP each read their code and messages from
 * their own buffer key, and they call services only when the request carries a submit marker.
 */
package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.FplDeptEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.DateAreaField;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;
import site.obvoro.common.sign.ManufactureServices;

/**
 * Prototype scope makes Spring build a new instance for every lookup instead of sharing one.
 */
@Webform(module = "FrmCarManager", name = "车队资料维护", group = MenuGroupEnum.基本设置)
@Permission("logistics.data.car")
@Component
@Scope("prototype")
public class FrmDept extends CustomForm {


    /**
     * Builds the list page: search form, a download call filtered by the search row, result
     * rendering and a statistics toolbar, in that order.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.put("actionForm", "FrmDept");
        // 页尾按钮
        UIFooter footer = jspPage.getFooter();
        // The "增加" button appears only when EnableBusiCenterMode allows it; modify uses the same
        // check for its save button.
        Boolean enableButton = EnableBusiCenterMode.enableButton(this);
        if (enableButton) {
            footer.addButton(Lang.as("增加"), "FrmDept.append");
        }
        String formId = "FrmDept";
        // The buffer key (user code plus "FrmDept") is the one append writes "msg" into before
        // redirecting here, so both must stay equal for the message to reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Phones start with the filter blocks hidden and use a separate template id; PCs get
            // 选择显示 and the "_pc" template, so the two layouts keep separate saved configs.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Defaults are set before readAll, so submitted or buffered values can replace them.
            // fleet_ has no block of its own; it is set here so the download filter carries it.
            search.dataRow().setValue("Disable_", "false")
                    .setValue("fleet_", "true");
            // The empty key stands for "no filter". LinkedHashMap keeps the options in insertion
            // order, so "所有记录" is listed first.
            Map<String, String> disableMap = new LinkedHashMap<>();
            disableMap.put("", Lang.as("所有记录"));
            disableMap.put("false", Lang.as("使用中"));
            disableMap.put("true", Lang.as("已停用"));
            search.addBlock(style.getString(Lang.as("使用状态"), "Disable_").toMap(disableMap))
                    .display(display);
            Map<String, String> affiliatedMap = new LinkedHashMap<>();
            affiliatedMap.put("", Lang.as("全部车队"));
            // Keys are ordinal positions as text, so the first constant maps to "0" and the second
            // to "1". Reordering or inserting constants in AffiliatedType changes which type each
            // key means.
            for (FplDeptEntity.AffiliatedType item : FplDeptEntity.AffiliatedType.values()) {
                affiliatedMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(style.getString(Lang.as("经营类型"), "affiliated_type_").toMap(affiliatedMap))
                            .display(display);
            String actionForm = (String) this.getRequest().getAttribute("actionForm");
            search.action(actionForm);
            // Order matters here: loadConfig runs before readAll, and readAll fills the row that
            // is passed straight to the service below.
            jspPage.setSearchWaitingId(search.getId());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");
            // A failed download shows only the service message, with no grid or toolbar.
            ServiceSign svr = FplServices.SvrDept.download.callLocal(this, search.dataRow());
            DataSet dataOut = svr.dataOut();
            if (svr.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // An empty result still renders the grid and toolbar; only the hint message is added.
            if (dataOut.size() == 0) {
                jspPage.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
            }
            // The message is shown once and then blanked in the buffer, so a refresh does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Phone layout: each record becomes a chunk of blocks with a sequence number, name, a
            // link, the disable flag and the remark.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getRowString(Lang.as("车队"), "Name_"));
                // When the request carries a selectTarget attribute, the page acts as a picker:
                // links go to that target with the fleet code instead of opening FrmDept.modify.
                Object selectTarget = this.getRequest().getAttribute("selectTarget");
                if (selectTarget != null) {
                    // The lambda reads Code_ from dataOut's current record when invoked, so each
                    // link carries the code of whichever row is current at render time.
                    block1.slot2(style4.getString(Lang.as("选择"), "").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.valueOf(selectTarget))
                                .putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                } else {
                    block1.slot2(style4.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmDept.modify")
                                .putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                }
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style4.getRowBoolean(Lang.as("停用否"), "Disable_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getDocument().getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("车队名称"), "Name_", 10).setShortName(Lang.as("车队"));
                new BooleanField(grid, Lang.as("停用否"), "Disable_", 10).setAlign("center");
                AbstractField col8 = new StringField(grid, Lang.as("经营类型"), "affiliated_type_", 10).setAlign("center");
                // The type name is printed only for rows whose fleet_ is true; other rows show an
                // empty cell.
                col8.createText((ds, html) -> {
                    if (ds.getBoolean("fleet_")) {
                        html.print(ds.getEnum("affiliated_type_", FplDeptEntity.AffiliatedType.class).name());
                    } else {
                        html.print("");
                    }
                });
                new StringField(grid, Lang.as("备注"), "Remark_", 10);
                AbstractField opera = new OperaField(grid).setShortName("");
                Object selectTarget = this.getRequest().getAttribute("selectTarget");
                // Builds the link from the current record's Code_, e.g. code D01 with no
                // selectTarget gives FrmDept.modify?code=D01 labelled 内容.
                opera.createText((record1, html) -> {
                    String deptCode = record1.getString("Code_");
                    if (selectTarget != null) {
                        html.print("<a href=\"%s?code=%s\">选择</a>", selectTarget, deptCode);
                    } else {
                        html.print("<a href=\"%s?code=%s\">内容</a>", "FrmDept.modify", deptCode);
                    }
                });
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("车队资料维护和管理"));

            // 统计车队数量
            ServiceSign query = FplServices.SvrPCarRegistration.getFleetCarCountReport.callLocal(this, new DataRow());
            if (query.isOk() && !query.dataOut().eof()) {
                UISheetHelp countSection = new UISheetHelp(toolbar);
                countSection.setCaption(Lang.as("数据统计"));

                // The lambda cannot change a local int, so the running sum lives in an
                // AtomicInteger. For example, rows with fleetCount 3 and 5 give one line per type
                // and a total of 8, printed through %s.
                AtomicInteger total = new AtomicInteger(0);
                query.dataOut().forEach(item -> {
                    countSection.addLine(String.format(Lang.as("%s车队数量： %s"),
                            item.getEnum("affiliated_type_", FplDeptEntity.AffiliatedType.class).name(),
                            item.getInt("fleetCount"))
                    );
                    total.getAndAdd(item.getInt("fleetCount"));
                });
                countSection.addLine(String.format(Lang.as("总车队数量： %s"), total));
            }

            return jspPage;
        }
    }
    /*
        车队信息新增
     */
    public IPage append() {
        // Add page. A child company is redirected away; otherwise the form is shown, and a submit
        // marked "append" is validated, sent to SvrDeptBase.append, then redirected to the list.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmDept.class.getSimpleName(), Lang.as("车队资料维护"));
        header.setPageTitle(Lang.as("增加新车队"));
        jspPage.addScriptFile("js/FrmDept.js");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车队资料请依实际情况填写，车队名称不允许为空，请认真操作！"));

        //判断公司是否为集团子公司
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        String myGroup = Application.getBean(MyGroupCorpNo.class).getValue(this);

        // This is the same buffer key execute reads, so the "msg" written below is shown once on
        // the list after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,this.getUserCode(), FrmDept.class.getSimpleName())) {
            if (companyGroupInfo.isChildCorp()) {
                buff.setValue("msg", String.format(Lang.as("请前往业务中心 %s 新增车队"), myGroup));
                return new RedirectPage(this, FrmDept.class.getSimpleName());
            }

            // 表单
            UIFormVertical form = jspPage.createForm();
            // 页尾按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("返回"), "FrmDept");
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setAction("FrmDept.append");
            // 名称
            new StringField(form, Lang.as("车队名称"), "Name_").setRequired(true).setAutofocus(true);
            // 经营类型
            new OptionField(form,Lang.as("经营类型"),"affiliated_type_").copyValues(FplDeptEntity.AffiliatedType.values());
            // 车队长
            CodeNameField fdFleetNum2 = new CodeNameField(form,Lang.as("车队长"),"payee_no_");
            fdFleetNum2.setPlaceholder(Lang.as(("请点击获取车队长")));
            // The dialog receives an empty first argument and the ordinal of 普通车队长 as text.
            fdFleetNum2.setDialog("showPayeeDialog", new String[]{"", String.valueOf(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal())});
            // 车队长令牌
            new StringField(form,Lang.as("车队长令牌"),"captain_token_");
            // 备注
            new StringField(form, Lang.as("备注"), "Remark_");

            // Calls checkaffiliatedType() in the page script when the page loads.
            jspPage.addScriptCode(html -> {
                html.println("checkaffiliatedType();");
            });

            // Depute_ and fleet_ are set after readAll, so submitted values cannot change them.
            form.readAll();
            form.current().setValue("Depute_", false).setValue("fleet_", true);
            // The name is taken from the raw request parameter, not from the form row; the form
            // row is what gets sent to the service.
            String name = this.getRequest().getParameter("Name_");
            String submit = this.getRequest().getParameter("opera");
            // Saving happens only when opera equals "append", the value the save button passes to
            // submitForm; any other visit just shows the form.
            if (submit != null && "append".equals(submit)) {
                if (name == null || "".equals(name)) {
                    jspPage.setMessage(Lang.as("车队名称不允许为空"));
                    return jspPage;
                }

                DataRow row1 = form.current();
                // The service reads the captain from captain_user_code_, so the picked payee_no_
                // is copied into it; modify sends the same field.
                row1.setValue("captain_user_code_", row1.getString("payee_no_"));

                ServiceSign svr = FplServices.SvrDeptBase.append.callLocal(this, row1);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", String.format(Lang.as("车队【%s】添加成功！"), name));
                return new RedirectPage(this, FrmDept.class.getSimpleName());
            }
        }
        return jspPage;
    }

    /*
        车队编辑界面
     */
    public IPage modify() {
        // Edit page. It loads one fleet by the code held in the "FrmDept.modify" buffer, shows
        // audit info and an editable form, and saves through SvrDeptBase.modify when "opera" is
        // present.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmDept.class.getSimpleName(), Lang.as("车队资料维护"));
        header.setPageTitle(Lang.as("修改车队资料"));
        jspPage.addScriptFile("js/FrmDept.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmDept.modify")) {
            // getValue reads "code" through the page against this buffer; an empty or null code
            // stops the page before any service call.
            String code = jspPage.getValue(buff, "code");
            if (code == null || "".equals(code)) {
                jspPage.setMessage(Lang.as("找不到该车队的信息，请确认是否存在！"));
                return jspPage;
            }
            //调用服务，根据车队代码调阅车队基础资料
            ServiceSign svr = FplServices.SvrDept.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // Exactly one record is required; zero rows and several rows are both treated as not
            // found.
            if (ds.size() != 1) {
                jspPage.setMessage(Lang.as("该车队资料不存在！"));
                return jspPage;
            }
            // 更新记录界面
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("基本资料"));

            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("UpdateUser_"),
                    ds.getString("UpdateName"));
            section.addLine(Lang.as("更新时间：") + ds.getString("UpdateDate_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："),
                    ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine(Lang.as("建档时间：") + ds.getString("AppDate_"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmDept.modify");
            form.setId("modify");
            // The form is bound to the downloaded record first, so fields show stored values, and
            // readAll then overlays anything submitted.
            form.setRecord(ds.current());
            StringField fdCode = new StringField(form, Lang.as("车队代码"), "Code_");
            fdCode.setReadonly(true);
            StringField fdName = new StringField(form, Lang.as("车队名称"), "Name_");
            OptionField fdAffiliated = new OptionField(form, Lang.as("经营类型"), "affiliated_type_")
                    .copyValues(FplDeptEntity.AffiliatedType.values());
            StringField fdContacts = new StringField(form, Lang.as("联系人"), "contacts_");
            StringField fdPhoneNum = new StringField(form, Lang.as("手机号"), "phone_num_");
            CodeNameField fdFleetNum2 = new CodeNameField(form, Lang.as("车队长"), "payee_no_");
            fdFleetNum2.setPlaceholder(Lang.as(("请点击获取车队长")));
            fdFleetNum2.setDialog("showPayeeDialog", new String[]{"", String.valueOf(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal())});
            StringField captainToken = new StringField(form, Lang.as("车队长令牌"), "captain_token_");
            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            BooleanField fdDisable = new BooleanField(form, Lang.as("停用"), "Disable_");

            jspPage.addScriptCode(html -> {html.println("checkaffiliatedType();");});

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("返回"), "FrmDept");
            Boolean enableButton = EnableBusiCenterMode.enableButton(this);
            if (enableButton) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            }

            // A request without "opera" is a plain view, so the form is returned without saving.
            if (this.getRequest().getParameter("opera") == null) {
                return jspPage;
            }

            if ("".equals(fdName.getString())) {
                jspPage.setMessage(Lang.as("车队名称不能为空！"));
                return jspPage;
            }

            // A new row is built rather than sending the form record. Code_ comes from the buffer,
            // not the read-only field, and fleet_ is always true.
            DataRow head = new DataRow();
            head.setValue("Code_", code);
            head.setValue("Name_", fdName.getString());
            head.setValue("Disable_", fdDisable.getBoolean());
            head.setValue("fleet_", true);
            head.setValue("Remark_", fdRemark.getString());
            head.setValue("contacts_", fdContacts.getString());
            head.setValue("phone_num_", fdPhoneNum.getString());
            head.setValue("affiliated_type_", fdAffiliated.getString());
            head.setValue("captain_user_code_", fdFleetNum2.getString());
            head.setValue("captain_token_", captainToken.getString());

            ServiceSign svr1 = FplServices.SvrDeptBase.modify.callLocal(this, head);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            // After a successful save the page stays in place and shows the message, without a
            // redirect.
            jspPage.setMessage(String.format(Lang.as("【%s】资料修改成功！"), fdName.getString()));
            return jspPage;
        }
    }

    /*
        新增子车队
     */
    public IPage appendChild() {
        // Add-child page. It loads the parent fleet named by the buffered "code", then saves a new
        // fleet under it through SvrDept.append and redirects back to itself.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmDept.class.getSimpleName(), Lang.as("车队资料维护"));
        header.setPageTitle(Lang.as("增加子车队"));
        jspPage.addScriptFile("js/FrmDept.js");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车队资料请依实际情况填写，车队名称不允许为空，请认真操作！"));
        // This buffer holds both the parent code and the one-time message written after a
        // successful save.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmDept.appendChild")) {
            String PCode = jspPage.getValue(buff, "code");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            //调用服务，根据部门代码调阅基础资料
            ServiceSign svr = FplServices.SvrDept.download.callLocal(this, DataRow.of("Code_", PCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // The parent must resolve to exactly one record before the form is built; with an
            // empty code the download decides the result.
            if (ds.size() != 1) {
                jspPage.setMessage(Lang.as("该车队资料不存在！"));
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmDept.appendChild");
            form.setId("appendChild");
            // fleet_ is set to 1 here for display; the row sent to the service sets it to true.
            form.current().setValue("fleet_", 1);
            StringField fdPCode = new StringField(form, Lang.as("上级车队"), "PCode");
            // The read-only field shows the parent's name. The code sent as PCode_ comes from the
            // buffer, not from this field.
            form.current().setValue(fdPCode.getField(), ds.getString("Name_"));
            fdPCode.setReadonly(true);
            StringField fdName = new StringField(form, Lang.as("车队名称"), "Name_");
            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            OptionField fdField = new OptionField(form,Lang.as("经营类型"),"affiliated_type_")
                    .copyValues(FplDeptEntity.AffiliatedType.values());

            jspPage.addScriptCode(html -> {html.println("checkaffiliatedType();");});

            form.readAll();

            // 页尾按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            if (this.getRequest().getParameter("opera") == null) {
                return jspPage;
            }
            // The empty-parent check runs only on submit, after the download above has already
            // succeeded.
            if ("".equals(PCode)) {
                jspPage.setMessage(Lang.as("上级车队代码不能为空"));
                return jspPage;
            }
            if ("".equals(fdName.getString())) {
                jspPage.setMessage(Lang.as("车队名称不能为空！"));
                return jspPage;
            }
            DataRow dataIn = new DataRow();
            dataIn.setValue("PCode_", PCode);
            dataIn.setValue("Name_", fdName.getString());
            dataIn.setValue("Depute_", false);
            dataIn.setValue("fleet_", true);
            dataIn.setValue("affiliated_type_", fdField.getString());
            // Remark_ is added only when it is non-empty, so a blank remark is left out of the
            // service input.
            if (!"".equals(fdRemark.getString())) {
                dataIn.setValue("Remark_", fdRemark.getString());
            }
            ServiceSign svr1 = FplServices.SvrDept.append.callLocal(this, dataIn);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            // The success message goes into this page's own buffer and is shown once after the
            // redirect back here, so several children can be added in a row.
            buff.setValue("msg", String.format(Lang.as("子车队【%s】增加成功！"), fdName.getString()));
            form.current().setValue(fdName.getField(), "");
            form.current().setValue(fdRemark.getField(), "");
            return new RedirectPage(this, "FrmDept.appendChild");
        }
    }

    public IPage exportProcUP() throws WorkingException {
        // Export page. deptCode must be present in the "FrmDept.exportProcUP" buffer or a
        // WorkingException is thrown; a submitted search hands the date range and flag to an Excel
        // export queue.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,getUserCode(), "FrmDept.exportProcUP")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            if (Utils.isEmpty(deptCode))
                throw new WorkingException(Lang.as("deptCode 不允许为空"));

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu(FrmDept.class.getSimpleName(), Lang.as("车队资料维护"));
            // The second breadcrumb returns to the edit page of the same fleet.
            header.addLeftMenu(String.format("FrmDept.modify?code=%s", deptCode), Lang.as("修改车队资料"));
            header.setPageTitle(Lang.as("导出车队报价"));

            UIFormHorizontal search = jspPage.createSearch(buff);

            DateAreaField dateArea = new DateAreaField(search, Lang.as("导出日期"), "TBDate_From", "TBDate_To");
            dateArea.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults cover the first day of the current month to today, e.g. a visit on the 17th
            // proposes the 1st through the 17th; values read from the search replace them.
            search.current().setValue(dateArea.getStartField(), new FastDate().toMonthBof().getDate());
            search.current().setValue(dateArea.getEndField(), new FastDate());
            new BooleanField(search, Lang.as("过滤重复数据"), "deleteRepeatData");

            new ButtonField(search.getButtons(), Lang.as("导出到Excel"), "submit", "search");

            // A non-null readAll result is treated as a submitted search; only then is the export
            // started and returned in place of the page.
            if (search.readAll() != null) {
                ExportExcelQueue export = new ExportExcelQueue(this,
                        ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail);

                DataRow headIn = export.getDataIn().head();
                headIn.setValue("DeptCode_", deptCode);
                // The service head gets DeptCode_ plus every search value: both dates and
                // deleteRepeatData.
                headIn.copyValues(search.current());

                // The buffer is closed before exportDirect builds the response.
                buff.close();
                return export.exportDirect("FrmDept.exportProcUP", "FrmDept.ExportProcUP");
            }

            // Shows any one-time message and then clears it, the same pattern as the other pages.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands every funcId unchanged to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
