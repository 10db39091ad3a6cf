/*
 * Serves the site-code (场地码) management screens: a searchable list, an edit page for one code and
 * its managers, a manager status toggle, QR and mini-program code pages, and a queue-data kanban.
 * `execute` searches through `ApiManageCodeSearch`, and each listed row links to `modify?code=…`.
 * `modify` loads one code with `ApiManageCodeDownload`, saves through `ApiManageCodeModify`, and
 * redirects back to itself. `modifyManager` stores its result message in the same user
 * `MemoryBuffer` entry and redirects to `modify`, which shows that message once and then clears
 * it. `getQrCode` and `getWeChatCode` take a `code` and an optional `selectAll=true`, which
 * switches them from one site to the whole enterprise.
 */
package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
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
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.services.options.corp.CustomCorpNoShowName;
import site.obvoro.common.lineup.entity.ManageCodeEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.UIVersionReact;
import site.obvoro.common.my.forms.ui.config.AuiConfig;
import site.obvoro.common.my.forms.ui.config.VenderJSConfig;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.qrcode.UIQrCode;
import site.obvoro.common.my.forms.ui.qrcode.UISavePicture;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.my.services.MyOss;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.space.ApiManageCodeAppBuildQrCode;
import site.obvoro.dpl.api.space.ApiManageCodeBuildQrCode;
import site.obvoro.dpl.api.space.ApiManageCodeDownload;
import site.obvoro.dpl.api.space.ApiManageCodeModify;
import site.obvoro.dpl.api.space.ApiManageCodeSearch;
import site.obvoro.dpl.api.space.ApiManagePersonsModify;
import site.obvoro.dpl.api.space.ApiManagePersonsSearch;

/**
 * Registered as the "it" module form under daily operations and limited to the "users" permission;
 * the prototype scope gives each lookup its own instance, so request state is not shared.
 */
@Webform(module = "it", name = "场地码管理", group = MenuGroupEnum.日常操作)
@Component
@Permission("users")
@Scope("prototype")
public class FrmLineUpBase extends CustomForm {

    /**
     * Used only to turn the current corp number into a short display name for the enterprise-wide
     * QR titles and picture names.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the React component key that `dataReport` mounts for the site kanban.
     */
    @Autowired
    private AuiConfig auiConfig;

    /**
     * Builds the search form and runs the search with the filter row. The result is shown as cards
     * on phones or a grid elsewhere, and footer buttons for the enterprise-wide codes are added
     * when an activated code exists.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("场地码管理");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看及修改场地码资料");

        DataRow headIn = new DataRow();
        VuiForm search = new VuiForm(page.getContent());
        search.action("FrmLineUpBase");
        search.dataRow(headIn);
        search.strict(false);

        // On phones the extra filter blocks start hidden and the plain template is used. Other
        // clients get "selectable display" and the template id suffixed "_pc", e.g.
        // "FrmLineUpBase_execute_search_pc".
        int display = ViewDisplay.默认隐藏.ordinal();
        search.templateId(this.getClass().getSimpleName() + "_execute_search");
        if (!this.isPhone()) {
            display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
        }

        // The status filter is seeded with the activated ordinal before the request is read, so a
        // first visit lists only activated codes.
        headIn.setValue("status_", ManageCodeEntity.StatusEnum.已激活.ordinal());

        SsrFormStyleDefault style = search.defaultStyle();
        search.addBlock(style.getSearchTextButton().field("SearchText_"));
        // `corp_no_` has no visible block; it is put in the filter row directly so the search
        // service always receives the current corp.
        headIn.setValue("corp_no_", getCorpNo());
        search.addBlock(style.getString("使用单位", "use_unit_")).display(display);

        // Keys are ordinal strings mapped to enum names, e.g. "1" to the second status.
        // `LinkedHashMap` keeps the dropdown in enum declaration order.
        LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
        for (Enum<ManageCodeEntity.StatusEnum> item : ManageCodeEntity.StatusEnum.values())
            statusMap.put(item.ordinal() + "", item.name());
        search.addBlock(style.getString("状态", "status_").toMap(statusMap)).display(display);

        search.loadConfig(this);
        // Copies submitted request values into `headIn`. Fields the user left untouched keep the
        // defaults set above.
        search.readAll(this.getRequest(), "submit");

        // 执行服务
        DataSet dataOut = DplServer.target(ApiManageCodeSearch.class)
                .execute(this, headIn.toDataSet());
        // On a failed search the page shows only the service message and no list.
        if (dataOut.isFail()) {
            return page.setMessage(dataOut.message());
        }
        // Newest codes first, ordered by `create_time_` descending.
        dataOut.setSort("create_time_ desc");

        UIForm form3 = new UIForm(page.getContent());

        if (this.getClient().isPhone()) {
            VuiChunk chunk = new VuiChunk(form3);
            chunk.dataSet(dataOut).strict(false);
            SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
            SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(blockStyle.getIt());
            block1.slot1(blockStyle.getRowString("使用单位", "use_unit_"));
            // The lambda reads `dataOut` when the block renders, so each card links to the `code_`
            // of the row the chunk is positioned on at that moment.
            block1.slot2(blockStyle.getOpera(() -> {
                UrlRecord url = new UrlRecord();
                url.setSite("FrmLineUpBase.modify");
                url.putParam("code", dataOut.getString("code_"));
                return url.getUrl();
            }));

            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            block2.slot0(blockStyle.getRowString("管理员人数", "manage_num_"));
            // Maps the status ordinal to a coloured label: grey for not activated, green for
            // activated, red for stopped. Any other value yields an empty string, so the cell is
            // blank.
            block2.slot1(chunkStyle.getCustomRowString("使用状态", "status_", () -> {
                int status = dataOut.getInt("status_");
                String statusStr = "";
                if (status == ManageCodeEntity.StatusEnum.未激活.ordinal()) {
                    statusStr = String.format("<span style='color:grey;'>%s</span>", "未激活");
                } else if (status == ManageCodeEntity.StatusEnum.已激活.ordinal()) {
                    statusStr = String.format("<span style='color:green;'>%s</span>", "已激活");
                } else if (status == ManageCodeEntity.StatusEnum.已停用.ordinal()) {
                    statusStr = String.format("<span style='color:red;'>%s</span>", "已停用");
                }
                return statusStr;
            }));

            VuiBlock1101 blockAddress = new VuiBlock1101(chunk);
            blockAddress.slot0(blockStyle.getRowString("详细地址", "address_"));

            VuiBlock1101 blockRemark = new VuiBlock1101(chunk);
            blockRemark.slot0(blockStyle.getRowString("备注", "remark_"));

        } else {

            // Desktop layout uses a grid bound to the same result set with the same columns as the
            // phone cards.
            DataGrid grid = page.createGrid(form3, dataOut);
            new ItField(grid);
            new StringField(grid, "使用单位", "use_unit_", 10);
            new StringField(grid, "管理员人数", "manage_num_", 7).setAlign("right");
            // Prints the same coloured status labels as the phone branch. A status outside the
            // three enum values prints nothing.
            new StringField(grid, "使用状态", "status_", 7).createText((ds, html) -> {
                if (ds.getInt("status_") == ManageCodeEntity.StatusEnum.未激活.ordinal()) {
                    html.println(String.format("<span style='color:grey;'>%s</span>", "未激活"));
                } else if (ds.getInt("status_") == ManageCodeEntity.StatusEnum.已激活.ordinal()) {
                    html.println(String.format("<span style='color:green;'>%s</span>", "已激活"));
                } else if (ds.getInt("status_") == ManageCodeEntity.StatusEnum.已停用.ordinal()) {
                    html.println(String.format("<span style='color:red;'>%s</span>", "已停用"));
                }
            }).setAlign("center");
            new StringField(grid, "详细地址", "address_", 20);
            new StringField(grid, "备注", "remark_", 10);
            OperaField opera1 = new OperaField(grid, "操作", 4);
            opera1.setValue("内容");
            // Each row's operation link opens the edit page with that row's `code_` as the `code`
            // parameter.
            opera1.createUrl((ds, url) -> {
                url.setSite("FrmLineUpBase.modify");
                url.putParam("code", ds.getString("code_"));
            });
        }

        UIFooter footer = page.getFooter();
        footer.setButtonStyle();
        // Buttons appear only when the list is non-empty and `locate` finds an activated row.
        // `locate` leaves the cursor on the first such row, and its `code_` is used for both
        // buttons. `selectAll=true` puts the target pages into enterprise-wide mode.
        if (!dataOut.eof() && dataOut.locate("status_", ManageCodeEntity.StatusEnum.已激活.ordinal())) {
            // 企业排队小程序码
            footer.addButton("企业排队小程序码", String.format("FrmLineUpBase.getWeChatCode?code=%s&selectAll=true",
                    dataOut.getString("code_")));
            // 企业排队二维码
            UrlRecord urlRecord = new UrlRecord();
            // The second button's URL is assembled with `UrlRecord`, which also carries a display
            // name, while the first is formatted by hand with the same two parameters.
            urlRecord.setSite("FrmLineUpBase.getQrCode")
                    .setName("展示企业排队二维码")
                    .putParam("code", dataOut.getString("code_"))
                    .putParam("selectAll", "true");
            footer.addButton("企业排队二维码", urlRecord.getUrl());
        }

        return page;
    }

    /**
     * Edit page for one site code. The buffer keyed by user and "FrmLineUpBase.modify" is shared
     * with `modifyManager` to carry a one-shot message across redirects, and try-with-resources
     * closes it on every return path.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("内容");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLineUpBase.modify")) {
            // The code is resolved through `page.getValue` with the buffer. Without a code the
            // page stops with an error before any service call.
            String code = page.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return page.setMessage("入参场地码编号不得为空");
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("操作说明");
            section.addLine("查看及修改场地码资料");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Adds a header back link to the list page.
            page.getHeader().addLeftMenu("FrmLineUpBase", "场地码管理");

            // 获取资料详情
            ApiManageCodeDownload download = DplServer.target(ApiManageCodeDownload.class);
            // Loads the full record by `manage_code_`; its current row becomes the form's record
            // below, so the fields show stored values.
            DataSet downloadSet = download.execute(this, DataRow.of("manage_code_", code).toDataSet());
            if (downloadSet.isFail()) {
                return page.setMessage(downloadSet.message());
            }
            // Every field defined below, including the site configuration fields, reads from and
            // writes into this row.
            DataRow current = downloadSet.current();

            // 单场地绑定小程序码
            section2.addUrl().setSite("FrmLineUpBase.getWeChatCode")
                    .setName("展示单场地绑定小程序码")
                    .putParam("code", code);
            // 单场地绑定二维码
            section2.addUrl().setSite("FrmLineUpBase.getQrCode")
                    .setName("展示单场地绑定二维码")
                    .putParam("code", code);
            // 场地排队数据
            section2.addUrl().setSite("FrmLineUpBase.dataReport")
                    .setName("场地排队数据汇总")
                    .putParam("code", code);

            // Longitude, latitude and address are read-only here; use unit, status, remark and the
            // configuration fields are editable.
            UIFormVertical form = page.createForm();
            form.setCssClass("modify");
            form.setRecord(current);
            form.addGroup("基本资料");
            new StringField(form, "使用单位", "use_unit_");
            // The status options come straight from the enum values, matching the ordinals stored
            // in `status_`.
            new OptionField(form, "场地码状态", "status_").copyValues(ManageCodeEntity.StatusEnum.values());
            new StringField(form, "经度", "lon_").setReadonly(true);
            new StringField(form, "纬度", "lat_").setReadonly(true);
            new StringField(form, "详细地址", "address_").setReadonly(true);
            // `tradeMap` and `enableMap` hold the same "true"/"false" to open/closed entries. The
            // first feeds the business-status option, the second the two verification options.
            Map<String, String> tradeMap;
            tradeMap = new HashMap<>();
            tradeMap.put("true", "开启");
            tradeMap.put("false", "关闭");
            new StringField(form, "备注", "remark_");

            form.addGroup("场地配置");
            Map<String, String> enableMap = new HashMap<>();
            enableMap.put("true", "开启");
            enableMap.put("false", "关闭");
            // 营业状态
            new OptionField(form, "营业状态", "enableTrade").copyValues(tradeMap);
            // 司机证件校验
            new OptionField(form, "司机证件校验", "enableDriverVerification").copyValues(enableMap);
            // 车辆证件校验
            new OptionField(form, "车辆证件校验", "enableVehicleVerification").copyValues(enableMap);
            // 最大管理人数
            new DoubleField(form, "最大管理人数", "managerMaxNum");
            // 工作区车辆数
            new DoubleField(form, "工作区车辆数", "workspaceNum");
            // 工作区半径
            new DoubleField(form, "工作区半径/m", "workspaceRadius");
            // 排队区车辆数
            new DoubleField(form, "排队区车辆数", "lineUpNum");
            // 排队区半径
            new DoubleField(form, "排队区半径/m", "lineUpRadius");
            // 绿码等待时间
            new DoubleField(form, "绿码等待时间/min", "waitingTime");
            // 最长完成时间
            new DoubleField(form, "最长完成时间/min", "maxCompletionTime");
            // 最短完成时间
            new DoubleField(form, "最短完成时间/min", "minCompletionTime");
            // 重新取号时间
            new DoubleField(form, "重新取号时间/min", "retryInterval");
            // 场地公告标题
            new StringField(form, "场地公告标题", "noticeTitle");
            // 场地公告讯息
            new StringField(form, "场地公告讯息", "noticeMessage");
            // 统计开始时间
            new StringField(form, "统计开始时间", "dailyStartTime");
            // 场地营业时间
            new StringField(form, "场地营业时间", "businessHours");

            // `readAll` returns a non-empty value only when the form was submitted. In that case
            // the whole current row is sent to the modify service and the outcome is stored in the
            // buffer as "msg".
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                // 保存修改
                ApiManageCodeModify modify = DplServer.target(ApiManageCodeModify.class);
                DataSet dataOut = modify.execute(this, form.current().toDataSet());
                if (dataOut.isFail()) {
                    buff.setValue("msg", String.format("保存失败：%s", dataOut.message()));
                } else {
                    buff.setValue("msg", "保存成功");
                }
                // Redirecting back to the plain URL turns the post into a fresh GET, so a browser
                // refresh does not save again. The stored message is shown on that next load.
                return new RedirectPage(this, String.format("FrmLineUpBase.modify?code=%s", code));
            } else {
                // 列出管理人员信息
                ApiManagePersonsSearch persons = DplServer.target(ApiManagePersonsSearch.class);
                // The manager search is keyed by `code_`, unlike the download call, which uses
                // `manage_code_`.
                DataSet dataOut = persons.execute(this, DataRow.of("code_", code).toDataSet());
                if (dataOut.isFail()) {
                    return page.setMessage(String.format("查询管理员失败 %s", dataOut.message()));
                }

                // Lists the managers bound to this code under the edit form.
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField itField = new ItField(grid);
                // 管理员姓名
                AbstractField col1 = new StringField(grid, "管理员姓名", "manage_name_", 4);
                // 管理员手机
                AbstractField col2 = new StringField(grid, "管理员手机", "manage_phone_", 6);
                // 绑定时间
                AbstractField col3 = new StringField(grid, "绑定时间", "create_time_", 4).setAlign("center");
                // 启用状态
                AbstractField col4 = new StringField(grid, "启用状态", "status_", 4)
                        .createText((ds, html) -> {
                            // `status_` is read as a boolean: true shows a green "enabled" label,
                            // false a red "disabled" one.
                            html.println(ds.getBoolean("status_") ? String.format("<span style='color:green;'>%s</span>", "已启用")
                                    : String.format("<span style='color:red;'>%s</span>", "已禁用"));
                        }).setAlign("center");
                // 操作
                OperaField opera = new OperaField(grid, "操作", 3);
                // The link text names the opposite action, e.g. an enabled manager shows "禁用"
                // (disable).
                opera.createText((ds, html) -> html.println(ds.getBoolean("status_") ? "禁用" : "启用"));
                // The link passes the negated status, so clicking flips it. For example, a row
                // with `status_` true sends `status=false` to `modifyManager`. Phone and corp
                // number identify the manager.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmLineUpBase.modifyManager");
                    url.putParam("code", code)
                            .putParam("managePhone", ds.getString("manage_phone_"))
                            .putParam("status", String.valueOf(!ds.getBoolean("status_")))
                            .putParam("corpNo", ds.getString("corp_no_"));
                });

                // On phones each column is put on its own table-style line, stacking the fields of
                // every manager vertically.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(itField).setTable(true);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(opera).setTable(true);
                }

                // Shows the message left by a save or by `modifyManager`, then blanks it so it
                // appears only once.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // The footer save button submits this form through client script by its id.
                // "modify" is the second argument.
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s', 'modify')", form.getId()));
            }
        }

        return page;
    }

    /**
     * Toggles one manager's status from the link parameters, records the outcome in the buffer
     * entry read by `modify`, and always redirects back to `modify` for the same code.
     */
    public IPage modifyManager() {
        String code = this.getRequest().getParameter("code");
        String managePhone = this.getRequest().getParameter("managePhone");
        String status = this.getRequest().getParameter("status");
        String corpNo = this.getRequest().getParameter("corpNo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmLineUpBase.modify")) {
            // Only code and phone are required. `status` and `corpNo` are passed on as received.
            if (Utils.isEmpty(code) || Utils.isEmpty(managePhone)) {
                buff.setValue("msg", "入参错误");
                return new RedirectPage(this, String.format("FrmLineUpBase.modify?code=%s", code));
            }
            ApiManagePersonsModify modify = DplServer.target(ApiManagePersonsModify.class);
            // `status_` is sent as the string taken from the request, "true" or "false" when the
            // link came from `modify`.
            DataSet modifySvr = modify.execute(this, DataRow.of("code_", code, "manage_phone_", managePhone, "status_", status, "corp_no_", corpNo).toDataSet());
            if (modifySvr.isFail()) {
                buff.setValue("msg", String.format("修改失败 %s", modifySvr.message()));
                return new RedirectPage(this, String.format("FrmLineUpBase.modify?code=%s", code));
            } else {
                buff.setValue("msg", "修改成功");
                return new RedirectPage(this, String.format("FrmLineUpBase.modify?code=%s", code));
            }
        }
    }

    /**
     * Renders a scannable QR image from a URL built by the service. `selectAll` chooses between
     * the whole enterprise and a single site.
     */
    public IPage getQrCode() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmCarQrCode.css");
        UIHeader header = page.getHeader();
        String code = this.getRequest().getParameter("code");
        String selectAll = this.getRequest().getParameter("selectAll");
        boolean isSelectAll = false;
        // Only the exact string "true" enables enterprise mode; "TRUE" or "1" leave it off.
        if (!Utils.isEmpty(selectAll) && "true".equals(selectAll)) {
            isSelectAll = true;
        }
        header.setPageTitle(isSelectAll ? "企业排队二维码" : "场地二维码");
        if (Utils.isEmpty(code)) {
            return page.setMessage("场地码编号不允许为空");
        }
        if (!isSelectAll) {
            // Single-site mode gets a back link to that code's edit page; enterprise mode came
            // from the list and has none.
            header.addLeftMenu("FrmLineUpBase.modify?code=" + code, "内容");
        }

        UISheetHelp section = new UISheetHelp(page.getToolBar());
        section.setCaption("操作说明");
        section.addLine("扫码关注单个场地");
        // The build request always carries the owner role. The code is always present here because
        // empty codes returned earlier, and `select_all_` is added only in enterprise mode.
        DataRow buildIn = DataRow.of("space_role_", "owner");
        if (!Utils.isEmpty(code)) {
            buildIn.setValue("manage_code_", code);
        }
        if (!Utils.isEmpty(selectAll) && "true".equals(selectAll)) {
            buildIn.setValue("select_all_", true);
        }
        ApiManageCodeAppBuildQrCode svr = DplServer.target(ApiManageCodeAppBuildQrCode.class);
        DataSet dataOut = svr.execute(this, buildIn.toDataSet());
        if (dataOut.isFail()) {
            return page.setMessage(dataOut.message());
        }
        // The service's first row holds the "url" that is encoded into the QR image below.
        DataRow record = dataOut.current();

        UIDiv qrCodeBox = new UIDiv(page.getContent()).setCssClass("qrCodeBox");
        // 二维码的box
        UIDiv qrBox = new UIDiv(qrCodeBox).setCssClass("qrBox");
        // The default title uses the corp short name. Single-site mode replaces it with the site's
        // use unit, fetched with a second download call.
        String title = ourInfoList.getShortName(getCorpNo()) + "企业排队二维码";
        if (!isSelectAll) {
            // 获取场地的信息
            ApiManageCodeDownload download = DplServer.target(ApiManageCodeDownload.class);
            DataSet downloadSet = download.execute(this, DataRow.of("manage_code_", code).toDataSet());
            if (downloadSet.isFail()) {
                return page.setMessage(downloadSet.message());
            }
            title = downloadSet.getString("use_unit_") + "场地二维码";
        }
        new UISpan(qrBox).setText(title);
        // The QR image is generated from the returned URL text by the `UIQrCode` component.
        String url = record.getString("url");
        UIQrCode qrCode = new UIQrCode(qrBox);
        qrCode.setCode(url);

        // The save button captures the ".qrBox" element as a picture named after the title.
        UISavePicture saveButton = new UISavePicture(qrCodeBox);
        saveButton.setSelector(".qrBox");
        saveButton.setPictureName(title);
        return page;
    }

    /**
     * Shows a mini-program code image returned by the service as base64 PNG. `type_` is 2 for
     * enterprise mode and 1 for a single site.
     */
    public IPage getWeChatCode() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmCarQrCode.css");
        UIHeader header = page.getHeader();
        String code = this.getRequest().getParameter("code");
        String selectAll = this.getRequest().getParameter("selectAll");
        boolean isSelectAll = false;
        if (!Utils.isEmpty(selectAll) && "true".equals(selectAll)) {
            isSelectAll = true;
        }
        // Title and help line depend on mode; an empty code stops the page after the title is set.
        header.setPageTitle(isSelectAll ? "企业排队码" : "场地小程序码");
        if (Utils.isEmpty(code)) {
            return page.setMessage("场地码编号不允许为空");
        }
        if (!isSelectAll) {
            header.addLeftMenu("FrmLineUpBase.modify?code=" + code, "内容");
        }

        UISheetHelp section = new UISheetHelp(page.getToolBar());
        section.setCaption("操作说明");
        section.addLine(!isSelectAll ? "扫码关注单个场地" : "扫码关注多个场地");

        ApiManageCodeBuildQrCode call = DplServer.target(ApiManageCodeBuildQrCode.class);
        DataSet dataOut;
        if (isSelectAll) {
            dataOut = call.execute(this,
                    DataRow.of("manage_code_", code, "type_", 2).toDataSet());
        } else {
            dataOut = call.execute(this,
                    DataRow.of("manage_code_", code, "type_", 1).toDataSet());
        }
        if (dataOut.isFail()) {
            return page.setMessage(dataOut.message());
        }

        UIDiv freightShipBox = new UIDiv(page.getContent()).setCssClass("freightShipBox");
        UIDiv qrCodeBox = new UIDiv(freightShipBox).setCssClass("qrCodeBox");
        UIDiv qrBox = new UIDiv(qrCodeBox).setCssClass("qrBox");

        // `qr_code_` holds the image data and `name_` the caption shown above it.
        String qrcode = dataOut.getString("qr_code_");
        new UISpan(qrBox).setText(dataOut.getString("name_"));
        // 使用Base64图像
        UIComponent uiComponent = new UIComponent(qrBox);
        uiComponent.setRootLabel("img");
        // Carriage returns and line feeds are removed because base64 text may arrive line-wrapped,
        // and the data URI needs one continuous string, e.g. "iVBOR…\r\nAAAA" becomes
        // "iVBOR…AAAA".
        uiComponent.setCssProperty("src", String.format("data:image/png;base64,%s", qrcode.replaceAll("\n", "").replaceAll("\r", "")));

        UISavePicture saveButton = new UISavePicture(qrCodeBox);
        // The saved picture is named after the corp short name in enterprise mode, or after the
        // site's use unit from the same service result otherwise.
        if (isSelectAll) {
            saveButton.setPictureName(ourInfoList.getShortName(getCorpNo()) + "企业排队码");
        } else {
            saveButton.setPictureName(dataOut.getString("use_unit_") + "小程序码");
        }

        saveButton.setSelector(".qrBox");
        return page;
    }

    /**
     * Mounts the site queue kanban React component, loading ECharts and the kanban stylesheet
     * first. The component receives the page title, a short device id, corp name, logo URL and the
     * site code.
     */
    public IPage dataReport() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile(VenderJSConfig.getEchartsOnline());
        page.addCssFile("css/Kanban/Kanban.css");
        UIHeader header = page.getHeader();
        header.setPageTitle("场地排队数据汇总");

        String code = getRequest().getParameter("code");
        if (Utils.isEmpty(code)) {
            return page.setMessage("场地代码不能为空！");
        }
        header.addLeftMenu("FrmLineUpBase.modify?code=" + code, "内容");

        // 获取企业简称
        String corpName = CustomCorpNoShowName.getShortName(this);
        // 获取看板LOGO地址
        String kanbanLogoUrl = "";
        MyOss myOss = new MyOss(this);
        // Looks up the corp's files tagged "KanbanLogoImg". The first entry's `url_` becomes the
        // logo, and with none the logo URL stays empty.
        DataSet setCorpFile = myOss.getFileLinkList(null, getCorpNo(), null, "KanbanLogoImg", true);
        if (!setCorpFile.eof()) {
            kanbanLogoUrl = setCorpFile.getString("url_");
        }
        // 获取设备ID
        String deviceId = getClient().getId();
        // Long client ids are cut to their last six characters in upper case, e.g. "ab12cd34ef56"
        // becomes "CD34EF56"'s tail "34EF56". Ids of six characters or fewer pass through
        // unchanged.
        if (!Utils.isEmpty(deviceId) && deviceId.length() > 6) {
            deviceId = deviceId.substring(deviceId.length() - 6).toUpperCase();
        }
        // Renders the kanban into the "fullContent" container. `manage_code_` tells the component
        // which site's data to show.
        new UIVersionReact(page.getContent(), "fullContent")
                .addReact(auiConfig.FrmLineUpSpaceKanban, DataRow.of(
                        "title", this.getName(),
                        "deviceId", deviceId,
                        "corpName", corpName,
                        "logoUrl", kanbanLogoUrl,
                        "manage_code_", code
                ));
        return page;
    }

    /**
     * Method dispatch by function id is left entirely to the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
