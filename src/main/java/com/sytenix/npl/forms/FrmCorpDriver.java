/*
 * Serves the driver records pages: a filtered driver list, a driver detail page, document upload
 * pages, payee pages, captain and car binding pages, driver type change records, a group
 * consistency report with Excel export, a missing-document list and an Excel import. Each public
 * method renders one page from request parameters or from a per-user MemoryBuffer named after that
 * page, then calls local services and builds UI components. A page passes a one-shot message by
 * writing "msg" into the target page's buffer before redirecting; the target shows it and then
 * clears it. The group report methods store column titles and rows in the groupDriverCheck buffer,
 * which exportReportExcel reads, so an export only has data after a report has been rendered.
 */
package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainDriverBindHistoryEntity;
import com.sytenix.npl.entity.CaptainDriverBindingEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.DriverStatusTypeEnum;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.ImportLogEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PAccessorysEntity.ObjType;
import com.sytenix.npl.entity.PAccessorysEntity.Type;
import com.sytenix.npl.forms.ui.DriverStatusField;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import com.sytenix.npl.forms.ui.UIInfoTopic;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorp;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.excel.ImportExcelPage;
import site.obvoro.common.admin.other.excel.ImportResult;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.other.passport.RolePassport;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.utils.BuildTBNo;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.UIInfoTableCard;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetExportUrl;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetLine;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.AdminServices;
import site.obvoro.common.sign.ApiServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiUserInfo;
import site.obvoro.csp.api.ApiUserInfoManage;
import site.obvoro.csp.api.CspServer;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.camera.ApiWatermarkCamera;
import site.obvoro.dpl.api.driver.ApiDriverDetalis;

/**
 * Web form for the driver pages. It is registered as a Spring bean with prototype scope, so each
 * lookup builds a fresh instance; the two autowired fields are its only instance state.
 * Implementing IimportExcel makes importExcel, importBefore, importExecute and importAfter the
 * hooks of the shared Excel import flow.
 */
@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    // 设置插件接口
    /**
     * Hooks that let plugins add grid fields, link areas and cards to the driver list and driver
     * edit pages.
     * <p>
     * Extension points for this form. modify calls modify_section with the toolbar section and
     * modify_tableCard with the card container, passing the current driver row each time.
     */
    public interface Plugin_CorpDriver_execute extends Plugin {
        // 司机查询列表字段
        void execute_field(CustomForm form, VuiChunk chunk, SsrChunkStyleCommon chunkStyle, DataGrid grid,
                           DataSet dataSet);

        // 司机资料维护页面的卡片
        void modify_tableCard(IHandle handle, DataRow dataRow, UIDiv div);

        // 司机资料维护页面的链接区
        void modify_section(IHandle handle, UISheetUrl uiSheetUrl, DataRow headIn);

        // 司机查询页面的链接区
        void execute_section(IHandle handle, UISheetUrl uiSheetUrl);
    }

    /**
     * Per-corp account list. isPermit decides whether the import link and the add button appear on
     * the list page, and get supplies the current account's short name shown on the driver type
     * page.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies image paths: placeholders for document cards that have no file yet, upload
     * backgrounds, the warning and error icons of the list grid, and the fallback used when a
     * preview image fails to load.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the driver list page. The toolbar gets help, links and a driver count; the content
     * gets a tabbed search form backed by this page's buffer, then the search result as cards on
     * phones or as a grid on PCs. The cell callbacks run during output and read whichever record
     * of dataOut is current, so they must not move its cursor.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        // Help
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("1. 查询企业相关的司机信息"));
        help.addLine("2. 查询司机名字/身份证/手机号时必填第一个字符");
        help.addLine(Lang.as("3. 点开详情可对司机信息进行操作"));
        help.addLine(Lang.as("4. 查询条件可根据司机姓名、手机号、身份证号进行查询"));

        // Child corps of a group get no import link. The add button further down applies the same
        // rule with a second CompanyGroupInfo.
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean childCorp = companyGroupInfo.isChildCorp();
        // localMenu
        UISheetUrl urls = new UISheetUrl(toolbar);
        // 子公司不能进行导入操作
        if (ourInfoList.isPermit(getCorpNo()) && !childCorp) {
            urls.addUrl().setName(Lang.as("司机资料导入")).setSite("FrmCorpDriver.importExcel");
        }

        // 增加插件
        Optional<Plugin_CorpDriver_execute> plugins = PluginFactory.getPlugin(this,
                Plugin_CorpDriver_execute.class);
        // Plugin links are added between the import link and the two fixed links that follow, so
        // they appear in that position in the toolbar.
        if (plugins.isPresent()) {
            Plugin_CorpDriver_execute plugin = plugins.get();
            plugin.execute_section(this, urls);
        }
        // Links to the next-month expiry page and to missAttachmentDriver, which lists drivers
        // lacking documents.
        urls.addUrl().setName(Lang.as("下月证件到期司机")).setSite("FrmExpiredLicenses");
        urls.addUrl().setName(Lang.as("证件缺失司机")).setSite("FrmCorpDriver.missAttachmentDriver");

        // buff is this page's per-user store: it holds the search fields, the selected tab, the
        // back link that modify() reads, and the one-shot "msg". Both buffers are closed when the
        // block ends, so every early return inside still releases them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver"})) {
            try (MemoryBuffer ariverBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmExpiredLicenses"})) {
                // Writes "1" as the "tab" value in the buffer kept for the FrmExpiredLicenses page
                // each time this list renders, replacing whatever tab value was stored there
                // before.
                ariverBuff.setValue("tab", "1");
                // 数据统计
                ServiceSign driverTotalSet = FplServices.SvrDriverDetalis.driverDataStat.callLocal(this);
                // A failed count call does not stop the page: driverTotal stays 0 and the toolbar
                // shows 0. On success the value comes from driver_total_ in the head of the
                // service result.
                double driverTotal = 0;
                if (driverTotalSet.isOk()) {
                    DataRow dataRow = driverTotalSet.dataOut().head();
                    driverTotal = dataRow.getDouble("driver_total_");
                }
                UISheetLine line = new UISheetLine(toolbar);
                line.setCaption(Lang.as("数据统计"));
                new StrongItem(line).setName("司机数量(未停用)").setValue(driverTotal);

                // 查询
                VuiForm form = new VuiForm(page.getContent());
                // The search form is bound to buff, so its fields are kept in the same per-user
                // store as the tab and the message, and they come back on the next visit.
                SsrFormStyleDefault fromStyle = form.defaultStyle();
                // 使用 buff访问
                form.buffer(buff);
                form.strict(false);
                form.action("FrmCorpDriver");

                DataRow headIn = new DataRow();
                // tabs is looked up through page.getValue with buff; the switch below turns its
                // key into one filter column in headIn.
                String tabs = page.getValue(buff, "tabs");
                headIn.setValue("tabs", tabs);
                // LinkedHashMap keeps the tabs in insertion order: all, the three driver types,
                // then unverified and disabled. The empty key stands for all and adds no filter.
                Map<String, String> tabMaps = new LinkedHashMap<>();
                tabMaps.put("", Lang.as("全部"));

                // Net version builds have no driver type tabs, so only all, unverified and
                // disabled remain.
                if (!ObvoroCommon.isNetVersion()) {
                    tabMaps.put("0", Lang.as("员工"));
                    tabMaps.put("1", Lang.as("挂靠"));
                    tabMaps.put("2", Lang.as("托管"));
                }

                tabMaps.put("3", Lang.as("未认证"));
                tabMaps.put("4", Lang.as("已停用"));
                // Keys 0 to 2 filter on type_ with the DriverTypeEnum ordinal, keys 3 and 4 on
                // status_ with the DriverStatus ordinal; any other key, including the empty one,
                // leaves both unset. For example tab "3" puts DriverStatus.未认证.ordinal() into
                // status_, and tab "1" puts DriverTypeEnum.挂靠.ordinal() into type_.
                switch (tabs) {
                    case "0":
                        headIn.setValue("type_", DriverTypeEnum.员工.ordinal());
                        break;
                    case "1":
                        headIn.setValue("type_", DriverTypeEnum.挂靠.ordinal());
                        break;
                    case "2":
                        headIn.setValue("type_", DriverTypeEnum.托管.ordinal());
                        break;
                    case "3":
                        headIn.setValue("status_", DriverStatus.未认证.ordinal());
                        break;
                    case "4":
                        headIn.setValue("status_", DriverStatus.已停用.ordinal());
                        break;
                }

                SsrFormStyleExtends extendStyle = new SsrFormStyleExtends();
                // The tab block is given search_text_ and maxRecord as its text and count field
                // names, so all three travel in the same search row.
                form.addBlock(extendStyle.getSearchTabs("tabs", "search_text_", "maxRecord")).toMap(tabMaps);

                // 最大显示500条
                headIn.setValue("maxRecord", 500);

                // headIn already carries the tab filter and the 500 cap when the form takes it as
                // its row. The PC grid further down uses the same page size of 500.
                form.dataRow(headIn);
                // display picks how the name and phone fields show: hidden by default on phones,
                // selectable on PCs. Each device also gets its own templateId, so the two search
                // layouts keep separate configurations.
                int display = 0;
                if (isPhone()) {
                    display = ViewDisplay.默认隐藏.ordinal();
                    form.templateId(this.getClass().getSimpleName() + "_execute_search");
                } else {
                    display = ViewDisplay.选择显示.ordinal();
                    form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // 查询条件：司机姓名和司机号码
                form.addBlock(fromStyle.getString(Lang.as("司机姓名"), "name_")).display(display);
                form.addBlock(fromStyle.getString(Lang.as("司机号码"), "phone_num_")).display(display);

                // 获取角色，若不是车队长 则隐藏 绑定状态
                RolePassport.RoleEnum role = RolePassport.getRole(this);
                // 加载查询框配置
                form.loadConfig(this);
                // After readAll, form.dataRow() holds the tab filter, the name and phone fields
                // and maxRecord; that row is sent as the search head below.
                form.readAll(getRequest(), "submit");

                // 查询司机数据
                ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverNoAuthInfoNew.callLocal(this,
                        form.dataRow());
                // On failure only the service message is shown: no grid, export link or add button
                // is built.
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                }
                DataSet dataOut = svr.dataOut();
                // driverCount records how many rows came back, for example 500 when the cap was
                // reached.
                dataOut.head().setValue("driverCount", dataOut.size());

                // 页面工具栏
                UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
                // The export link carries the search service id and its export key; export() then
                // logs the action and hands FrmCorpDriver.export to ExportExcelQueue.
                exportUrl.addUrl().setName(Lang.as("导出司机资料")).setSite("FrmCorpDriver.export")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // isFromDriverHome, read from the result head, switches both layouts to a reduced
                // set: the fleet, car, submit time and remark cells are left out and a red 平台
                // source cell is added.
                boolean isFromDriverHome = dataOut.head().getBoolean("isFromDriverHome");

                // 有权限且非子公司才能新增
                if (ourInfoList.isPermit(getCorpNo()) && !new CompanyGroupInfo(this).isChildCorp()) {
                    // Opens append(), the new-driver page.
                    page.getFooter().addButton(Lang.as("增加"), "FrmCorpDriver.append");
                }

                if (getClient().isPhone()) { // 如果是手机端,使用VuiBlock, 单表的卡片视图
                    // Phones pass 'main' to initScrollBarHistory; the PC branch passes 'content'
                    // instead.
                    page.addScriptCode(
                            html -> html.println("initScrollBarHistory('main');"));

                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOut); // 使用小行块必须先指定数据
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    // Top row of each card: row number, the driver name with its expiry label, and
                    // the opera link at the right.
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    // 序号
                    block1.slot0(blockStyle.getIt());
                    // Runs once per card with dataOut on that card's row. max is compared with
                    // ExpirationEnum ordinals: 即将过期 gives an orange label, 已经过期 and 日期缺失 a red
                    // one, any other value an empty label. For instance max equal to
                    // 已经过期.ordinal() renders the name followed by a red link reading （已经过期） that
                    // opens the detail page.
                    block1.slot1(chunkStyle.getCustomRowString(Lang.as("司机姓名"), "name_", () -> {
                        String message = "";
                        String color = "red";
                        int max = dataOut.getInt("max");
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCorpDriver.modify").putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        if (max == LicenseExpirationCheckUtils.ExpirationEnum.即将过期.ordinal()) {
                            color = "orange";
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.即将过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.已经过期.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.已经过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.name());
                        }

                        // The name is HTML-escaped before it goes into the markup; the label text
                        // comes only from enum names.
                        String driverName = escapeHtml(dataOut.getString("name_"));

                        return String.format("<span style='display: flex;'>%s<a href='%s' style ='color:%s'>%s</a></span>", driverName, url.getUrl(),
                                color, message);
                    }));
                    // 右上角的工具列
                    block1.slot2(blockStyle.getOpera(() -> {
                        // Besides building the href, each call stores url and urlName in buff;
                        // modify() reads them to build its back link.
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCorpDriver.modify").putParam("phoneNum", dataOut.getString("phone_num_").trim());

                        // 设置上一页
                        buff.setValue("url", "FrmCorpDriver");
                        buff.setValue("urlName", Lang.as("司机资料管理"));
                        // saveOperaLinkTo receives the detail URL and the card's record number.
                        return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", url.getUrl(),
                                dataOut.recNo());
                    }));

                    // Rows that came from the driver home skip the phone, fleet, car, type,
                    // plugin, status, submit time and remark rows.
                    if (!isFromDriverHome) {
                        // Second row: phone, fleet and assigned car.
                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        block3.slot0(blockStyle.getString(Lang.as("司机号码"), "phone_num_"));
                        block3.slot1(blockStyle.getString(Lang.as("车队"), "dept_name_"));
                        // Returns an empty cell when car_num_ is empty; otherwise a link that
                        // opens the car's page in a new tab, with the plate escaped.
                        block3.slot2(chunkStyle.getCustomString(Lang.as("分配车辆"), "car_num_", () -> {
                            if (!dataOut.current().hasValue("car_num_")) {
                                return "";
                            }
                            UrlRecord url = new UrlRecord().setSite("FrmPCarRegistration.modify").putParam("carNum",
                                    dataOut.getString("car_num_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    escapeHtml(dataOut.getString("car_num_")));
                        }));

                        // The driver type row is left out in net version builds. After it the
                        // plugin's execute_field gets the chunk and its style with grid null; the
                        // PC branch passes the grid with chunk and style null, so an
                        // implementation has to check which one it received.
                        if (!ObvoroCommon.isNetVersion()) {
                            VuiBlock1101 block2 = new VuiBlock1101(chunk);
                            block2.slot0(blockStyle.getRowNumber(Lang.as("司机类型"), "type_").toList(DriverTypeEnum.values()));
                        }
                        // 插件
                        plugins.ifPresent(plugin -> plugin.execute_field(this, chunk, chunkStyle,
                                null, dataOut));

                        VuiBlock1101 block6 = new VuiBlock1101(chunk);
                        // Shows the DriverStatus name of status_ rather than its number.
                        block6.slot0(chunkStyle.getCustomRowString(Lang.as("认证状态"), "status_", () -> {
                            DriverStatus status = dataOut.getEnum("status_", DriverStatus.class);
                            return status.name();
                        }));

                        VuiBlock1101 block5 = new VuiBlock1101(chunk);
                        block5.slot0(blockStyle.getRowString(Lang.as("提交时间"), "post_time_"));

                        VuiBlock1101 block8 = new VuiBlock1101(chunk);
                        block8.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));
                    }
                    if (isFromDriverHome) {
                        // Rows from the driver home get one fixed red 平台 source line instead of
                        // the detail rows.
                        VuiBlock1101 block6 = new VuiBlock1101(chunk);
                        block6.slot0(chunkStyle.getCustomRowString(Lang.as("来源"), "source", () -> {
                            return "<span style='color:red'>平台</span>";
                        }));
                    }

                } else { // 如果是PC端,使用DataGrid
                    // Grid page size equals the 500-row search cap, so a full result fits on a
                    // single page.
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    grid.getPages().setPageSize(500);
                    new ItField(grid); // 序号列

                    if (!isFromDriverHome) {
                        new StringField(grid, Lang.as("车队"), "dept_name_", 6); // 车队
                    }

                    // 设置上一页
                    buff.setValue("url", "FrmCorpDriver");
                    // Stored once here for the PC grid; the opera link callback below writes the
                    // same values again for each row it renders.
                    buff.setValue("urlName", Lang.as("司机资料管理"));

                    // 司机姓名增加超链接显示
                    DriverStatusField fldName = new DriverStatusField(grid, Lang.as("司机姓名"), "name_", 6);
                    // Adds an expiry icon after the driver name rendered by DriverStatusField.
                    fldName.appendText((ds, html) -> {
                        // max selects the icon: 0 none, 1 the warning icon, 2 or 3 the error icon,
                        // any other value none. When an icon is shown it links to the detail page
                        // and uses the escaped message column as its tooltip.
                        int max = ds.getInt("max");
                        boolean isDisplay = false;
                        String imgSrc = "";
                        switch (max) {
                            case 0:
                                break;
                            case 1:
                                imgSrc = imageConfig.PlateNumber_Icon_Warn();
                                isDisplay = true;
                                break;
                            case 2:
                            case 3:
                                imgSrc = imageConfig.PlateNumber_Icon_Error();
                                isDisplay = true;
                                break;

                        }

                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCorpDriver.modify").putParam("phoneNum", ds.getString("phone_num_").trim());
                        if (isDisplay) {
                            html.print(
                                    "<a title='%s' style='margin-left: 10px;' href='%s'><img style='width: 18px;height: 18px;' src='%s'></a>",
                                    escapeHtml(ds.getString("message")), url.getUrl(), imgSrc);
                        }

                    });
                    // 网络版不显示所属分配类型
                    if (ObvoroCommon.isNetVersion()) {
                        // Net version builds have no affiliation types, so the name field's type
                        // mark is hidden.
                        fldName.hideAffiliatedType();
                    }
                    new StringField(grid, Lang.as("司机号码"), "phone_num_", 6); // 司机号码

                    if (!isFromDriverHome) {
                        // 分配车辆
                        StringField car_num = new StringField(grid, Lang.as("分配车辆"), "car_num_", 4);
                        // The link is printed only when the row has a car_no_ value; otherwise the
                        // cell stays empty. The plate is escaped and the car page opens in a new
                        // tab.
                        car_num.setAlign("center").createText((ds, html) -> {
                            if (ds.hasValue("car_no_")) {
                                UrlRecord url = new UrlRecord().setSite("FrmPCarRegistration.modify").putParam("carNum",
                                        ds.getString("car_num_"));
                                html.print("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                        escapeHtml(ds.getString("car_num_")));
                            }
                        });
                    }
                    // 插件
                    plugins.ifPresent(plugin -> plugin.execute_field(this, null, null, grid,
                            dataOut));

                    // 认证状态按枚举名称显示
                    StringField field = new StringField(grid, Lang.as("认证状态"), "status_", 4);
                    // Centred status column printing the DriverStatus name of status_; the PC
                    // plugin call with the grid comes just before it.
                    field.setAlign("center");
                    field.createText((ds, html) -> html
                            .print(((DriverStatus) ds.getEnum("status_", DriverStatus.class)).name()));

                    // 绑定状态
                    RadioField binding_status_ = null;
                    // 操作列
                    OperaField fldOpera = null;
                    // Driver home rows get neither the binding column nor the opera column, so
                    // fldOpera stays null for them.
                    if (!isFromDriverHome) {
                        if (role == RolePassport.RoleEnum.车队长) {
                            // Only users with the 车队长 role see binding_status_, rendered as radio
                            // labels from BindingStatus.
                            binding_status_ = new RadioField(grid, Lang.as("绑定状态"), "binding_status_", 4)
                                    .add(BindingStatus.values());
                            binding_status_.setAlign("center");
                        }

                        new DateField(grid, Lang.as("提交时间"), "post_time_", 6); // 提交时间
                        new StringField(grid, Lang.as("备注"), "remark_", 4); // 备注

                        fldOpera = new OperaField(grid, Lang.as("操作"), 6);
                        fldOpera.setShortName("");
                        fldOpera.setValue(Lang.as("内容"));
                        // Per row, the href calls saveOperaLinkTo with the detail URL and the
                        // record number, and the back link is written to buff again.
                        fldOpera.createUrl((ds, op) -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCorpDriver.modify").putParam("phoneNum", ds.getString("phone_num_").trim());
                            op.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", url.getUrl(),
                                    ds.dataSet().recNo()));

                            // 设置上一页
                            buff.setValue("url", "FrmCorpDriver");
                            buff.setValue("urlName", Lang.as("司机资料管理"));
                        });
                    }
                    if (isFromDriverHome) {
                        new StringField(grid, Lang.as("来源"), "source", 4).createText((ds, html) -> {
                            html.print("<span style='color:red'>平台</span>");
                        }).setAlign("center");
                    }
                    AbstractGridLine line1 = grid.getLine(1);
                    // Second line under each record: an empty first cell, then the detection
                    // notes.
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("检测备注"), "detection_notes_");
                    // The notes cell spans as many columns as the master line has at this point,
                    // so a column added to the master line after this step would not be covered by
                    // the span.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                    page.addScriptCode(html -> html.println("initScrollBarHistory('content');"));

                    // A record's second line is shown only when its detection_notes_ is non-empty,
                    // so records without notes take one line.
                    grid.setBeforeOutput(
                            gridLine -> gridLine.setVisible(!Utils.isEmpty(gridLine.dataSet().getString("detection_notes_"))));
                }

                // One-shot message left by another page, for example by syncToHr; it is shown once
                // and then cleared.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    // 清空当前已保存的信息
                    buff.setValue("msg", "");
                }

                // On the kanban device a 返回 button steps back one history entry.
                if ("kanban".equals(getClient().getDevice())) {
                    page.getFooter().addButton(Lang.as("返回"), "javascript:history.go(-1)");
                }

            }
        }
        return page;
    }

    /**
     * Escapes the five characters that matter inside HTML text and quoted attributes, so row
     * values can be put into hand-built markup. Both quote kinds are covered because the markup
     * here uses single and double quoted attributes. Null gives "", and "A<B's" becomes
     * "A&lt;B&#39;s".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a one-year history entry naming the user, then returns the page that ExportExcelQueue
     * builds for FrmCorpDriver.export; the list's export link supplies the service id and export
     * key.
     */
    @Permission("logistics.data.basics.driver")
    @Operators("export")
    public IPage export() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.司机管理, this.getSession().getUserName() + Lang.as(" 执行了司机导出"));
        return new ExportExcelQueue(this).export("FrmCorpDriver", "FrmCorpDriver.export");
    }

    /**
     * Driver detail page: header and back link, a summary topic, three document cards with expiry
     * labels and images, links to related pages, and plugin links and cards. The driver is found
     * by the phone number read through this page's own buffer.
     */
    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        // Back link choice: backUrl and backUrlName from the request when both are set and backUrl
        // is relative; else the url and urlName stored by execute(); else the driver list.
        String url = "";
        String urlName = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
            String backUrl = this.getRequest().getParameter("backUrl");
            String backUrlName = this.getRequest().getParameter("backUrlName");
            // A backUrl carrying a scheme or starting with // fails isRelativeUrl, and then the
            // stored link is used instead.
            if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName) && isRelativeUrl(backUrl)) {
                url = backUrl;
                urlName = backUrlName;
            } else {
                url = buff.getString("url");
                urlName = buff.getString("urlName");
            }
        }
        UIHeader header = page.getHeader();
        // Nothing was stored either, for example on a first visit through a direct link, so the
        // driver list becomes the back link.
        if (Utils.isEmpty(url)) {
            url = "FrmCorpDriver";
            urlName = Lang.as("司机资料管理");
        }
        header.addLeftMenu(url, urlName);
        header.setPageTitle(Lang.as("司机内容"));
        page.addScriptFile("js/modifyDocument-7.js");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        // Image viewer for the ul[role=imageBox] galleries, reading full-size images from
        // data-original, with rotation on and scaling, fullscreen and titles off.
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
        // buff is the detail page's own store for phoneNum and msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
                // A msgHint in the request is copied into msg, which is shown and cleared at the
                // end of this method.
                String msgHint = this.getRequest().getParameter("msgHint");
                if (!Utils.isEmpty(msgHint)) {
                    buff.setValue("msg", msgHint);
                }

                // phoneNum is read through page.getValue with buff and trimmed; an empty value
                // stops the page with a message.
                String phoneNum = page.getValue(buff, "phoneNum").trim();
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage(Lang.as("手机号不能为空"));
                }

                // A successful call with an empty result means no driver with this phone is
                // visible to the user, which the next check reports.
                ServiceSign queryDriverInfo = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (queryDriverInfo.isFail()) {
                    return page.setMessage(queryDriverInfo.dataOut().message());
                }

                //判断司机是否存在
                if (queryDriverInfo.dataOut().eof()) {
                    return page.setMessage(String.format(Lang.as("手机号: %s 的司机不存在或您没权限查看"), phoneNum));
                }

                DataSet driverInfo = queryDriverInfo.dataOut();
                // driverNo may be empty; then the attachment search below is skipped and fileSvr
                // stays null.
                String driverNo = driverInfo.getString("driver_no_");

                UISheetUrl section1 = new UISheetUrl(toolbar);

                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                boolean childCorp = companyGroupInfo.isChildCorp();

                RolePassport.RoleEnum role = RolePassport.getRole(this);
                //非货主且非子公司才可修改司机手机号
                if (role != RolePassport.RoleEnum.货主 && !childCorp) {
                    // Shippers and child corps get no phone change link; for everyone else it
                    // passes the driver's user code and current phone to updateDriverPhone.
                    section1.addUrl().setName(Lang.as("修改司机手机号"))
                            .setSite("FrmCorpDriver.updateDriverPhone")
                            .putParam("driverUserCode", driverInfo.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }

                // current is the driver's first row; the topic, cards, links and plugin hooks
                // below all read it.
                DataRow current = driverInfo.current();
                // 查看绑定车辆
                section1.addUrl().setName(Lang.as("查看绑定车辆"))
                        .setSite("FrmCorpDriver.bindCarList")
                        .putParam("driverName", current.getString("name_"))
                        .putParam("phoneNum", current.getString("phone_num_"))
                        .putParam("driverUserCode", current.getString("driver_user_code_"));

                // Plugin links come after the phone and bound-car links and before the authorised
                // users link added further down.
                PluginFactory.getPlugin(this, Plugin_CorpDriver_execute.class)
                        .ifPresent(item -> item.modify_section(this, section1, current));

                String formId = "modify";
                ServiceSign fileSvr = null;
                if (!Utils.isEmpty(driverNo)) {
                    //查询司机附件
                    fileSvr = FplServices.SvrEnclosure.authSearch
                            .callLocal(this, DataRow.of("corp_no_", this.getCorpNo(),
                                    "obj_code_", driverNo,
                                    "type_", PAccessorysEntity.Type.司机));
                    // A failed attachment search stops the whole page with its message.
                    if (fileSvr.isFail()) {
                        return page.setMessage(fileSvr.dataOut().message());
                    }
                }
                UIFormVertical uiform = page.createForm();
                uiform.setId(formId);
                // Failed preview images switch to the 404 image and lose the preview class, so the
                // .tableCard viewer, whose filter only accepts .preview images, skips them. The
                // same script clears the margin of elements with role modify.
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
                // The binding search asks only for the current binding; driver is the first row of
                // that result.
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                // driver is read only when the result has rows, as the bound car line checks.
                DataRow driver = svr.dataOut().current();

                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");
                if (isPhone()) infoContain.setCssStyle("padding-bottom: 3.75rem;");

                // authUrl makes the verification badge open the identity upload page for this
                // driver.
                UrlRecord authUrl = new UrlRecord();
                authUrl.setSite("FrmCorpDriver.idLicense");
                authUrl.putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                // 姓名与认证
                infoTopic.setTitle(current.getString("name_"));
                // The badge counts as verified only for 已认证; the status name is shown in either
                // case.
                infoTopic.setAuth(current.getInt("status_") == DriverStatus.已认证.ordinal(),
                        current.getEnum("status_", DriverStatus.class).name(), authUrl.getUrl());
                // On phones the phone change link also sits in the summary topic, under the same
                // role and child corp rule as the toolbar link.
                if (role != RolePassport.RoleEnum.货主 && isPhone() && !childCorp) {
                    //非货主且非子公司时，手机端可修改手机号
                    infoTopic.getUrl().setSite("FrmCorpDriver.updateDriverPhone")
                            .setName(Lang.as("修改手机号"))
                            .putParam("driverUserCode", driverInfo.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                infoTopic.addLine(Lang.as("司机号码"), phoneNum);
                // Shows 未绑定 when no current binding exists, so driver is not read for an empty
                // result.
                infoTopic.addLine(Lang.as("绑定车辆"), svr.dataOut().size() > 0 ? driver.getString("car_num_") : Lang.as("未绑定"));
                //非网络版才显示司机类型
                if (!ObvoroCommon.isNetVersion()) {
                    // A missing type_ shows 无.
                    infoTopic.addLine(Lang.as("司机类型"), current.hasValue("type_") ? current.getEnum("type_", DriverTypeEnum.class).name() : Lang.as("无"));
                }
                //司机资料状况
                LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(
                        DataRow.of("end_time_", driverInfo.getDatetime("end_time_"))
                );
                // Each document's state is checked from its own end date: the identity card from
                // end_time_, the licence from license_end_time_, the qualification from
                // qualification_end_date_.
                LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(
                        DataRow.of("license_end_time_", driverInfo.getDatetime("license_end_time_"))
                );
                LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(
                        DataRow.of("qualification_end_date_", driverInfo.getDatetime("qualification_end_date_"))
                );
                // Labels start empty and colours red. Any state other than 尚未过期 becomes the label,
                // and 即将过期 turns the colour orange. For example an expired licence and a
                // soon-expiring ID give a red 已经过期 on the licence card and an orange 即将过期 on the
                // ID card.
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
                // infoList holds the document cards and any plugin cards; imgInfoList wraps the
                // three built-in cards.
                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
                UIDiv imgInfoList = new UIDiv(infoList);

                // Each card starts with a placeholder image that the attachment lookup below may
                // replace; its 内容 link opens the matching upload page with this driver's number
                // and phone.
                UIInfoTableCard table1 = new UIInfoTableCard(imgInfoList);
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
                // The validity line needs both dates. Each date's dashes become slashes and the
                // two are joined by one dash, so values shaped yyyy-MM-dd come out as
                // yyyy/MM/dd-yyyy/MM/dd.
                if (!Utils.isEmpty(current.getString("qualification_start_date_")) && !Utils.isEmpty(current.getString("qualification_end_date_"))) {
                    validityDate = current.getString("qualification_start_date_").replaceAll("-", "/") + "-" + current.getString("qualification_end_date_").replaceAll("-", "/");
                }
                table3.addLine(Lang.as("有效期"), validityDate);
                table3.addLine(Lang.as("发证机关"), current.getString("qualification_issuing_authority_"));
                table3.getUrl().setName(Lang.as("内容")).setSite("FrmCorpDriver.pqcLicense")
                        .putParam("driverNo", driverNo)
                        .putParam("phoneNum", phoneNum);

                // fileSvr is null when the driver has no number. Each locate moves the cursor to
                // the first attachment of that obj_type_, so a card shows at most one image,
                // marked for preview.
                if (fileSvr != null) {
                    DataSet dataOut = fileSvr.dataOut();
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

                // Plugin cards go into infoList after the three document cards; the authorised
                // users link, built from the identity card and name, is added to the toolbar after
                // this.
                PluginFactory.getPlugin(this, Plugin_CorpDriver_execute.class)
                        .ifPresent(item -> item.modify_tableCard(this, current, infoList));

                // 已授权用户列表
                section1.addUrl().setName(Lang.as("已授权用户列表"))
                        .setSite("FrmCorpDriver.driverAuthList")
                        .putParam("identityCard", current.getString("identity_card_"))
                        .putParam("name", current.getString("name_"));

                // Phones get a fixed footer back button pointing to the chosen back link; the URL
                // is JS-escaped because it sits inside a double-quoted script string.
                if (isPhone()) {
                    //底部
                    UIDiv footerDiv = new UIDiv(page.getContent());
                    UIDiv footBox = new UIDiv(footerDiv).setCssClass("common_footer");
                    UIDiv footerDiv1 = new UIDiv(footBox);
                    UIDiv btnBack = new UIDiv(footerDiv1)
                            .setText(Lang.as("返回"));
                    btnBack.setCssProperty("onclick", String.format("javascript: location.href = \"%s\"", escapeJsString(url)));
                }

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

    private static boolean isRelativeUrl(String value) {
        String text = value.replaceAll("[\\s\\p{Cntrl}]", "").replace('\\', '/');
        if (text.startsWith("//"))
            return false;
        // end is the index of the first /, ? or #, or the length when none occurs; only the text
        // before it is searched for a colon. For example "a/b:c" passes because its colon comes
        // after the slash.
        int end = text.length();
        for (char ch : new char[] { '/', '?', '#' }) {
            int idx = text.indexOf(ch);
            if (idx >= 0 && idx < end)
                end = idx;
        }
        return text.substring(0, end).indexOf(':') < 0;
    }

    /*
          添加
         */
  public IPage append() throws WorkingException {
        // New driver page: generates a driver number, shows front and back identity card uploads
        // with their fields, and a save button that calls batchSave in append mode and then goes
        // to the detail page.
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        page.getToolBar().getSheetHelp().addLine(Lang.as("注意：如果不填写身份证号，在保存时会创建一个临时身份证号给予司机。"));

        // 司机编号自动生成规则：日期+6位随机数，最多尝试30次
        String driverNo = "";
        // Each pass builds yyyyMMdd plus six random digits, a 14-character candidate, and looks
        // for a DriverInfoEntity already using it. The counter throws a WorkingException when it
        // reaches 30, right after the thirtieth candidate's lookup.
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
            // driverNo keeps the latest candidate; the loop ends once that candidate is not in
            // use.
            driverNo = driverNumber;
        } while (driverNumberExist);

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        // The hidden field carries the number in the posted form.
        form.addHidden("driver_no_", driverNo);

        header.addLeftMenu("FrmCorpDriver", Lang.as("司机资料管理"));
        header.setPageTitle(Lang.as("增加"));

        // Defaults for a new driver: 未认证 status, 挂靠 type and the generated number.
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

        // Upload URL for OCR scanning. The same UrlRecord is reused for the back side: the front
        // control takes its URL first and only then is objType changed, so this order must be
        // kept.
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // 上传目标企业，未指定时取当前企业
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant"))
                .orElse(this.getCorpNo());
        // corpNoWant comes from the request when present, otherwise the current corp is used.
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

        // Switches the reused URL to the back side object type before the back control takes it.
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

        // Upload page for the driver's identity card, front and back. Both sides show existing
        // images, field values from the driver row and a re-scan service.
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();
        // driverNo and phoneNum come from the request only; a missing one stops the page with a
        // message.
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

        // A backUrl that is not relative is dropped. The header returns to backUrl only when it
        // and backUrlName are both set, else to this driver's detail page.
        String backUrl = this.getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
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
        // The lookup matches both driver_no_ and phone_num_, so a pair that no longer belongs
        // together finds nothing and stops at the next check.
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
        // Child corps of a group get read-only uploads on this page.
        boolean isChild = companyGroupInfo.isChildCorp();
        /*
          身份证图片上传：
         */
        UIFilesUpload idCard = new UIFilesUpload(form, ObjType.身份证, this.imageConfig.FrmAuthList_IDCardObverse());
        // Loads this driver's front-side identity images, replacements included; each record
        // becomes one image of the control.
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.身份证
        )).dataOut();
        while (accessorySet.fetch()) {
            // A status_ of 0 marks the image shown first. recNo is 1-based, so the third record
            // gives index 2; when several rows have status 0 the last one wins.
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        // The fields below take their values from the driver row.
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
        // Service used when the user asks for an image to be recognised again.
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
        // The shared URL is switched to the back side only after the front control has taken its
        // URL.
        url.putParam("objType", String.valueOf(ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        // The back side follows the same read-only rule. The save button after it passes the
        // escaped driverNo, phoneNum and return page, which is backUrl when kept, else the detail
        // page.
        idCardReverse.setReadonly(isChild);
        // 提交错误信息提示
        new UIDiv(form).setCssClass("submitErrorTips");

        // 按钮
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo), escapeJsString(phoneNum), escapeJsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;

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

        // Upload page for the driver's licence, front page and second page, with the same request
        // checks and read-only rule as the identity page.
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        // Both keys come from the request only; an empty one stops the page.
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

        // Same back link rule as idLicense: only a relative backUrl paired with a backUrlName is
        // used.
        String backUrl = this.getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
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
        // Child corps can view the licence images and fields but not change them.
        boolean isChild = companyGroupInfo.isChildCorp();
        /*
          正页面
         */
        UIFilesUpload idCard = new UIFilesUpload(form, ObjType.驾驶证, this.imageConfig.FrmAuthList_driving_obverse());
        // Front page of the licence: its images, then name, number, class, validity, first issue
        // date and authority fields.
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", driverNo, "type_", Type.司机, "obj_type_", ObjType.驾驶证
        )).dataOut();
        while (accessorySet.fetch()) {
            // status_ 0 selects the image shown first, at index recNo - 1.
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

        // The front control takes the URL while objType still names the front page.
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);
        /*
          副页面
         */
        UIFilesUpload idCard2 = new UIFilesUpload(form, ObjType.驾驶证副页面, this.imageConfig.FrmAuthList_driving_reverse());
        // Second page of the licence, which holds the archive number.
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

        // The reused URL now names the second page before the second control takes it.
        url.putParam("objType", String.valueOf(ObjType.驾驶证副页面.ordinal()));
        idCard2.setUploadUrl(url.getUrl());
        idCard2.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        // The save button after this returns to backUrl when kept, else to the detail page.
        idCard2.setReadonly(isChild);

        // 提交错误信息提示
        new UIDiv(form).setCssClass("submitErrorTips");

        // 按钮
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo), escapeJsString(phoneNum), escapeJsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }

    // 从业资质证
    public IPage pqcLicense() {
        // Upload page for the qualification certificate: one image control with number, start and
        // end dates and authority, under the same request checks, back link rule, lookup and
        // read-only rule as the licence page.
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

        var backUrl = getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
        final var backUrlName = getRequest().getParameter("backUrlName");
        // The condition is written the other way round here with the same result: backUrl wins
        // only when both values are set.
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
        // driverRow is the matched driver; its fields fill the controls below.
        var driverRow = driverSvr.dataOut().current();
        
        //公司分组
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        final boolean isChild = companyGroupInfo.isChildCorp();

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.从业资格证,
                imageConfig.FrmAuthList_driverWorking());
        var accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.从业资格证)).dataOut();
        // Each record adds one image; status_ 0 marks the one shown first.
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
        // Falls back to the current corp when corpNoWant is absent.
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
        // Payee overview: shows whether the driver or a designated payee gets paid, a link to
        // switch the mode, and three cards for the driver's bank card and the payee's identity
        // card and bank card, each linking to its upload page.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");

        var section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改司机收款信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.payeeDetail")) {
            // phoneNum and driverNo are read through page.getValue with this page's buffer.
            final String phoneNum = page.getValue(buff, "phoneNum");
            final String driverNo = page.getValue(buff, "driverNo");

            UIHeader header = page.getHeader();
            // The header is set before the checks, so even an error page links back to the detail
            // page.
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));

            header.setPageTitle(Lang.as("收款人内容"));
            
            page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            page.addSummerCssFile("css/viewer/viewer.min.css");
            
            // Only .preview images inside .tableCard open in the viewer.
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
            // enable_designated_ true means a designated payee is paid. The switch link offers the
            // other mode: for true it reads 修改为司机本人收款 and calls updatePayee(driverNo, false).
            if (current.getBoolean("enable_designated_")) {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：指定收款人收款";
            } else {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：司机本人收款";
            }

            String enableString2 = current.getBoolean("enable_designated_") ? Lang.as("修改为司机本人收款") : Lang.as("修改为指定收款人收款");
            section.addLine(enableString1);

            UISheetUrl section2 = new UISheetUrl(page.getToolBar(this));
            CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
            // Child corps see the current mode but get no switch link.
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

            // Broken previews fall back to the 404 image and drop out of the viewer.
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

            // Images are looked up only when attachments exist; each card takes the first path of
            // its type.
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
        // Upload page for the driver's own bank card. Its back link and save both go to
        // payeeDetail with phone and driver number; backUrl is not read here.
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
        // The back link carries phone and driver number, which payeeDetail reads.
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
        // Bank card images, with status_ 0 marking the one shown first.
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

        // The save button's third argument is the fixed payeeDetail page; driverNo and phoneNum
        // are JS-escaped because they sit in double-quoted script strings.
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick",
                String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo),
                        escapeJsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");

        return page;
    }

    /**
     * 转义为 JavaScript 字符串字面量内容
     */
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

    // 指定收款人上传身份证相关资料
    public IPage designatedIDLicense() {
        // Upload page for the designated payee's identity card: the front with name, number and
        // address, the back with validity and authority. Back link and save both go to
        // payeeDetail.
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
        // Front-side images; status_ 0 picks the one shown first.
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
        // dataSet is reused for the back-side images.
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
        // The back control takes the URL after objType has switched to the back side.
        uiUploadReverse.setUploadUrl(url.getUrl());
        uiUploadReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        uiUploadReverse.setReadonly(isChild); // 如果是子账套，则只允许查看
        // 生成保存按钮
        new UIDiv(uiForm).setCssClass("submitErrorTips");
        // Save returns to payeeDetail; driverNo and phoneNum are escaped, the page name is a fixed
        // string.
        new UIDiv(uiForm).setText(Lang.as("保存"))
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo), escapeJsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");
        return pageUpload;
    }

    // 指定收款人上传银行卡相关资料
    public IPage designatedBankLicense() {
        // Upload page for the designated payee's bank card with card number, reserved phone and
        // bank, under the same request checks, lookup, read-only rule and return page as the payee
        // identity page.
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
        // Bank card images of the designated payee, with status_ 0 marking the one shown first.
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
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", escapeJsString(driverNo), escapeJsString(phoneNum), "FrmCorpDriver.payeeDetail"))
                .setCssClass("filesButton disabled");
        return pageUpload;
    }

    /**
     * Lists every car binding of one driver, past and current; the BooleanField column marks the
     * current one.
     */
    public IPage bindCarList() {
        UICustomPage pageHelper = new UICustomPage(this);
        pageHelper.getHeader().setPageTitle(Lang.as("车辆绑定记录"));
        pageHelper.addScriptFile("js/FrmCaptainDriver.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.bindCarList")) {
            // driverUserCode, driverName and phoneNum are read through page.getValue with this
            // page's buffer; the detail page's link supplies them.
            String driverUserCode = pageHelper.getValue(buff, "driverUserCode");
            String driverName = pageHelper.getValue(buff, "driverName");
            UIToolbar toolbar = pageHelper.getToolBar(this);
            UISheetHelp uiSheetHelp = new UISheetHelp(toolbar);
            // The driver name is HTML-escaped into the bold span.
            uiSheetHelp.addLine(String.format("当前选中司机：<span style='font-weight: bold'>%s</span>", escapeHtml(driverName)));
            uiSheetHelp.setCaption(Lang.as("操作说明"));
            uiSheetHelp.addLine(Lang.as("该页面只展示司机绑定的车辆，如需进行绑定操作请前往“车辆资料维护”"));
            String phoneNum = pageHelper.getValue(buff, "phoneNum");
            pageHelper.getHeader().addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), Lang.as("司机内容"));
            // Unlike modify(), no current_binding_ filter is sent, so all bindings of the driver
            // come back.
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
                // On phones the three fields form one table line.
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

    /**
     * 司机其他信息
     */
    public IPage otherInformation() {
        // Edits the driver's fleet and company-provided flag, and lists captains bound to the
        // driver with unbind links. A submitted form is saved and the user is sent to the detail
        // page with a message.
        var page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改车队长，车队和其他资料信息"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.otherInformation")) {
            // buff2 is the detail page's store; the save success message is written there.
            try (MemoryBuffer buff2 = new MemoryBuffer(
                    BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                // The phone number is read through page.getValue with this page's buffer and is
                // required.
                String phoneNum = page.getValue(buff, "phoneNum");
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage(Lang.as("司机手机号不能为空"));
                }

                UISheetUrl section1 = new UISheetUrl(toolbar);
                // The phone number is appended to the site text as it is.
                section1.addUrl().setName(Lang.as("车队长绑定记录"))
                        .setSite("FrmCorpDriver.captainBindHistory?phoneNum=" + phoneNum);

                // 更新表头
                UIHeader header = page.getHeader();
                header.addLeftMenu(
                        String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum),
                        Lang.as("司机内容"));
                header.setPageTitle(Lang.as("其他资料"));

                // 开始正式查询数据
                ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails
                        .callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (searchSvr.isFail()) {
                    return page.setMessage(searchSvr.message());
                }

                if (searchSvr.dataOut().eof()) {
                    return page.setMessage(Lang.as("未查询到司机信息"));
                }

                DataRow row = searchSvr.dataOut().current();

                // 司机信息
                var form = page.createForm();
                form.setId("form");
                form.setAction("FrmCorpDriver.otherInformation");
                // The form starts from the driver row, so its fields show stored values before any
                // submission.
                form.setRecord(row);

                // 所属车队
                CodeNameField fdFleetNum =
                        new CodeNameField(form, Lang.as("所属车队"), "dept_code_");
                fdFleetNum.setPlaceholder(Lang.as("请点击获取车队"));
                fdFleetNum.setDialog("showFleetDialog");
                // 企业提供开关
                new BooleanField(form, Lang.as("是否企业提供"), "is_work_phone_");

                // A non-empty readAll result is treated as a submission and saved further down.
                String readAll = form.readAll();

                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                // 保存按钮
                if (!companyGroupInfo.isChildCorp()) {
                    // Child corps get no save button; the add binding button after it is shown to
                    // everyone.
                    page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                }
                // 增加绑定按钮
                page.getFooter().addButton(Lang.as("增加绑定"), "FrmCorpDriver.addBindCaptain?phoneNum=" + phoneNum);

                if (!Utils.isEmpty(readAll)) {
                    DataRow current = form.current();
                    // An unchecked box posts nothing, so is_work_phone_ is set to false to store
                    // the off state.
                    if (!current.hasValue("is_work_phone_")) {
                        current.setValue("is_work_phone_", false);
                    }
                    // 获取车队名称
                    current.setValue("fleet_name_", current.getString("dept_code__name"));
                    // fleet_name_ was filled from dept_code__name just before, so the save
                    // receives the fleet's name along with its code.
                    ServiceSign saveSvr = FplServices.SvrDriverDetalis.saveDrivercertificateNew
                            .callLocal(this, current);
                    if (saveSvr.isFail()) {
                        return page.setMessage(saveSvr.message());
                    }
                    // On success the detail page shows 保存成功 once after the redirect.
                    buff2.setValue("msg", Lang.as("保存成功"));
                    return new RedirectPage(this, "FrmCorpDriver.modify")
                            .put("phoneNum", phoneNum);
                }

                // 绑定的车队长
                ServiceSign svr = FplServices.SvrCaptainDriver.search
                        .callLocal(this, DataRow.of("driver_user_code_", row.getString("driver_user_code_"),
                                "binding_status_", BindingStatus.已绑定));
                // Only 已绑定 rows are listed, so a captain disappears from this grid after an
                // unbind.
                if (svr.isFail()) {
                    return page.setMessage(String.format(Lang.as("查询绑定记录失败 %s"), svr.message()));
                }
                DataSet dataOut = svr.dataOut();
                var grid = page.createGrid(page.getContent(), dataOut);
                var itField = new ItField(grid);
                // 车队长姓名
                var col1 = new StringField(grid, Lang.as("车队长姓名"), "captain_name_", 6)
                        .setAlign("center");
                // 联系方式
                var col2 = new StringField(grid, Lang.as("联系方式"), "captain_phone_", 6)
                        .setAlign("center");

                // 绑定类型
                var col3 = new RadioField(grid, Lang.as("绑定类型"), "binding_type_", 4)
                        .add(CaptainDriverBindingEntity.BindingType.values());

                // 操作
                var operaField = new OperaField(grid, Lang.as("操作"), 3);
                operaField.setValue(Lang.as("解绑")).setShortName("");
                // Unbind link to bindCaptainMiddle with the driver and captain codes and 未绑定 as
                // status; on success it returns here with a message.
                operaField.createUrl((ds, url) -> {
                    // 解绑司机
                    url.setSite("FrmCorpDriver.bindCaptainMiddle")
                            .putParam("driverUserCode", row.getString("driver_user_code_"))
                            .putParam("driverNo", row.getString("driver_no_"))
                            .putParam("phoneNum", phoneNum)
                            .putParam("captainUserCode", ds.getString("captain_user_code_"))
                            .putParam("bindingStatus", String.valueOf(BindingStatus.未绑定.ordinal()));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * 修改司机类型
     *
     * @return IPage
     */
    public IPage modifyDriverType() {
        // Shows the driver's type in each group corp and lets each row's type be changed; the save
        // buttons send the edited rows to saveData.
        var page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // A change of a type_ select sets role=edit on its row: the li on phones, the tr on PCs.
        page.addScriptCode(html -> {
            html.print("let dom = isPhone() ? 'li' : 'tr';\n");
            html.print("$(\"select[name='type_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n");
        });

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改子公司司机类型"));

        // Both phoneNum and driverUserCode come from the request and are required.
        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号不允许为空"));
        }
        String driverUserCode = getRequest().getParameter("driverUserCode");
        if (Utils.isEmpty(driverUserCode)) {
            return page.setMessage(Lang.as("司机用户代码不允许为空"));
        }

        // 更新表头
        UIHeader header = page.getHeader();
        header.addLeftMenu(
                String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum),
                Lang.as("司机内容"));
        header.setPageTitle(Lang.as("修改司机类型"));

        // 查询当前帐套信息
        Optional<OurInfoEntity> optionalOurInfo =
                ourInfoList.get(getCorpNo());
        // Without the current account's record the page stops; its short name fills group_name_.
        if (optionalOurInfo.isEmpty()) {
            return page.setMessage(Lang.as("未查询到当前帐套信息"));
        }

        // The driver is matched by phone and user code together.
        ServiceSign searchService = FplServices.SvrDriverInfoBase.search
                .callLocal(this, DataRow.of("phone_num_", phoneNum,
                        "driver_user_code_", driverUserCode));
        if (searchService.isFail()) {
            return page.setMessage(searchService.message());
        }
        if (searchService.dataOut().eof()) {
            return page.setMessage(Lang.as("未查询到当前司机信息"));
        }
        DataRow carRow = searchService.dataOut().current();

        carRow.setValue("group_name_", optionalOurInfo.get().getShortName_());

        // 创建form组件 | 中部
        UIFormVertical createForm = page.createForm();
        // The top form is read-only: hidden user code, group, name and type.
        createForm.setRecord(carRow);

        // 隐藏字段 司机用户代码
        new StringField(createForm, Lang.as("司机用户代码"),
                "driver_user_code_").setHidden(true);

        // 集团公司
        new StringField(createForm, Lang.as("集团公司"),
                "group_name_").setReadonly(true);

        // 司机姓名
        new StringField(createForm, Lang.as("司机姓名"),
                "name_").setReadonly(true);

        // 司机类型
        new OptionField(createForm, Lang.as("司机类型"),
                "type_").copyValues(DriverTypeEnum.values()).setReadonly(true);


        // Any exception from the type search or the grid setup becomes the page message.
        try {
            ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverType
                    .callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            // 创建gird组件 | 底部
            var form = new UIForm(page.getContent());
            // The editable grid sits inside form1 with role modify.
            form.setId("form1").setRole("modify");
            var grid = page.createGrid(form, svr.dataOut());
            // 公司代码
            var field1 = new StringField(grid, Lang.as("所属公司"), "corp_no_");
            // 用户代码
            new StringField(grid, Lang.as("司机用户代码"), "driver_user_code_");
            var field2 = new StringField(grid, Lang.as("所属公司"), "corp_name_", 3);
            // 名称
            new StringField(grid, Lang.as("司机姓名"), "name_", 3);
            // 类型
            var field3 = new OptionField(grid, Lang.as("司机类型"), "type_", 3)
                    .createText((record, html) -> {
                        // Builds the select by hand: one option per DriverTypeEnum value with its
                        // ordinal as value, marked selected when it equals the row's type_. For
                        // type_ "1" the second option is selected.
                        html.println("<select id='type_' name='type_'>");
                        var values = DriverTypeEnum.values();
                        for (var value : values) {
                            html.println("<option value='%s'", value.ordinal());
                            if (String.valueOf(value.ordinal()).equals(record.getString("type_"))) {
                                html.println(" selected");
                            }
                            html.println(">%s</option>", value.name());
                        }
                        html.println("</select>");
                    });

            UIFooter footer = page.getFooter();

            if (getClient().isPhone()) {
                // On phones corp_no_ travels as a hidden read-only input instead of a visible
                // cell, and its label is cleared.
                field1.createText((record, html) -> {
                    html.println("<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", record.getString("corp_no_"));
                }).setName("");
                grid.addLine().addItem(field1).setTable(true);
                grid.addLine().addItem(field2).setTable(true);
                grid.addLine().addItem(field3).setTable(true);
                // Phones and PCs call different save scripts; both post to FrmCorpDriver.saveData.
                footer.addButton(Lang.as("保存"),
                        "javascript:saveTran_phone('FrmCorpDriver.saveData', this);");
            } else {
                footer.addButton(Lang.as("保存"),
                        "javascript:saveTran('FrmCorpDriver.saveData', this);");
            }
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
        return page;
    }

    /**
     * 保存数据
     *
     * @return Object
     * @throws IOException e
     */
    public Object saveData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCorpDriver.modifyDriverType")) {
            // data holds the edited rows as JSON, read into a DataSet for modifyDriverType.
            String val = getRequest().getParameter("data");

            DataSet dataSet = new DataSet();
            dataSet.setJson(val);
            ServiceSign svr = FplServices.SvrDriverDetalis.modifyDriverType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            // Returns a JSON result: success with 保存成功, or failure with the service message.
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? Lang.as("保存成功") : svr.message());
        }
    }

    /**
     * Changes a driver's phone number. The form shows name, identity card and old phone; a post
     * with opera=modify checks the new number and then updates it in four services, one after
     * another.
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
            // The driver is found by user code only; the old phone number comes from the request.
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
            // Browser-side pattern: a 1 followed by ten digits.
            new StringField(form, Lang.as("新手机号"), "new_phone_num_")
                    .setPattern("1\\d{10}")
                    .setPlaceholder(Lang.as("请填入正确的手机号格式"))
                    .setMark(Lang.as("需填写正确的手机号格式"));
            form.readAll();

            // opera=modify comes from the save button's submitForm call; without it the form is
            // only shown.
            var submit = getRequest().getParameter("opera");
            if (submit != null && "modify".equals(submit)) {
                String newPhoneNum = form.current().getString("new_phone_num_");
                if (Utils.isEmpty(newPhoneNum)) {
                    return jspPage.setMessage(Lang.as("新手机号不能为空"));
                }
                // Rejected when it equals the old number from the request.
                if (newPhoneNum.equals(oldPhoneNum)) {
                    return jspPage.setMessage(Lang.as("新手机号不能与旧手机号一致"));
                }
                // Any driver already holding the new number blocks the change, and the message
                // names that driver.
                DataSet dataSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("phone_num_", newPhoneNum))
                        .dataOut();
                if (!dataSet.eof()) {
                    return jspPage.setMessage(String.format(Lang.as("手机号 %s 已被司机 %s 使用，手机号不允许重复"), newPhoneNum, dataSet.getString("name_")));
                }
                // Updates run in this order: CSP user mobile, FPL driver details, DPL user mobile,
                // DPL driver details. The first failure stops the rest, and this method does not
                // undo the steps already done.
                DataSet svr = CspServer.target(ApiUserInfoManage.class).updateDriverPhone(this,
                        DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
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
                // The success message goes to the detail page's store, and the redirect uses the
                // new number because the detail page looks the driver up by phone.
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                    buff2.setValue("msg", Lang.as("修改成功！"));
                    return new RedirectPage(this, UrlRecord.builder("FrmCorpDriver.modify").put("phoneNum", newPhoneNum).build().getUrl());
                }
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
     * Runs the HR sync and redirects to the list, leaving the outcome in its msg: the failure
     * message, the service's own msg, or 同步成功.
     */
    public IPage syncToHr() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver")) {
            ServiceSign sign = FplServices.SvrDriverDetalis.syncDriverToHr.callLocal(this);
            if (sign.isFail()) {
                buff.setValue("msg", sign.dataOut().message());
            } else {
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
     * Searchable list of driver type change records, filtered by name, phone, year-month, type and
     * row count, with a detail link per record.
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
            // Type filter: the empty key for all, then each DriverTypeEnum ordinal as text with
            // its name.
            FormStringField ssr = style.getString(Lang.as("类型"), "type_");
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

            // Shows the enum name of type_.
            AbstractField col3 = new OptionField(grid, Lang.as("类型"), "type_", 2)
                    .createText((record, html) -> html.print(record.getEnum("type_", DriverTypeEnum.class).name()));

            StringField col4 = new StringField(grid, Lang.as("起始时间"), "start_time_", 4);
            StringField col5 = new StringField(grid, Lang.as("结束时间"), "end_time_", 4);

            OperaField opera1 = new OperaField(grid, Lang.as("操作"), 2);
            // 详情 opens driverTypeChangeRecordModify for the record's UID_ in a new tab.
            opera1.createText((ds, html) -> {
                html.print("<a href='%s' target='_blank'>详情</a>",
                        UrlRecord.builder("FrmCorpDriver.driverTypeChangeRecordModify")
                                .put("UID_", ds.getString("UID_")).build().getUrl());
            });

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
     * Edits the start and end time of one type change record. The UID_ is kept in this page's
     * buffer so the redirect after a save reloads the same record, and the save result travels in
     * msg.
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
            // Shows a message left by the last save; it is cleared only when the method reaches
            // its normal end.
            if (!Utils.isEmpty(buff.getString("msg"))) {
                page.setMessage(buff.getString("msg"));
            }
            String uid = page.getValue(buff, "UID_");
            ServiceSign svr = FplServices.SvrDriverTypeChangeRecord.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return page.setMessage(Lang.as("数据已不存在或已过期"));
            }
            UIFormVertical form = page.createForm();
            form.setRecord(svr.dataOut().current());
            form.setCssClass("modify");
            form.setId("FrmCorpDriver.driverTypeChangeRecordModify");
            // Stores the record's UID_ so a reload without the parameter finds it again.
            buff.setValue("UID_", form.current().getString("UID_"));
            // Child corps get read-only times and no save button.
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
            // A non-null readAll result means the form was posted: the record is saved and the
            // page redirects to itself with UID_.
            if (submit != null) {
                ServiceSign svr2 = FplServices.SvrDriverTypeChangeRecord.modify.callLocal(this, form.current());
                if (svr2.isFail()) {
                    buff.setValue("msg", String.format(Lang.as("修改失败，原因：%s"), svr2.message()));
                } else {
                    buff.setValue("msg", String.format(Lang.as("修改成功")));
                }
                return new RedirectPage(this, "FrmCorpDriver.driverTypeChangeRecordModify").put("UID_", uid);
            }
            // Clears the message after it has been shown.
            buff.setValue("msg", "");
            return page;
        }
    }

    /**
     * Lists users authorised for a driver's resources, matched by identity card. name and
     * identityCard are read through the buffer named FrmDriverResourceAuth.modify, and the back
     * link to the detail page carries no phone, so that page uses the phone kept in its own
     * buffer.
     */
    public IPage driverAuthList() {
        UICustomPage page = new UICustomPage(this);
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
                buff.setValue("msg", "");
            }
            // Only 已授权 records for this identity card are fetched.
            DataRow dataRow = new DataRow();
            dataRow.setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal());
            dataRow.setValue("identity_card_", page.getValue(buff, "identityCard"));
            ServiceSign svr = AdminServices.SvrDriverResourceAuth.search.callLocal(this, dataRow);
            if (svr.isFail(page::setMessage))
                return page;
            DataSet dataOut = svr.dataOut();

            // Maps user code to name from the full user list; a code missing from the map is shown
            // as the code itself.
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

            // Phones get cards for the updating and creating users; PCs get a VuiGrid of user,
            // updater, creator and their times, each name linking to UserInfo.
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
     * Per-corp driver counts: affiliated, non-affiliated and their total.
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
     * Group consistency report with three tabs: rows whose data differs, drivers present only in a
     * subsidiary, and drivers present only in the group. The chosen tab's method builds a grid in
     * form2 and stores its columns and rows for exportReportExcel.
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

            // An empty tab defaults to "0", the differences report.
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
            // The row sent to the report also gets the tab, with the same default.
            search.dataRow().setValue("tabs", Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs"));
            // A tab key other than 0, 1 or 2 renders no grid.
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
            // The sync footer appears only for the user whose code is the corp number followed by
            // "SS", or in corp 222024; its button posts form2's checked items to syncToOrderCorp.
            if (getCorpNo().concat("SS").equals(getUserCode()) || "222024".equals(getCorpNo())) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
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
     * Queues attachment sync for the checked report rows and returns to the report with a message.
     * Each posted item is "corp`driverUserCode".
     */
    public IPage syncToOrderCorp() {
        String key = "FrmCorpDriver.groupDriverCheck";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            String[] items = getRequest().getParameterValues("items");
            // Nothing checked: message and back to the report.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要同步的记录！"));
                return new RedirectPage(this, key);
            }

            List<Map<String, String>> list = new ArrayList<>();
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                String[] split = item.split("`");
                // An item without a backtick separator fails the whole request.
                if (split.length < 2) {
                    buff.setValue("msg", Lang.as("表单传值有误！"));
                    return new RedirectPage(this, key);
                }
                list.add(Map.of("corp_no_", split[0], "driver_user_code_", split[1]));
                // Counts how often each driver code is checked; for example A`U1 and B`U1 count U1
                // twice.
                map.put(split[1], map.get(split[1]) == null ? 1L : map.get(split[1]) + 1L);
            }

            // each driver may be selected only once
            for (Map.Entry<String, Long> item : map.entrySet()) {
                if (item.getValue() > 1) {
                    buff.setValue("msg", String.format(Lang.as("不可重复勾选 %s ！"), item.getKey()));
                    return new RedirectPage(this, key);
                }
            }

            // Without a queue bean nothing is sent and the message says so.
            QueueDriverSyncOrderCorp queue = Application.getBean(QueueDriverSyncOrderCorp.class);
            if (queue == null)
                buff.setValue("msg", Lang.as("发送同步队列失败！"));
            else {
                // All pairs go as one queue item, and the message asks the user to refresh after 3
                // seconds.
                queue.appendToLocal(this, new QueueDriverSyncOrderCorpData(list));
                buff.setValue("msg", Lang.as("发送同步队列成功，请3秒后刷新页面！"));
            }
            return new RedirectPage(this, key);
        }
    }

    //差异对比 ---详情

    public void getDifferentFields(UICustomPage jspPage, DataRow headIn) {
        // Report of drivers whose data differs; diff_fields_ in each row names the fields that
        // differ.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchDifferences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        UIForm form = new UIForm(jspPage.getContent());
        // form2 is the id the sync footer submits.
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
        // The checkbox value is corp`driverUserCode, both parts escaped, which syncToOrderCorp
        // splits on the backtick.
        fdSelect.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                escapeHtmlAndPercent(rs.getString("corp_no_")), escapeHtmlAndPercent(rs.getString("driver_user_code_"))));
        new ItField(grid);
        // columnRow maps field names to titles in insertion order; it drives the grid columns here
        // and the export columns later.
        DataRow columnRow = new DataRow();
        columnRow.setValue("name_", Lang.as("司机姓名"));
        columnRow.setValue("corp_name_", Lang.as("账套名称"));
        columnRow.setValue("phone_num_", Lang.as("司机号码"));
        columnRow.setValue("identity_card_", Lang.as("身份证"));
        columnRow.setValue("identity_address_", Lang.as("身份证地址"));
        columnRow.setValue("identity_issuing_authority_", Lang.as("身份证发证机关"));
        columnRow.setValue("start_time_", Lang.as("身份证有效期起"));
        columnRow.setValue("end_time_", Lang.as("身份证有效期止"));
        columnRow.setValue("patente_name_", Lang.as("驾驶证姓名"));
        columnRow.setValue("patente_no_", Lang.as("驾驶证编号"));
        columnRow.setValue("license_type_", Lang.as("准驾车型"));
        columnRow.setValue("license_address_", Lang.as("驾驶证发放机关"));
        columnRow.setValue("license_first_time_", Lang.as("驾驶证初次领证时间"));
        columnRow.setValue("license_start_time_", Lang.as("驾驶证有效期起"));
        columnRow.setValue("license_end_time_", Lang.as("驾驶证有效期止"));

        columnRow.setValue("business_qualification_no_", Lang.as("从业资格证号"));
        columnRow.setValue("qualification_start_date_", Lang.as("从业证开始日期"));
        columnRow.setValue("qualification_end_date_", Lang.as("从业证结束日期"));
        columnRow.setValue("qualification_issuing_authority_", Lang.as("从业证发证机关"));
        for (Map.Entry<String, Object> field : columnRow.items().entrySet()) {
            new StringField(grid, (String) field.getValue(), field.getKey(), 9).setAlign("center").createText(
                    (rs, html) -> {
                        // A field named in diff_fields_ is printed red, and an empty value there
                        // reads (检测)缺少该值.
                        String row = rs.getString("diff_fields_");
                        if (row.contains(field.getKey())) {
                            html.print("<span class='redColor'>%s</span>", Utils.isEmpty(rs.getString(field.getKey())) ? "(检测)缺少该值" : escapeHtmlAndPercent(rs.getString(field.getKey())));
                        } else {
                            html.print("<span>%s</span>", escapeHtmlAndPercent(rs.getString(field.getKey())));
                        }
                    }
            );
        }
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("status_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("status_", DriverStatus.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("status_", DriverStatus.class).name());
                    }
                }
        );
        new StringField(grid, Lang.as("员工类型"), "type_", 4).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("type_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("type_", DriverTypeEnum.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("type_", DriverTypeEnum.class).name());
                    }
                }
        );
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 4).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("driver_status_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                    }
                }
        );
        // These titles join columnRow only after the loop has built its columns, so the loop makes
        // no second column for them, while the export still gets them.
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        //附件类型
        for (PAccessorysEntity.ObjType tpItem : QueueDriverSyncOrderCorpData.objTypeList) {
            // One column per attachment type, keyed by getobjTypeName: blank when the row lacks
            // the value, else 存在 or 不存在, red when listed in diff_fields_.
            String objField = tpItem.getobjTypeName();
            new StringField(grid, tpItem.name().concat(Lang.as("附件")), objField, 5).createText(
                    (rs, html) -> {
                        if (rs.hasValue(objField)) {
                            String fields = rs.getString("diff_fields_");
                            if (fields.contains(objField)) {
                                html.print("<span class='redColor'>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            } else {
                                html.print("<span>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            }
                        }
                    }
            );
            columnRow.setValue(objField, tpItem.name().concat(Lang.as("附件")));
        }
        // 将列标题与数据存入用户缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            // Saved as JSON under the two keys that exportReportExcel reads.
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    // 查询缺失数据
    public void getSubAbsences(UICustomPage jspPage, DataRow headIn) {
        // Report of drivers missing in a subsidiary.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchSubAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            // The rows are also kept under dataOut in the report buffer.
            buff.setValue("dataOut", dataOut.json());
        }
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
        fdSelect.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                escapeHtmlAndPercent(rs.getString("corp_no_")), escapeHtmlAndPercent(rs.getString("driver_user_code_"))));
        new ItField(grid);
        new StringField(grid, Lang.as("账套名称"), "corp_name_", 10).setAlign("center");
        new StringField(grid, Lang.as("司机姓名"), "name_", 10).setAlign("center").createText((rs, html) -> {
            // Names show in red as 缺少该司机 unless corp_no_ is 222018.
            if (!"222018".equals(rs.getString("corp_no_"))) {
                html.print("<span class='redColor'>%s</span>", Lang.as("缺少该司机"));
            } else {
                html.print("<span>%s</span>", escapeHtmlAndPercent(rs.getString("name_")));
            }
        });
        DataRow columnRow = new DataRow();
        columnRow.setValue("corp_name_", Lang.as("账套名称"));
        columnRow.setValue("name_", Lang.as("司机姓名"));
        columnRow.setValue("phone_num_", Lang.as("司机号码"));
        columnRow.setValue("identity_card_", Lang.as("身份证"));
        columnRow.setValue("identity_address_", Lang.as("身份证地址"));
        columnRow.setValue("identity_issuing_authority_", Lang.as("身份证发证机关"));
        columnRow.setValue("start_time_", Lang.as("身份证有效期起"));
        columnRow.setValue("end_time_", Lang.as("身份证有效期止"));
        columnRow.setValue("patente_name_", Lang.as("驾驶证姓名"));
        columnRow.setValue("patente_no_", Lang.as("驾驶证编号"));
        columnRow.setValue("license_type_", Lang.as("准驾车型"));
        columnRow.setValue("license_address_", Lang.as("驾驶证发放机关"));
        columnRow.setValue("license_first_time_", Lang.as("驾驶证初次领证时间"));
        columnRow.setValue("license_start_time_", Lang.as("驾驶证有效期起"));
        columnRow.setValue("license_end_time_", Lang.as("驾驶证有效期止"));
        columnRow.setValue("business_qualification_no_", Lang.as("从业资格证号"));
        columnRow.setValue("qualification_start_date_", Lang.as("从业证开始日期"));
        columnRow.setValue("qualification_end_date_", Lang.as("从业证结束日期"));
        columnRow.setValue("qualification_issuing_authority_", Lang.as("从业证发证机关"));
        for (Map.Entry<String, Object> key : columnRow.items().entrySet()) {
            // corp_name_ and name_ already have their own columns above, so the loop skips them.
            if (!"corp_name_".equals(key.getKey()) && !"name_".equals(key.getKey())) {
                new StringField(grid, (String) key.getValue(), key.getKey(), 9).setAlign("center")
                        .createText((rs, html) -> html.print(escapeHtmlAndPercent(rs.getString(key.getKey()))));
            }
        }
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("status_", DriverStatus.class).name()));
        new StringField(grid, Lang.as("员工类型"), "type_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("type_", DriverTypeEnum.class).name()));
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name()));
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        for (PAccessorysEntity.ObjType tpItem : QueueDriverSyncOrderCorpData.objTypeList) {
            String objField = tpItem.getobjTypeName();
            new StringField(grid, tpItem.name().concat(Lang.as("附件")), objField, 5).createText(
                    (rs, html) -> {
                        if (rs.hasValue(objField)) {
                            String fields = rs.getString("diff_fields_");
                            if (fields.contains(objField)) {
                                html.print("<span class='redColor'>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            } else {
                                html.print("<span>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            }
                        }
                    }
            );
            columnRow.setValue(objField, tpItem.name().concat(Lang.as("附件")));
        }
        // 将列标题与数据存入用户缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    private static String escapeHtmlAndPercent(String text) {
        // Unlike escapeHtml, null stays null and % also becomes &#37;. For example 5%<x becomes
        // 5&#37;&lt;x.
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            case '%' -> sb.append("&#37;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public void getGroupAbsences(UICustomPage jspPage, DataRow headIn) {
        // Report of drivers missing in the group, with the same column set as the differences
        // report but no red marking of the plain fields.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchGroupAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("dataOut", dataOut.json());
        }

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);

        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3)
                .setAlign("center").setShortName("");
        fdSelect.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                rs.getString("corp_no_"), rs.getString("driver_user_code_")));
        new ItField(grid);

        DataRow columnRow = new DataRow();
        columnRow.setValue("name_", Lang.as("司机姓名"));
        columnRow.setValue("corp_name_", Lang.as("账套名称"));
        columnRow.setValue("phone_num_", Lang.as("司机号码"));
        columnRow.setValue("identity_card_", Lang.as("身份证"));
        columnRow.setValue("identity_address_", Lang.as("身份证地址"));
        columnRow.setValue("identity_issuing_authority_", Lang.as("身份证发证机关"));
        columnRow.setValue("start_time_", Lang.as("身份证有效期起"));
        columnRow.setValue("end_time_", Lang.as("身份证有效期止"));
        columnRow.setValue("patente_name_", Lang.as("驾驶证姓名"));
        columnRow.setValue("patente_no_", Lang.as("驾驶证编号"));
        columnRow.setValue("license_type_", Lang.as("准驾车型"));
        columnRow.setValue("license_address_", Lang.as("驾驶证发放机关"));
        columnRow.setValue("license_first_time_", Lang.as("驾驶证初次领证时间"));
        columnRow.setValue("license_start_time_", Lang.as("驾驶证有效期起"));
        columnRow.setValue("license_end_time_", Lang.as("驾驶证有效期止"));
        columnRow.setValue("business_qualification_no_", Lang.as("从业资格证号"));
        columnRow.setValue("qualification_start_date_", Lang.as("从业证开始日期"));
        columnRow.setValue("qualification_end_date_", Lang.as("从业证结束日期"));
        columnRow.setValue("qualification_issuing_authority_", Lang.as("从业证发证机关"));
        for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
            new StringField(grid, (String) entry.getValue(), entry.getKey(), 9)
                    .setAlign("center").createText((rs, html) -> html.print(escapeHtmlAndPercent(rs.getString(entry.getKey()))));
        }
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("status_", DriverStatus.class).name()));
        new StringField(grid, Lang.as("员工类型"), "type_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("type_", DriverTypeEnum.class).name()));
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name()));
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String fieldName = item.getobjTypeName();
            new StringField(grid, item.name().concat(Lang.as("附件")), fieldName, 5).createText((rs, html) -> {
                if (rs.hasValue(fieldName)) {
                    String diffFields = rs.getString("diff_fields_");
                    if (diffFields.contains(fieldName)) {
                        html.print("<span class='redColor'>%s</span>", rs.getBoolean(fieldName) ? Lang.as("存在") : Lang.as("不存在"));
                    } else {
                        html.print("<span>%s</span>", rs.getBoolean(fieldName) ? Lang.as("存在") : Lang.as("不存在"));
                    }
                }
            });
            columnRow.setValue(fieldName, item.name().concat(Lang.as("附件")));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode(html -> html.println("initScrollBarHistory('content');"));
    }

    /**
     * Writes the last rendered report as an .xls download straight to the response and returns
     * null, since the response has already been written.
     */
    public IPage exportReportExcel() throws IOException, WriteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            // Columns and rows come from the buffer that the report methods filled.
            DataRow columnRow = new DataRow().setJson(buff.getString("columnRow"));
            DataSet columnValue = new DataSet().setJson(buff.getString("columnValue"));
            //枚举转字符串
            List<PAccessorysEntity.ObjType> list = QueueDriverSyncOrderCorpData.objTypeList;
            // Turns enum codes into names and attachment flags into 存在 or 不存在, so the sheet holds
            // readable text.
            while (columnValue.fetch()) {
                columnValue.setValue("status_", columnValue.getEnum("status_", DriverStatus.class).name());
                columnValue.setValue("type_", columnValue.getEnum("type_", DriverTypeEnum.class).name());
                columnValue.setValue("driver_status_", columnValue.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                for (PAccessorysEntity.ObjType item : list) {
                    columnValue.setValue(item.getobjTypeName(), columnValue.getBoolean(item.getobjTypeName()) ? Lang.as("存在") : Lang.as("不存在"));
                }
            }
            // Back to the first row before the template reads the set.
            columnValue.first();
            // The file name is the current time in a localised pattern plus a suffix; it is
            // URL-encoded as UTF-8 for the header.
            String fileName = new Datetime().format(Lang.as("yyyy年MM月dd日HH点mm分ss秒")).toString() + Lang.as("_司机差异报表导出.xls");
            String fname = URLEncoder.encode(fileName, "UTF-8");
            HttpServletResponse response = getResponse();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + fname);
            response.setContentType("application/msexcel");
            ServletOutputStream os = response.getOutputStream();
            ExcelTemplate template = new ExcelTemplate();
            template.setColumns(new ArrayList<>());
            template.setFileName(fileName);
            template.setDataSet(columnValue);
            // With no columns on the template, they are built from columnRow, one per entry in its
            // order.
            if (template.getColumns().size() == 0) {
                for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
                    StringColumn column = new StringColumn();
                    column.setCode(entry.getKey());
                    column.setName((String) entry.getValue());
                    template.addColumn(column);
                }
            }
            // jxl workbook on the response stream; it is written, then the workbook and the stream
            // are closed.
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            template.output(sheet);
            workbook.write();
            workbook.close();
            os.close();
            // 记录日志
            HistoryLevel.Forever.append(this, HistoryType.导出日志,
                    String.format(Lang.as("%s %s 对司机差异报表进行了导出 "), this.getUserCode(), this.getSession().getUserName()));
        }
        return null;
    }


    /**
     * Searches captains for the driver found by phone and offers a 绑定 link per row.
     */
    public IPage addBindCaptain() {
        UICustomPage page = new UICustomPage(this);
        String phoneNum = this.getRequest().getParameter("phoneNum");
        if(Utils.isEmpty(phoneNum)){
            return page.setMessage(Lang.as("司机手机号 不允许为空"));
        }
        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("选择车队长与司机进行绑定操作"));

        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.otherInformation?phoneNum=%s", phoneNum), Lang.as("其他资料"));
        header.setPageTitle(Lang.as("司机绑定车队长"));

        ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails
                .callLocal(this, DataRow.of("phone_num_", phoneNum));
        if(searchSvr.isFail()){
            return page.setMessage(searchSvr.message());
        }
        if(searchSvr.dataOut().eof()){
            return page.setMessage(Lang.as("未查询到司机信息"));
        }
        DataRow row = searchSvr.dataOut().current();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.addBindCaptain"})) {
            UIFormHorizontal search = page.createSearch(buff);
            // Preset so only 生效 captains are searched.
            search.current().setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            new StringField(search, Lang.as("姓名"), "captain_name_");
            new StringField(search, Lang.as("手机号"), "captain_phone_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            DataSet dataOut = FplServices.SvrCarCaptainBase.search.callLocal(this, search.current()).dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);

            StringField nameField = new StringField(grid, Lang.as("姓名"), "captain_name_", 6);

            StringField phoneField = new StringField(grid, Lang.as("手机号"), "captain_phone_", 8);

            RadioField typeField = new RadioField(grid, Lang.as("类型"), "captain_type_", 4);
            typeField.add(CarCaptainInfoEntity.CaptainType.values());

            OperaField operaField = new OperaField(grid, Lang.as("操作"), 3);
            operaField.setValue(Lang.as("绑定")).setShortName("");
            // The link sends the driver and captain codes with 已绑定 as the status.
            operaField.createUrl(((ds, url) -> {
                url.setSite("FrmCorpDriver.bindCaptainMiddle")
                        .putParam("driverUserCode", row.getString("driver_user_code_"))
                        .putParam("driverNo", row.getString("driver_no_"))
                        .putParam("phoneNum", phoneNum)
                        .putParam("captainUserCode", ds.getString("captain_user_code_"))
                        .putParam("bindingStatus", String.valueOf(BindingStatus.已绑定.ordinal()));
            }));

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(nameField, phoneField).setTable(true);
                grid.addLine().addItem(typeField).setTable(true);
            }

            // Shows errors left by bindCaptainMiddle.
            String msg = buff.getString("msg");
            if(!Utils.isEmpty(msg)){
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Applies a bind or unbind from request parameters, then redirects.
     */
    public IPage bindCaptainMiddle() {
        DataRow row = new DataRow();
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        String driverNo = this.getRequest().getParameter("driverNo");
        String captainUserCode = this.getRequest().getParameter("captainUserCode");
        String bindStatus = this.getRequest().getParameter("bindingStatus");
        String phoneNum = this.getRequest().getParameter("phoneNum");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.addBindCaptain"});
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.otherInformation"})) {
            // Each empty parameter overwrites msg, so the last failing check wins: with driverNo
            // and phoneNum both empty the phone message is shown.
            String msg = "";
            if(Utils.isEmpty(driverUserCode)){
                msg = Lang.as("司机用户代码不允许为空");
            }
            if(Utils.isEmpty(driverNo)){
                msg = Lang.as("司机代码不允许为空");
            }
            if(Utils.isEmpty(captainUserCode)){
                msg = Lang.as("车队长用户代码不允许为空");
            }
            if(Utils.isEmpty(bindStatus)){
                msg = Lang.as("绑定类型不允许为空");
            }
            if(Utils.isEmpty(phoneNum)){
                msg = Lang.as("司机手机号不允许为空");
            }
            // Any error goes to addBindCaptain's buffer, even when the request came from an unbind
            // link.
            if(!Utils.isEmpty(msg)){
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }
            // Recorded as a manual customer service operation.
            row.setValue("driver_user_code_", driverUserCode)
                    .setValue("captain_user_code_", captainUserCode)
                    .setValue("driver_no_", driverNo)
                    .setValue("opera_type_", CaptainDriverBindHistoryEntity.OperateType.客服手动操作)
                    .setValue("binding_status_", bindStatus);
            ServiceSign callLocal = FplServices.SvrCaptainDriver
                    .updateDriverCaptainBindStatus.callLocal(this, row);
            if(callLocal.isFail()){
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }
            // A status of 已绑定 is reported as a bind. Any other value is reported as an unbind.
            if(String.valueOf(BindingStatus.已绑定.ordinal()).equals(bindStatus)){
                buff2.setValue("msg", Lang.as("绑定成功"));
            }
            else {
                buff2.setValue("msg", Lang.as("解绑成功"));
            }
            // Success returns to otherInformation, which shows the message.
            return new RedirectPage(this, "FrmCorpDriver.otherInformation").put("phoneNum", phoneNum);
        }
    }

    /**
     * Bind history of a driver with captains, limited to the current corp.
     */
    public IPage captainBindHistory() {
        UICustomPage page = new UICustomPage(this);
        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage(Lang.as("司机手机号 不允许为空"));
        }
        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.otherInformation?phoneNum=%s", phoneNum), Lang.as("其他资料"));
        header.setPageTitle(Lang.as("车队长绑定记录"));

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.addLine(Lang.as("查询车队长与司机的当前和历史绑定记录"));

        // 查询司机ID
        {
            ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this,
                    DataRow.of("phone_num_", phoneNum));
            if (searchSvr.isFail())
                return page.setMessage(searchSvr.message());
            if (searchSvr.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到司机信息"));
            }
            DataRow row = searchSvr.dataOut().current();
            // History rows are fetched by the driver's user code found from the phone.
            ServiceSign svr = FplServices.SvrCaptainDriverBindHistory.search.callLocal(this,
                    DataRow.of("driver_user_code_", row.getString("driver_user_code_"), "corp_no_", getCorpNo()));
            if (svr.isFail())
                return page.setMessage(String.format(Lang.as("查询绑定历史记录失败 %s"), svr.message()));
            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField itField = new ItField(grid);
            // 车队长姓名
            AbstractField col1 = new StringField(grid, Lang.as("车队长姓名"), "captain_name_", 6)
                    .setAlign("center");
            // 车队长手机号
            AbstractField col2 = new StringField(grid, Lang.as("联系方式"), "captain_phone_", 6)
                    .setAlign("center");
            // 操作状态
            AbstractField col3 = new StringField(grid, Lang.as("操作类型"), "operate_type_", 6)
                    .createText((ds, html) -> {
                        CaptainDriverBindHistoryEntity.OperateType opera = ds.getEnum("operate_type_",
                                CaptainDriverBindHistoryEntity.OperateType.class);
                        boolean bindingStatus = ds.getBoolean("binding_status_");
                        // The label is the first four characters of the operate type name plus 绑定
                        // or 解绑; 客服手动操作 with binding true reads 客服手动绑定. Every OperateType name
                        // therefore needs at least four characters.
                        html.println(String.format("%s%s", opera.name().substring(0, 4), bindingStatus ? Lang.as("绑定") : Lang.as("解绑")));
                    }).setAlign("center");
            // 操作时间
            AbstractField col4 = new StringField(grid, Lang.as("操作时间"), "create_time_", 8)
                    .setAlign("center");
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField).setTable(true);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return page;
    }

    /**
     * Lists non-disabled drivers lacking documents. Each document cell links to its upload page
     * with backUrl and backUrlName pointing here, so those pages return to this list.
     */
    public IPage missAttachmentDriver() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看证件缺失的非停用司机"));

        header.addLeftMenu(FrmCorpDriver.class.getSimpleName(), Lang.as("司机资料维护"));
        header.setPageTitle(Lang.as("证件缺失司机"));

        VuiForm search = new VuiForm(jspPage.getContent());
        SsrFormStyleDefault formStyle = search.defaultStyle();
        search.strict(false);
        search.action("FrmCorpDriver.missAttachmentDriver");
        DataRow headIn = new DataRow();
        // 默认载入笔数
        headIn.setValue("maxRecord", 500);
        search.dataRow(headIn);
        int display;
        if (isPhone()) {
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName()+"_missAttachmentDriver_search");
        } else {
            display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName()+"_missAttachmentDriver_search_pc");
        }
        search.addBlock(formStyle.getString(Lang.as("司机姓名"), "name_")).display(display);
        search.addBlock(formStyle.getString(Lang.as("司机号码"), "phone_num_")).display(display);
        search.addBlock(formStyle.getString(Lang.as("载入笔数"), "maxRecord")).display(display);
        search.addBlock(formStyle.getSearchTextButton().field("searchText"));
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        // 查询证件
        ServiceSign svr = FplServices.SvrDriverDetalis.searchMissAttachment.callLocal(this, search.dataRow());
        // Document flags are columns named by the ObjType ordinal as text.
        DataSet dataOut = svr.dataOut();
        if (getClient().isPhone()) {
            jspPage.addScriptCode(html -> {
                html.println("initScrollBarHistory('main');");
            });
            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style1 = chunk.defaultStyle();
            SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
            var block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt());
            block1.slot1(style2.getCustomRowString(Lang.as("司机姓名"), "name_", () -> {
                String driverName = dataOut.getString("name_");
                return String.format("<span style='display: flex;'>%s</span>", escapeHtml(driverName));
            }));
            block1.slot2(style1.getOpera(() -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify").putParam("phoneNum",
                        dataOut.getString("phone_num_").trim()).putParam("backUrl",
                        "FrmCorpDriver.missAttachmentDriver").putParam("backUrlName", Lang.as("证件缺失司机"));
                // The detail link also passes backUrl, so modify()'s back link returns here.
                return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), dataOut.recNo());
            }));

            var block2 = new VuiBlock1101(chunk);
            block2.slot0(style1.getRowString(Lang.as("司机号码"), "phone_num_"));

            // 从业资格证，身份证，驾驶证 查询
            var block3 = new VuiBlock2101(chunk);
            block3.slot0(style2.getCustomRowString(Lang.as("身份证"), "sfz", () -> {
                // The identity card counts as present only when both sides exist; otherwise a 去补充
                // link opens idLicense.
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                // 确认缺失证件
                if (bool1 && bool2) {
                    return "-";
                }
                return String.format("<a href='FrmCorpDriver.idLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机"));
            }));
            block3.slot1(style2.getCustomRowString(Lang.as("驾驶证"), "jsz", () -> {
                // The licence needs both pages.
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证副页面.ordinal()));
                // 确认缺失证件
                if (bool1 && bool2) {
                    return "-";
                }
                return String.format("<a href='FrmCorpDriver.driverLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")),
                        "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机"));
            }));

            var block4 = new VuiBlock1101(chunk);
            block4.slot0(style2.getCustomRowString(Lang.as("从业资格证"), "cyzgz", () -> {
                // The qualification certificate is a single image.
                boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
                // 确认缺失证件
                if (bool) {
                    return "-";
                }
                return String.format("<a href='FrmCorpDriver.pqcLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机"));
            }));
        } else {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, Lang.as("司机姓名"), "name_", 6);
            new StringField(grid, Lang.as("司机号码"), "phone_num_", 6);
            // 从业资格证，身份证，驾驶证 查询
            OperaField opera1 = new OperaField(grid, Lang.as("身份证"), 4);
            opera1.setShortName("");
            opera1.createText((row, html) -> {
                // Same rule as the phone cards: both sides of the identity card must exist.
                boolean bool1 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                // 确认缺失证件
                if (bool1 && bool2) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", String.format("FrmCorpDriver.idLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s", escapeHtml(row.getString("driver_no_")), escapeHtml(row.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机")));
                }
            });

            OperaField opera2 = new OperaField(grid, Lang.as("驾驶证"), 4);
            opera2.setShortName("");
            opera2.createText((row, html) -> {
                boolean bool1 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证.ordinal()));
                boolean bool2 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证副页面.ordinal()));
                // 确认缺失证件
                if (bool1 && bool2) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", String.format("FrmCorpDriver.driverLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s", escapeHtml(row.getString("driver_no_")), escapeHtml(row.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机")));
                }
            });

            OperaField opera3 = new OperaField(grid, Lang.as("从业资格证"), 4);
            opera3.setShortName("");
            opera3.createText((row, html) -> {
                boolean bool = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
                // 确认缺失证件
                if (bool) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", String.format("FrmCorpDriver.pqcLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s", escapeHtml(row.getString("driver_no_")), escapeHtml(row.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机")));
                }
            });

            OperaField opera6 = new OperaField(grid, Lang.as("操作"), 4);
            opera6.setShortName("");
            opera6.setValue(Lang.as("内容"));
            // The PC opera link passes the same backUrl and backUrlName as the phone cards.
            opera6.createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify").putParam("phoneNum", ds.getString("phone_num_").trim()).putParam("backUrl", "FrmCorpDriver.missAttachmentDriver").putParam("backUrlName", Lang.as("证件缺失司机"));
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
            });
        }
        return jspPage;
    }


    /**
     * Hands function dispatch to the base form's default mechanism.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Watermark camera photos of one driver, filtered by dates and category.
     */
    public IPage watermarkCamera() {
        UICustomPage form = new UICustomPage(this);

        // 安装查看水印相册插件
        form.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        form.addSummerCssFile("css/viewer/viewer.min.css");
        form.addScriptCode(html -> {
            html.println("$('#grid table tbody').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
        });

        // 工具栏
        UIToolbar toolbar = form.getToolBar(this);

        {// 操作说明
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("该页面用于查询司机上传的水印相册"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.watermarkCamera")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmCorpDriver.modify")) {
                String driverNo = form.getValue(buff, "driverNo");
                // Errors redirect to the detail page with the message in its store; that page uses
                // the phone kept in its own buffer.
                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", Lang.as("司机编号不允许为空"));
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }
                DataSet ds = FplServices.SvrDriverInfoBase.search.callLocal(this,
                        new DataRow().setValue("driver_no_", driverNo)).dataOut();
                if (ds.eof()) {
                    buff2.setValue("msg", Lang.as("未查询到司机信息"));
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }

                UIHeader header = form.getHeader();
                header.addLeftMenu("FrmCorpDriver.modify?phoneNum=" + ds.getString("phone_num_"),
                        Lang.as("司机资料详情"));
                header.setPageTitle(Lang.as("司机水印相册"));

                Map<String, String> options = new LinkedHashMap<>();
                options.put("", Lang.as("请选择"));
                options.put("0", Lang.as("未分类"));
                options.put("1", Lang.as("装货磅单"));
                options.put("2", Lang.as("卸货磅单"));

                UIFormHorizontal search = form.createSearch(buff);
                // The search is limited to this driver's user code.
                search.current().setValue("driver_user_code_", ds.getString("driver_user_code_"));
                new DateField(search, Lang.as("起始日期"), "start_time_");
                new DateField(search, Lang.as("结束日期"), "end_time_");
                new OptionField(search, Lang.as("图片分类"), "category_").copyValues(options);

                new ButtonField(search.getButtons(), Lang.as("查询"), "opera", "submit");

                search.readAll();

                DataSet dataOut = DplServer.target(ApiWatermarkCamera.class).search(this, search.current().toDataSet());
                if (dataOut.isFail()) {
                    form.setMessage(dataOut.message());
                    return form;
                }
                // info_ holds JSON; its address_ is copied into a column for the grid.
                while (dataOut.fetch()) {
                    String info = dataOut.getString("info_");
                    DataRow infoData = new DataRow().setJson(info);
                    dataOut.setValue("address_", infoData.getString("address_"));
                }

                DataGrid dataGrid = form.createGrid(form.getContent(), dataOut);
                ItField it = new ItField(dataGrid);

                AbstractField src = new StringField(dataGrid, Lang.as("文件"), "src_", 3)
                        .createText((ds1, output) -> output.print("<img src='%s' style='width:40px;height:20px'/>",
                                ds1.getString("src_")));
                StringField address = new StringField(dataGrid, Lang.as("上传地址"), "address_", 10);
                StringField category = new StringField(dataGrid, Lang.as("图片分类"), "category_", 5);
                StringField remark = new StringField(dataGrid, Lang.as("备注"), "remark_", 8);
                StringField userName = new StringField(dataGrid, Lang.as("上传人"), "user_name_", 3);

                OperaField down = new OperaField(dataGrid);
                down.setValue(Lang.as("下载"));
                // The download link goes straight to the image's src_.
                down.createUrl((ds1, link) -> link.setSite(ds1.getString("src_")));

                if (form.isPhone()) {
                    down.setShortName("");
                    dataGrid.addLine().addItem(it, down);
                    dataGrid.addLine().addItem(src).setTable(true);
                    dataGrid.addLine().addItem(address).setTable(true);
                    dataGrid.addLine().addItem(category, userName).setTable(true);
                    dataGrid.addLine().addItem(remark).setTable(true);
                }

                String msg = form.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    form.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return form;
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);

        // Menu code and function code tell the import page which form and method run the import.
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");

        page.addColumn("driver_name_", Lang.as("司机姓名*"));
        page.addColumn("phone_num_", Lang.as("联系电话*"));
        page.addColumn("identity_card_", Lang.as("身份证号*"));
        page.addColumn("identity_issuing_authority_", Lang.as("身份证发证机关"));
        page.addColumn("identity_address_", Lang.as("身份证地址"));
        page.addColumn("start_time_", Lang.as("身份证有效期起"));
        page.addColumn("end_time_", Lang.as("身份证有效期止"));
        page.addColumn("patente_card_", Lang.as("驾驶证号"));
        page.addColumn("patente_no_", Lang.as("驾驶证编号"));
        page.addColumn("license_type_", Lang.as("准驾车型"));
        page.addColumn("license_address_", Lang.as("驾驶证发证机关"));
        page.addColumn("license_first_time_", Lang.as("驾驶证初领时间"));
        page.addColumn("license_start_time_", Lang.as("驾驶证有效期起"));
        page.addColumn("license_end_time_", Lang.as("驾驶证有效期止"));
        page.addColumn("business_qualification_no_", Lang.as("从业资格证号"));
        page.addColumn("qualification_start_date_", Lang.as("有效期起"));
        page.addColumn("qualification_end_date_", Lang.as("有效期止"));
        page.addColumn("q_issuing_authority_", Lang.as("从业证发证机关"));
        page.addColumn("type_", Lang.as("员工类型"));
        page.addColumn("payee_name_", Lang.as("车队长姓名"));
        page.addColumn("payee_id_card_", Lang.as("车队长身份证号"));
        page.addColumn("fleet_name_", Lang.as("所属车队"));
        page.addColumn("plate_name_", Lang.as("所有人"));
        page.addColumn("archives_no_", Lang.as("档案编号"));

        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        // Each row is checked first: name and identity card go to the identity check, and a
        // failure rejects the row before anything is saved.
        ServiceSign driverSvr = ApiServices.SvrIdentityCheck.execute.callLocal(handle,
                new DataRow().setValue("name_", dataRow.getString("driver_name_"))
                        .setValue("identity_card_", dataRow.getString("identity_card_")));
        if (driverSvr.isFail()) {
            return new ImportResult(false, 0, driverSvr.dataOut().message(), new Object[0]).fail();
        }

        // Then the row is imported; process, UID_ and msg from the result become the ImportResult.
        ServiceSign svr = FplServices.SvrDriverDetalis.importExcelForRow.callLocal(handle, dataRow);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message(), new Object[0]).fail();
        }
        return new ImportResult(svr.dataOut().getBoolean("process"),
                svr.dataOut().getInt("UID_"),
                svr.dataOut().getString("msg"),
                new Object[0]);
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

        // 生成导入日志
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IM);
        EntityOne.open(handle, ImportLogEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】此单号已存在！！"), tbNo)))
                .orElseInsert(log -> {
                    log.setFileName_(importFileEntity.getFile_name_());
                    log.setTbNo_(tbNo);
                    log.setAmount_(0d);
                    log.setInvoiceAmount_(0d);
                    log.setImportTotal_(importFileEntity.getImport_total_row_());
                    log.setImportType_(ImportLogEntity.ImportType.司机);
                });
    }

}
