package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorp;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiUserInfo;
import site.obvoro.csp.api.CspServer;

@Description("维护司机基本信息")
@Permission("logistics.data.basics.driver")
@Component
@Scope("prototype")
@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * Lists users authorized for the driver held in the buffer, showing user, updater and creator
     * names instead of codes.
     */
    public IPage driverAuthList() {
        UICustomPage page = new UICustomPage(this);
        // The buffer key belongs to the driver authorization form, so the driver name, identity
        // card and pending message are read from what that form stored for this user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDriverResourceAuth.modify")) {
            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmCorpDriver.modify", Lang.as("司机内容"));
            header.setPageTitle(Lang.as("已授权用户列表"));

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format("当前选择司机：<span style='font-weight: bold'>%s</span>",
                    page.getValue(buff, "name")));
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                // Clearing the message after showing it keeps it from reappearing on the next
                // load.
                buff.setValue("msg", "");
            }
            DataRow dataRow = new DataRow();
            // The search filters on the enum ordinal of the authorized status, so reordering that
            // enum changes which records are listed.
            dataRow.setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal());
            dataRow.setValue("identity_card_", page.getValue(buff, "identityCard"));
            ServiceSign svr = AdminServices.SvrDriverResourceAuth.search.callLocal(this, dataRow);
            // On failure the service message goes onto the page and it is returned without a list.
            if (svr.isFail(page::setMessage))
                return page;
            DataSet dataOut = svr.dataOut();

            // Maps user code to name; a code missing from this list is shown as the raw code
            // through getOrDefault.
            LinkedHashMap<String, String> userMap = CspServer.target(ApiUserInfo.class)
                    .userList(this, new DataSet()).toMap("Code_", "Name_");
            dataOut.forEach(item -> {
                var userCode = item.getString("user_code_");
                var updateUser = item.getString("update_user_");
                var createUser = item.getString("create_user_");
                item.setValue("UserName", userMap.getOrDefault(userCode, userCode));
                item.setValue("UpdateName", userMap.getOrDefault(updateUser, updateUser));
                item.setValue("CreateName", userMap.getOrDefault(createUser, createUser));
            });

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                var style1 = chunk.defaultStyle();
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getString(Lang.as("更新人员"), "UpdateName")
                            .url(() -> {
                                var url = new UrlRecord();
                                url.setSite("UserInfo");
                                // The link reads the dataset's current record when it is built, so
                                // each row links to its own user.
                                url.putParam("code", dataOut.getString("update_user_"));
                                return url.getUrl();
                            }));
                    block.slot1(style1.getString("", "update_date_"));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString(Lang.as("创建人员"), "CreateName")
                            .url(() -> {
                                var url = new UrlRecord();
                                url.setSite("UserInfo");
                                url.putParam("code", dataOut.getString("create_user_"));
                                return url.getUrl();
                            }));
                    block.slot1(style1.getString("", "update_date_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(page.getContent());
                // The template id comes from the class name, e.g. "FrmCorpDriver_execute_grid_pc";
                // renaming the class changes which saved grid layout is loaded.
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(dataOut);
                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString(Lang.as("用户"), "UserName", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("user_code_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getString(Lang.as("更新人员"), "UpdateName", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("update_user_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("更新时间"), "update_date_"));
                grid.addBlock(defaultStyle.getString(Lang.as("创建人员"), "CreateName", 5).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("create_user_"));
                    return url.getUrl();
                }));
                grid.addBlock(defaultStyle.getDatetime(Lang.as("创建时间"), "create_date_"));
                grid.loadConfig(this);
            }
            return page;
        }
    }

    /**
     * Shows per-company counts of attached and non-attached drivers with a total.
     */
    public IPage statisticsDriver() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("统计司机数据"));
        UIForm form = new UIForm(page.getContent());
        ServiceSign svr = FplServices.SvrDriverDetalis.statisticsDriver.callLocal(this);
        if (svr.isFail())
            return page.setMessage(svr.message());

        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(form, dataOut);
        new StringField(grid, Lang.as("公司名称"), "corp_name_", 6);
        new StringField(grid, Lang.as("公司别"), "corp_no_", 6);
        new StringField(grid, Lang.as("挂靠司机"), "attachment_num_", 6);
        new StringField(grid, Lang.as("非挂靠司机"), "own_num_", 6);
        new StringField(grid, Lang.as("合计"), "sum_num_", 6);
        return page;
    }

    /**
     * Group driver check report; the selected tab picks one of three comparisons between the group
     * and its subsidiaries.
     */
    public IPage groupDriverCheck() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        jspPage.getHeader().setPageTitle(Lang.as("集团司机检查报表"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("1. 查询数据不一致的司机信息"));
        section.addLine(Lang.as("2. 查询子公司存在但是集团不存在司机信息"));
        section.addLine(Lang.as("3. 查询集团存在但是子公司不存在司机信息"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.setCaption(Lang.as("数据统计"));
        section1.addUrl()
                .setName(Lang.as("司机数目总览"))
                .setSite("FrmCorpDriver.statisticsDriver");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.setCaption(Lang.as("数据导出"));
        section2.addUrl()
                .setName(Lang.as("报表数据导出"))
                .setSite("FrmCorpDriver.exportReportExcel");

        String tabs = "";
        VuiForm search = new VuiForm(jspPage.getContent());
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.groupDriverCheck")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // An empty buffered tab falls back to "0"; the keys "0", "1" and "2" must match both
            // tabMaps and the switch below, and any other value renders no report.
            tabs = Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs");
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("0", Lang.as("数据不一致"));
            tabMaps.put("1", Lang.as("子公司存在但是集团不存在司机"));
            tabMaps.put("2", Lang.as("集团存在但是子公司不存在司机"));
            var formStyle = search.defaultStyle();
            search.buffer(buff);
            search.strict(false);
            search.dataRow(new DataRow());
            search.action("FrmCorpDriver.groupDriverCheck");
            search.addBlock(new SsrFormStyleExtends().getTabs("tabs")).toMap(tabMaps);
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(formStyle.getString(Lang.as("司机姓名"), "name_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("司机号码"), "phone_num_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("载入笔数"), "maxRecord")).display(2);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The tab is written into the search row after readAll so the query methods always
            // receive one, again defaulting to "0".
            search.dataRow().setValue("tabs", Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs"));
            switch (tabs) {
                case "0":
                    getDifferentFields(jspPage, search.dataRow());
                    break;
                case "1":
                    getGroupAbsences(jspPage, search.dataRow());
                    break;
                case "2":
                    getSubAbsences(jspPage, search.dataRow());
                    break;
            }
            // The sync footer appears only when the user code equals the corp number plus "SS",
            // e.g. corp "123456" and user "123456SS", or for corp "222024".
            if (getCorpNo().concat("SS").equals(getUserCode()) || "222024".equals(getCorpNo())) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
                // Submits the checked "items" boxes of form2 to syncToOrderCorp.
                footer.addButton(Lang.as("仅同步附件到其他帐套"),
                        "javascript:submitForm('form2','','FrmCorpDriver.syncToOrderCorp')");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the checked drivers for attachment sync to other account sets, then returns to the
     * report.
     */
    public IPage syncToOrderCorp() {
        // Uses the report's buffer key so the message set here shows after the redirect.
        String key = "FrmCorpDriver.groupDriverCheck";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            String[] items = getRequest().getParameterValues("items");
            // With nothing checked, no queue entry is made.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要同步的记录！"));
                return new RedirectPage(this, key);
            }

            List<Map<String, String>> list = new ArrayList<>();
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                // Each item has the form "corp`driver", e.g. "A001`D100" gives corp_no_ "A001" and
                // driver_user_code_ "D100"; parts after the second are ignored.
                String[] split = item.split("`");
                // One malformed item rejects the whole request and nothing is queued.
                if (split.length < 2) {
                    buff.setValue("msg", Lang.as("表单传值有误！"));
                    return new RedirectPage(this, key);
                }
                list.add(Map.of("corp_no_", split[0], "driver_user_code_", split[1]));
                // Counts occurrences per driver code only, so the same driver checked under two
                // companies counts as 2.
                map.put(split[1], map.get(split[1]) == null ? 1L : map.get(split[1]) + 1L);
            }

            // each driver may be selected only once
            for (Map.Entry<String, Long> item : map.entrySet()) {
                // A single duplicate rejects the whole batch, naming the first duplicate found in
                // map order.
                if (item.getValue() > 1) {
                    buff.setValue("msg", String.format(Lang.as("不可重复勾选 %s ！"), item.getKey()));
                    return new RedirectPage(this, key);
                }
            }

            QueueDriverSyncOrderCorp queue = Application.getBean(QueueDriverSyncOrderCorp.class);
            // If the queue bean is absent, only the failure message is set and the user is still
            // redirected.
            if (queue == null)
                buff.setValue("msg", Lang.as("发送同步队列失败！"));
            else {
                // The sync runs from the queue rather than within this request, which is why the
                // user is told to refresh after a few seconds.
                queue.appendToLocal(this, new QueueDriverSyncOrderCorpData(list));
                buff.setValue("msg", Lang.as("发送同步队列成功，请3秒后刷新页面！"));
            }
            return new RedirectPage(this, key);
        }
    }
}
