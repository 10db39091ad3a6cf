/*
 * Serves the pages for listing, viewing and editing vehicle registrations. These cover the license
 * and photo attachments, head-to-trailer bindings, driver bindings, and Excel import and export.
 * Most page methods build a UI from one or more service results (searchNew,
 * SvrPCarRegistrationBase.search, SvrEnclosure, the binding services) and render a phone layout or
 * a PC layout. Action methods that change data usually end in a RedirectPage; before redirecting,
 * they store a one-shot "msg" in the target page's per-user MemoryBuffer, and the target page
 * shows it and clears it. The optional Plugin_FrmPCarRegistration_execute can add search fields,
 * grid columns, footer buttons and upload fields, or take over whole actions. In the import
 * pipeline, importExcel2 declares the columns, importBefore fills the name-to-code maps,
 * importExecute handles one row at a time using those maps, and importAfter writes an
 * ImportLogEntity.
 */
package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.ImportLogEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.entity.TrailerBindingRecordEntity;
import com.sytenix.npl.forms.ui.PlateStatusField;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import com.sytenix.npl.services.SvrPCarRegistration;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import jxl.write.WriteException;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.config.StdCommon;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.excel.ImportExcelPage;
import site.obvoro.common.admin.other.excel.ImportResult;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.common.admin.utils.BuildTBNo;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.ScrollMutiPage;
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
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiCategoryCommon;
import site.obvoro.csp.api.ApiOurInfo;
import site.obvoro.csp.api.CspServer;

/**
 * Form that manages vehicle registration data.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    /**
     * Company-info cache. isPermit(corpNo) decides whether execute shows the import link and the
     * add button, and getShortName supplies the group name shown on the acquisitionInformation
     * page.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Both maps start empty and are instance fields, so with prototype scope each form instance
     * Spring creates gets its own copies.
     */
    //车辆类型缓存Map(key=车辆类型名称,value=车辆类型代码)
    public Map<String, String> carTypeMap = new HashMap<>(); //车辆类型
    //车辆能源类型缓存Map(key=车辆能源类型名称,value=车辆能源代码)
    public Map<String, String> energyMap = new HashMap<>(); // 动力来源
    /**
     * Supplies image URLs: the plate warning and error icons in the PC grid, the template pictures
     * for each upload widget, the no-data pictures on the modify cards, and the fallback picture
     * used when a preview fails to load.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Main list page. It builds toolbar help, a count and links, then a search form whose values
     * are kept in a per-user buffer. It queries searchNew with the form's row and renders the
     * result as a 50-row scrolling chunk on phones or a 500-row-per-page grid on PCs. The export
     * link carries the service id and export key of the same query, so an export follows the
     * search the user is looking at.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmBatchSend.css");
        page.addScriptFile("js/FrmDriverAndCar.js");

        // 页头
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("车辆资料管理"));

        // 工具条
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看所有的车辆信息，点击内容查看该车辆的详情信息"));
        // The plugin is optional. Every later use in this method goes through ifPresent, so
        // without a plugin the page still renders, just without the plugin's extra search blocks,
        // help lines, grid columns and footer buttons.
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        UIFooter footer = page.getFooter();

        // The count is read only when carDataStat succeeds. On failure carTotal stays 0 and the
        // page still renders. The int from car_total_ is widened to double because that is what
        // StrongItem.setValue receives here.
        ServiceSign carStat = FplServices.SvrPCarRegistration.carDataStat.callLocal(this);
        double carTotal = 0;
        if (carStat.isOk()) {
            carTotal = carStat.dataOut().head().getInt("car_total_");
        }
        // 数据统计
        UISheetLine countSection1 = new UISheetLine(toolbar);
        countSection1.setCaption(Lang.as("数据统计"));
        new StrongItem(countSection1).setName("车辆数量(未停用)").setValue(carTotal);

        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean childCorp = companyGroupInfo.isChildCorp();

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // The import link needs two checks together: the corp must pass ourInfoList.isPermit and
        // must not be a child company of a group. The add button in the footer uses the same two
        // checks.
        if (ourInfoList.isPermit(getCorpNo()) && !childCorp) {
            section1.addUrl().setName(Lang.as("导入车辆资料")).setSite("FrmPCarRegistration.importExcel2");
        }
        // The statistics report link is added only when the current corp number equals the literal
        // "222018". statisticsCar itself does not repeat this check.
        if (getCorpNo().equals("222018")) {
            section1.addUrl().setName(Lang.as("车辆统计报表")).setSite("FrmPCarRegistration.statisticsCar");
        }
        // Group corps get a link to groupCarCheck. That method delegates to the plugin, or shows a
        // not-ready notice when no plugin exists.
        if (companyGroupInfo.isGroupCorp()) {
            section1.addUrl().setName(Lang.as("集团车辆数据检查")).setSite("FrmPCarRegistration.groupCarCheck");
        }
        // Goes to another form with tab=0. The second link goes to missAttachmentCar, which lists
        // cars that are not stopped and lack license images.
        section1.addUrl().setName(Lang.as("下月证件到期车辆")).setSite("FrmExpiredLicenses").putParam("tab", "0");
        section1.addUrl().setName(Lang.as("证件缺失车辆")).setSite("FrmPCarRegistration.missAttachmentCar");
        // 车辆统计
        if ("222030".equals(this.getCorpNo())) {
            //活跃车数和车次
            new StrongItem(countSection1).setName("<br/>活跃车数").setValue(11237).setUnit(Lang.as(" 辆"));
            new StrongItem(countSection1).setName(Lang.as("车次")).setValue(20168).setUnit(Lang.as(" 辆次"));
        }

        // buff holds this page's search state and the one-shot "msg" written by redirecting
        // actions. buffModify is the buffer that modify reads its values from; its "origin" key is
        // cleared further down. Both buffers are closed by try-with-resources when the block
        // exits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration"); MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify")) {
            VuiForm search = new VuiForm(page.getContent());
            // Binding the form to buff lets the last submitted search come back when the user
            // returns to the list.
            search.buffer(buff);
            search.strict(false); // 搜索条件可为空
            search.action("FrmPCarRegistration");

            DataRow headIn = new DataRow();
            // The row limit starts at 500. It travels to searchNew inside the search row and can
            // be changed through the maxRecord field that the tab block exposes.
            headIn.setValue("maxRecord", 500);
            // Applied to each optional search block below. Phones start with those blocks hidden
            // (ViewDisplay.默认隐藏); PCs switch to ViewDisplay.选择显示. Each template id is the class's
            // simple name plus a suffix.
            int searchDisplay = ViewDisplay.默认隐藏.ordinal();
            search.dataRow(headIn);
            if (isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                searchDisplay = ViewDisplay.选择显示.ordinal();
                // 定制电脑版搜索面板模板
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 增加默认行样式
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 固定条件区
            String tabs = page.getValue(buff, "tabs");
            // The chosen tab is copied into headIn. headIn is the row the search form uses, so the
            // tab strip renders the tab as selected and the query sees it.
            headIn.setValue("tabs", tabs);
            // A LinkedHashMap keeps the tabs in insertion order. The empty key means no filter
            // ("全部"). The four business-type tabs are left out in the net version, but the
            // stopped-car tab with key "4" is added in both cases.
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("", Lang.as("全部"));
            if (!UIEnclosureDom.isNetVersion) {
                tabMaps.put("0", Lang.as("自有"));
                tabMaps.put("1", Lang.as("挂靠"));
                tabMaps.put("2", Lang.as("托管"));
                tabMaps.put("3", Lang.as("租赁"));
            }
            tabMaps.put("4", Lang.as("已停用"));

            // Keys "0" to "3" filter by an AffiliatedType ordinal; key "4" filters status_ by
            // CarStatus.已停用's ordinal. Any other key, including the empty "全部" key, adds no
            // filter. Example: tabs="2" writes AffiliatedType.托管.ordinal() into affiliated_type_
            // of headIn, because search.dataRow() is headIn.
            switch (tabs) {
                case "0":
                    search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.自有.ordinal());
                    break;
                case "1":
                    search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
                    break;
                case "2":
                    search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.托管.ordinal());
                    break;
                case "3":
                    search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.租赁.ordinal());
                    break;
                case "4":
                    search.dataRow().setValue("status_", PCarRegistrationEntity.CarStatus.已停用.ordinal());
                    break;
                default:
                    break;
            }
            SsrFormStyleExtends searchStyle = new SsrFormStyleExtends();
            // getSearchTabs ties the tab strip to the "tabs" field together with the free-text
            // field search_text_ and maxRecord; toMap supplies the tab captions.
            search.addBlock(searchStyle.getSearchTabs("tabs", "search_text_", "maxRecord")).toMap(tabMaps);

            // 车辆结构
            Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
            vehicleFabricMap.put("", Lang.as("请选择车辆结构"));
            // The option keys are enum ordinals written as strings, after an empty "please choose"
            // key. The first VehicleFabric constant gets key "0", the next "1", and so on, so the
            // search row carries an ordinal rather than a name. The load-status and
            // acquisition-status maps below follow the same rule.
            for (var item : BaseCarInfoEntity.VehicleFabric.values()) {
                vehicleFabricMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("车辆结构"), "vehicle_fabric_").toMap(vehicleFabricMap)).display(searchDisplay);

            // 装载状态
            Map<String, String> loadStatusMap = new LinkedHashMap<>();
            loadStatusMap.put("", Lang.as("请选择装载状态"));
            for (var item : PCarRegistrationEntity.LoadStatus.values()) {
                loadStatusMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("装载状态"), "load_status_").toMap(loadStatusMap)).display(searchDisplay);

            // 购置状态
            Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
            acquisitionStatusMap.put("", Lang.as("请选择购置状态"));
            for (var item : PCarRegistrationEntity.AcquisitionStatus.values()) {
                acquisitionStatusMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("购置状态"), "acquisition_status_").toMap(acquisitionStatusMap)).display(searchDisplay);

            // 车队搜索
            search.addBlock(formStyle.getString(Lang.as("车队"), "fleet_num_").dialog("showFleetDialog").readonly(true)).display(searchDisplay);

            // The plugin may add search blocks. This runs before loadConfig and readAll, so any
            // plugin field is already in place when request values are read.
            plugins.ifPresent(item -> item.execute_addSearch(page, search));

            search.loadConfig(this);
            // From here on, search.dataRow() holds the user's filters. The same row goes to
            // searchNew, to the plugin's section and grid hooks, and to the footer hook.
            search.readAll(getRequest(), "submit");

            ServiceSign carSvr = FplServices.SvrPCarRegistration.searchNew.callLocal(this, search.dataRow());
            // On failure only the message is shown. The toolbar already built stays on the page,
            // but there is no list and no export link.
            if (carSvr.isFail()) {
                return page.setMessage(carSvr.message());
            }
            DataSet carInfo = carSvr.dataOut();

            // The plugin may add help lines based on the filters that were actually applied.
            plugins.ifPresent(item -> item.execute_addSection(search.dataRow(), section));

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            // The phone branch adds calculated fields and renders a VuiChunk. The PC branch builds
            // a DataGrid. Both read the same carInfo.
            if (getClient().isPhone()) {
                // Registers page script to keep the scroll position of the main area. The PC
                // branch does the same for '.scrollArea'.
                page.addScriptCode(html -> {
                    html.println("initScrollBarHistory('main');");
                });
                // The calculated bind_driver_url_ field is added only when the result has rows.
                // Its text is read by the "绑定司机" slot further down.
                if (!carInfo.eof()) {
                    carInfo.fields().add("bind_driver_url_").onGetText(data -> {
                        DataRow source = data.source();
                        // Trailer bodies (VehicleFabric.挂车厢) get empty text, and the slot then
                        // shows nothing. Other cars link to the driver's edit page when driver_no_
                        // has a value, otherwise to carDriverBinding for this car.
                        if (!BaseCarInfoEntity.VehicleFabric.挂车厢.name().equals(source.getString("vehicle_fabric_"))) {
                            //车头才需要绑定司机
                            if (source.hasValue("driver_no_")) {
                                return new UrlRecord()
                                        .setSite("FrmCorpDriver.modify")
                                        .putParam("driverNo", source.getString("driver_no_"))
                                        .putParam("phoneNum", source.getString("phone_num_"))
                                        .putParam("driverCorp", getCorpNo())
                                        .getUrl();
                            } else {
                                UrlRecord urlRecord = new UrlRecord()
                                        .setSite("FrmPCarRegistration.carDriverBinding")
                                        .putParam("carNum", source.getString("car_num_"))
                                        .putParam("carNo", source.getString("car_no_"));
                                return urlRecord.getUrl();
                            }
                        } else {
                            return "";
                        }
                    });
                }

                // 设置一个 最大过期标识
                carInfo.fields().add("max").onGetText(data -> {

                    int max = 0;

                    // Both license states come from enum fields in the service rows. max takes the
                    // larger ordinal, so by the scale in the comment below, vehicle 0 and
                    // transport 2 gives "2". The result is a string, which the plate slot reads
                    // back with getInt.
                    LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = data.source().getEnum("checkVehicleLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                    LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = data.source().getEnum("checkTransportLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);

                    // 证件过期状态 0尚未过期 1即将过期 2 已经过期
                    max = Math.max(checkVehicleLicense.ordinal(), checkTransportLicense.ordinal());

                    return String.valueOf(max);
                });


                // 输出至 VuiChunk
                VuiChunk chunk = new VuiChunk(form);
                // strict(false) lets the blocks show fields that may not be defined in the
                // dataset's field list.
                chunk.dataSet(carInfo);
                chunk.strict(false);
                // The phone list loads 50 rows at a time through ScrollMutiPage. The PC grid below
                // shows 500 per page.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(chunkStyle.getIt());
                // The captions are translated once, outside the slot callbacks, because the
                // callbacks run again for every rendered row.
                String lang = Lang.as("（证件即将过期）");
                String lang2 = Lang.as("（证件已经过期）");
                // The callback reads carInfo's current row, so it gives per-row output while the
                // chunk walks carInfo. car_num_ is escaped before use. max 1 appends an orange
                // note and max 2 a red one; any other value adds nothing.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("车牌号"), "car_num_", () -> {
                    String html = escapeHtml(carInfo.getString("car_num_"));
                    int max = carInfo.getInt("max");

                    if (max == 1) {
                        html += new UISpan(null).setText(lang).setCssStyle("color: orange;").toString();
                    } else if (max == 2) {
                        html += new UISpan(null).setText(lang2).setCssStyle("color: red;").toString();
                    }

                    return html;
                }));
                // The edit link puts carNo and carNum into the query string with String.format.
                line1.slot2(chunkStyle.getOpera(() -> {
                    return String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s",
                            carInfo.getString("car_no_"), carInfo.getString("car_num_"));
                }));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("车队"), "fleet_num__name"));
                line2.slot1(chunkStyle.getString(Lang.as("状态"), "status_"));

                String lang3 = Lang.as("去绑定");
                // An empty bind_driver_url_ (trailer bodies) gives an empty cell. Otherwise the
                // link text is the driver's name, or "去绑定" when driver_name_ is empty. Either way
                // it points at the URL computed in the calculated field.
                line2.slot2(styleCommon.getCustomRowString(Lang.as("绑定司机"), "bind_driver_url_", () -> {
                    if (Utils.isEmpty(carInfo.current().getText("bind_driver_url_"))) {
                        return "";
                    }
                    UIUrl link = new UIUrl(null).setSite(carInfo.current().getText("bind_driver_url_"));
                    if (Utils.isEmpty(carInfo.getString("driver_name_"))) {
                        link.setText(lang3);
                    } else {
                        link.setText(carInfo.getString("driver_name_"));
                    }

                    return link.toString();
                }));

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(chunkStyle.getString(Lang.as("挂车车牌号"), "binding_num_"));
                line3.slot1(chunkStyle.getString(Lang.as("车辆结构"), "vehicle_fabric_"));
                line3.slot2(chunkStyle.getString(Lang.as("核定载重"), "approved_load_"));

                VuiBlock2201 line4 = new VuiBlock2201(chunk);
                line4.slot0(chunkStyle.getString(Lang.as("购置信息"), "acquisition_status_"));
                line4.slot1(chunkStyle.getString(Lang.as("车辆优先级"), "sort_"));
                // Gives the two slots of this block a 1:2 width ratio.
                line4.ratio(1, 2);

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                line5.slot0(chunkStyle.getRowString(Lang.as("财产所有者"), "plate_name_"));
            } else {
                DataGrid grid = page.createGrid(form, carInfo);
                // This grid shows up to 500 rows per page, the same as the default maxRecord in
                // the search row.
                grid.getPages().setPageSize(500);

                // 序号
                new ItField(grid);
                // 车队
                new StringField(grid, Lang.as("车队"), "fleet_num__name", 6);

                // 车牌号
                var plateNumber = new PlateStatusField(grid, Lang.as("车牌号"), "car_num_", 9);
                // Appends an icon next to the plate. max 1 shows the warning icon, 2 or 3 the
                // error icon, and 0 nothing. The icon links to modify, and its title lists only
                // the licenses that are not 尚未过期. Example: vehicle 即将过期 and transport 尚未过期 give
                // max 1, the warning icon, and the title text "行驶证即将过期" followed by an empty
                // second line.
                plateNumber.appendText((record, html) -> {
                    String imgSrc = "";
                    boolean display = false;
                    int max = 0;


                    LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = record.getEnum("checkVehicleLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                    LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = record.getEnum("checkTransportLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);

                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmPCarRegistration.modify")
                            .putParam("carNo", record.getString("car_no_"))
                            .putParam("carNum", record.getString("car_num_"));


                    // 证件过期状态 0尚未过期 1即将过期 2 已经过期
                    max = Math.max(checkVehicleLicense.ordinal(), checkTransportLicense.ordinal());

                    // A switch with no default: max 0 leaves display false, so no anchor is
                    // printed for cars with both licenses valid.
                    switch (max) {
                        case 1:
                            imgSrc = imageConfig.PlateNumber_Icon_Warn();
                            display = true;
                            break;
                        case 2://2/3 都是证件过期，都要进行提示
                        case 3:
                            imgSrc = imageConfig.PlateNumber_Icon_Error();
                            display = true;
                            break;
                    }

                    if (display) {
                        String vehicleLicenseMsg = "";
                        String transportLicenseMsg = "";

                        // Each message is formatted from a translated pattern with the enum
                        // constant's name, and stays empty when that license is 尚未过期.
                        vehicleLicenseMsg = (checkVehicleLicense == LicenseExpirationCheckUtils.ExpirationEnum.尚未过期) ? "" : String.format(Lang.as("行驶证%s"), checkVehicleLicense.name());
                        transportLicenseMsg = (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 == checkTransportLicense) ? "" : String.format(Lang.as("道路运输证%s"), checkTransportLicense.name());

                        // The title holds both messages separated by a newline. The href is built
                        // by UrlRecord from car_no_ and car_num_.
                        html.print("<a title='%s\n%s' href='%s'>\n" +
                                        "    <img style='width: 18px;height: 18px;' src='%s'>\n" +
                                        "</a>\n",
                                vehicleLicenseMsg, transportLicenseMsg, build.getUrl(), imgSrc);
                    }

                });
                // The net version hides the affiliated-type marker of the plate field and narrows
                // the column from 9 to 8.
                if (UIEnclosureDom.isNetVersion) {
                    plateNumber.hideAffiliatedType();
                    plateNumber.setWidth(8);
                }

                // 财产所有者
                new StringField(grid, Lang.as("财产所有者"), "plate_name_", 6);
                // 挂车车牌号
                var bindingNumField = new StringField(grid, Lang.as("挂车车牌号"), "binding_num_", 5);
                // The cell is wrapped in a span whose class suffix is affiliated_type_, so the
                // stylesheet can mark the business type. Both the class suffix and the plate
                // number are escaped.
                bindingNumField.createText((record, html) -> {
                    var bindingNum = record.getString("binding_num_");
                    html.print(
                            "<span class='affiliatedType affiliatedType-%s'>%s</span>",
                            escapeHtml(record.getString("affiliated_type_")),
                            escapeHtml(bindingNum));
                });

                // 车辆结构
                StringField col4 = new StringField(grid, Lang.as("车辆结构"), "vehicle_fabric_", 4);
                col4.setAlign("center");
                // 核定载重
                StringField col5 = new StringField(grid, Lang.as("核定载重"), "approved_load_", 4);
                col5.setAlign("center");
                // 购置状态
                StringField col7 = new StringField(grid, Lang.as("购置信息"), "acquisition_status_", 4);
                col7.setAlign("center");
                // 状态
                new StringField(grid, Lang.as("状态"), "status_", 4);
                // 派车优先级
                StringField col9 = new StringField(grid, Lang.as("派车优先级"), "sort_", 4);
                col9.setAlign("center");

                // 绑定司机
                StringField driverCol = new StringField(grid, Lang.as("绑定司机"), "driver_name_", 4);
                // Applies the same rule as the phone field bind_driver_url_. Trailer bodies print
                // nothing. Cars with a driver_no_ link to the driver's edit page, showing the
                // escaped name; the rest link to carDriverBinding. Both links open in a new tab.
                driverCol.setAlign("center").createText((ds, html) -> {
                    if (BaseCarInfoEntity.VehicleFabric.挂车厢.name().equals(ds.getString("vehicle_fabric_"))) {
                        //挂车厢就不需要出来绑定司机
                    } else {
                        //车头才需要绑定司机
                        if (ds.hasValue("driver_no_")) {
                            html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    new UrlRecord()
                                            .setSite("FrmCorpDriver.modify")
                                            .putParam("driverNo", ds.getString("driver_no_"))
                                            .putParam("phoneNum", ds.getString("phone_num_"))
                                            .putParam("driverCorp", getCorpNo())
                                            .getUrl(),
                                    escapeHtml(ds.getString("driver_name_")));
                        } else {
                            html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    new UrlRecord()
                                            .setSite("FrmPCarRegistration.carDriverBinding")
                                            .putParam("carNum", ds.getString("car_num_"))
                                            .putParam("carNo", ds.getString("car_no_"))
                                            .getUrl(),
                                    Lang.as("去绑定"));
                        }
                    }
                });
                // Runs before the 操作 column and the detail line are created. Plugin columns
                // therefore come before 操作 and are counted in the colspan set below.
                plugins.ifPresent(item -> item.execute_addGrid(grid, form, search.dataRow()));

                // 操作
                OperaField opera = new OperaField(grid, Lang.as("操作"), 4);
                // The link text is "内容". The href is set in the callback for each row.
                opera.setName(Lang.as("操作")).setValue(Lang.as("内容")).createUrl((ds, url) -> {
                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmPCarRegistration.modify")
                            .putParam("carNo", ds.getString("car_no_"))
                            .putParam("carNum", ds.getString("car_num_"));
                    // Instead of a plain href, the link calls the page script saveOperaLinkTo with
                    // the modify URL and the row's record number.
                    url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
                });

                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("检测备注"), "detection_notes_");
                // The notes cell spans as many columns as the master line has fields. That is why
                // this call has to come after every column, including plugin ones, has been added.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());//要放到最后
                // Keeps the grid area's scroll position, the PC counterpart of the script in the
                // phone branch.
                page.addScriptCode(html -> {
                    html.println("initScrollBarHistory('.scrollArea');");
                });
                // 数据为空时不显示这一行
                grid.setBeforeOutput(line1 -> {
                    // The notes row is hidden when detection_notes_ is empty, so cars without
                    // notes take one row.
                    line1.setVisible(!Utils.isEmpty(line1.dataSet().getString("detection_notes_")));
                });
            }
            {
                // The export link carries carSvr's id and export key, so export runs the same
                // query the list just showed.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName(Lang.as("导出车辆资料"))
                        .setSite("FrmPCarRegistration.export")
                        .putParam("service", carSvr.id()).putParam("exportKey", carSvr.getExportKey());
            }

            // Shows a one-shot message and clears it. Redirecting actions such as
            // batchAllowToTrafficBureau write "msg" into this buffer before sending the user back
            // here.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Clears modify's "origin" so that, when no backUrl is given, modify's back link falls
            // through to the list page.
            buffModify.setValue("origin", "");
            // Same two checks as the import link: a permitted corp that is not a child company
            // gets the add button leading to append2.
            if (ourInfoList.isPermit(getCorpNo()) && !new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "FrmPCarRegistration.append2");
            }
            plugins.ifPresent(item -> item.execute_addFooter(footer, form, search.dataRow()));
            // Kanban-type clients get a footer button that goes back in browser history.
            if ("kanban".equals(this.getClient().getDevice())) {
                footer.addButton(Lang.as("返回"), "javascript:history.go(-1)");
            }
        }
        return page;
    }

    /**
     * A null input returns an empty string. The five characters &, <, >, " and ' are replaced, so
     * the result fits in text and in single- or double-quoted attributes. For example, A&B<1>
     * becomes A&amp;B&lt;1&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The builder starts at the input's length and grows as escapes add characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public IPage batchAllowToTrafficBureau() {
        // When a plugin exists, it handles the whole action and its page is returned. Without one,
        // a not-ready notice is stored in the list page's buffer, and the redirect to the list
        // shows it once.
        Optional<Plugin_FrmPCarRegistration_execute> result = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);
        if (result.isPresent()) {
            return result.get().batchAllowToTrafficBureau(this);
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
                buff.setValue("msg", Lang.as("功能还在开发中！"));
            }
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    /**
     * Writes a one-year history entry naming the user, then hands the export to ExportExcelQueue
     * under this form's export function. The service and exportKey request values come from the
     * link built in execute.
     */
    @Permission("logistics.data.car")
    @Operators("export")
    public IPage export() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, getSession().getUserName() + Lang.as(" 执行了车辆导出"));
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.export");
    }

    /**
     * Same as export, but logged as a difference export and queued under the exportDiff function
     * name.
     */
    @Permission("logistics.data.car")
    @Operators("export")
    public IPage exportDiff() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, getSession().getUserName() + Lang.as(" 执行了车辆差异数据导出"));
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.exportDiff");
    }

    /**
     * New-car page. It prefills defaults, finds the default energy type, and builds two upload
     * widgets for the front and back of the driving license, with their fields. A car number is
     * generated before saving, and the uploads and the save button share it.
     */
    public IPage append2() throws DataQueryException, ServiceExecuteException {
        Vine012Upload page = new Vine012Upload(this);
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传车辆资料信息"));

        //创建表单
        UIForm form = new UIForm(page.getContent());

        //设置一些默认值
        DataRow dataRow = new DataRow();
        // Defaults for a new car: the yellow plate color code, ordinary vehicle structure, and
        // zero for preparation quality, approved load and total mass.
        dataRow.setValue("color_code_", BaseCarInfoEntity.ColorCode.黄色.getCode());
        dataRow.setValue("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.普通车辆);
        dataRow.setValue("preparation_quality_", "0");
        dataRow.setValue("approved_load_", "0");
        dataRow.setValue("total_mass_", "0");

        //查询 默认车辆能源类型
        DataSet categoryDs = CspServer.target(ApiCategoryCommon.class).search(this, DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", Lang.as("柴油"), "corp_no_", "000000").toDataSet());
        if (categoryDs.isFail())
            throw new RuntimeException(categoryDs.message());

        if (!categoryDs.eof()) {
            dataRow.setValue("car_energy_type_", categoryDs.getString("code_"));
            dataRow.setValue("car_energy_type__name", categoryDs.getString("name_"));
        }

        //行驶证正面
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, imageConfig.FrmAuthList_Vehicle_obverse());
        // Both upload widgets are bound to the same dataRow, so the defaults above show in
        // whichever widget has the field.
        idCard.setDataRow(dataRow);
        // The hidden isAppend=1 is posted with the form. The edit pages for existing cars do not
        // add it.
        form.addHidden("isAppend", "1");
        new StringField(idCard, Lang.as("车牌号"), "car_num_").setShowStar(true);
        new OptionField(idCard, Lang.as("车牌颜色"), "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, Lang.as("使用性质"), "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, Lang.as("车辆结构"), "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, Lang.as("车辆类型"), "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, Lang.as("所有人"), "plate_name_");
        new StringField(idCard, Lang.as("车辆识别代码"), "car_id_code_");

        new DateField(idCard, Lang.as("注册日期"), "registration_date_");
        new DateField(idCard, Lang.as("发证日期"), "date_of_issue_");
        new StringField(idCard, Lang.as("发动机号码"), "engine_no_");
        new StringField(idCard, Lang.as("发证机关"), "issuing_authority_");
        new StringField(idCard, Lang.as("车辆品牌"), "car_brand_");

        // Upload URL for OCR of the front image: objType is the ObjType ordinal, type is the
        // vehicle Type ordinal, and upType is "add".
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        // The car number is generated now, before any save. Uploads are attached to it, and the
        // same value is passed to batchSave, so attachments and the record share one key.
        String carNo = SvrPCarRegistration.getCarNo(this);
        url.putParam("objCode", carNo);
        // Defaults to the current corp when the request has no corpNoWant.
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());

        //行驶证背面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, imageConfig.FrmAuthList_Vehicle_reverse());
        new DateField(idCardReverse, Lang.as("强制报废期止"), "mandatory_scrap_date_");
        new StringField(idCardReverse, Lang.as("证芯编号"), "chip_no_");
        new StringField(idCardReverse, Lang.as("装备质量"), "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, Lang.as("车辆能源类型"), "car_energy_type_").setDialog("showCenterCategoryDialog", new String[]{String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000"});
        new StringField(idCardReverse, Lang.as("车辆颜色"), "car_color_");

        // The same UrlRecord is reused, and only objType is replaced. The back side therefore
        // keeps type, upType, objCode and corpNoWant from the front.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setDataRow(dataRow);

        // 批量保存
        new UIDiv(form).setCssClass("submitErrorTips");
        // The save button calls the page script batchSave with the generated car number. It starts
        // with the "disabled" class, and the submitErrorTips div above it is empty.
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\")", carNo)).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * Edit page for the driving license of an existing car, chosen by carNum. It loads the car,
     * lists existing front and back images including replacements, and binds both widgets to the
     * car row. Child companies of a group see the widgets read-only.
     */
    public IPage driveLicense() throws DataQueryException {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆行驶证相关资料信息"));

        //创建表头
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        //创建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = getRequest().getParameter("backUrl");
        // backUrl is dropped unless it passes isRelativeUrl, so the header and the save button
        // only use relative targets.
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
        String backUrlName = getRequest().getParameter("backUrlName");
        // Both backUrl and backUrlName are needed for a custom back link. Otherwise the link
        // returns to modify for this car.
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle(Lang.as("车辆行驶证资料"));

        // The car is looked up by plate number alone; the carNo parameter is used only for
        // attachments and links.
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
        if (carSvr.isFail()) {
            return page.setMessage(carSvr.message());
        }
        // An empty result stops the page with a message naming the plate.
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));
        }
        DataRow carRow = carSvr.dataOut().current();

        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        // Child companies of a group get read-only upload widgets, here and on the other license
        // pages.
        boolean isChild = companyGroupInfo.isChildCorp();
        //上传行驶证正面
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, imageConfig.FrmAuthList_Vehicle_obverse());
        // Lists the front images of this car, including replacements, keyed by carNo.
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证))
                .dataOut();
        while (accessorySet.fetch()) {
            // status_ 0 marks the current image. recNo is 1-based while the widget index is
            // 0-based: a third record with status 0 gives index 2. When several rows have status
            // 0, the last one sets the index.
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        // Field values come from the stored car row, and the plate is read-only because the page
        // looks the car up by it.
        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, Lang.as("车牌号"), "car_num_").setReadonly(true);
        new OptionField(idCard, Lang.as("车牌颜色"), "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, Lang.as("使用性质"), "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, Lang.as("车辆结构"), "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, Lang.as("车辆类型"), "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, Lang.as("所有人"), "plate_name_");
        new StringField(idCard, Lang.as("车辆识别代码"), "car_id_code_");

        new DateField(idCard, Lang.as("注册日期"), "registration_date_");
        new DateField(idCard, Lang.as("发证日期"), "date_of_issue_");
        new StringField(idCard, Lang.as("发动机号码"), "engine_no_");
        new StringField(idCard, Lang.as("发证机关"), "issuing_authority_");
        new StringField(idCard, Lang.as("车辆品牌"), "car_brand_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        // Sets the service the widget uses to re-run recognition on an image already uploaded.
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        //上传行驶证背面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, imageConfig.FrmAuthList_Vehicle_reverse());
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证反面))
                .dataOut();
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCardReverse.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCardReverse.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCardReverse.setEnableSetMainImage(true);
        new DateField(idCardReverse, Lang.as("强制报废期止"), "mandatory_scrap_date_");
        new StringField(idCardReverse, Lang.as("证芯编号"), "chip_no_");
        new StringField(idCardReverse, Lang.as("装备质量"), "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, Lang.as("车辆能源类型"), "car_energy_type_").setDialog("showCenterCategoryDialog", new String[]{String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000"});
        new StringField(idCardReverse, Lang.as("车辆颜色"), "car_color_");

        // Only objType changes for the back side; the other URL parameters stay the same as for
        // the front.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCardReverse.setDataRow(carRow);
        idCardReverse.setReadonly(isChild);

        // 批量保存
        new UIDiv(form).setCssClass("submitErrorTips");
        // jsText encodes carNo and the return target before they go into the onclick string.
        // Without a valid backUrl, the target is modify.
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsText(carNo), jsText(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }

    private static String jsText(String value) {
        // String.valueOf turns null into the text "null" instead of failing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * 车辆道路运输证信息
     *
     * @return 车辆道路运输证
     */
    public IPage wayLicense() {
        // Edit page for the road transport certificate. It follows the same steps as driveLicense
        // (back link check, car lookup, attachment list, read-only for child companies) with one
        // upload widget for the front of the certificate.
        Vine012Upload page = new Vine012Upload(this);
        // 引用图片识别前台js
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆道路运输证相关资料信息"));
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        String backUrl = getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
        String backUrlName = getRequest().getParameter("backUrlName");

        // Same back-link rule as driveLicense: a custom link needs both a relative backUrl and a
        // backUrlName.
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName))
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        else header.addLeftMenu(backUrl, backUrlName);
        header.setPageTitle(Lang.as("车辆道路运输证资料"));

        // Used further down: modify_wayLicense may add fields to the upload widget.
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        //  查询车辆信息
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of(
                "car_num_", carNum
        ));

        // Checks failure and emptiness before building the form, so a missing car gets only a
        // message.
        if (carSvr.isFail()) return page.setMessage(carSvr.message());

        if (carSvr.dataOut().eof()) return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));

        DataRow carRow = carSvr.dataOut().current();

        // 检查集团公司
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();

        // 填写构建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        {
            // 汽车道路运输证【正面】
            UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.道路运输证, imageConfig.FrmAuthList_RoadTransport_obverse());
            //查询显示上传资料信息
            DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                    "obj_code_", carNo,
                    "type_", PAccessorysEntity.Type.车辆,
                    "obj_type_", PAccessorysEntity.ObjType.道路运输证
            )).dataOut();
            // Uses the same current-image rule as driveLicense: status_ 0 picks the index, recNo
            // minus 1.
            while (accessorySet.fetch()) {
                if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
                idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
            }
            idCard.setEnableSetMainImage(true);
            idCard.setReadonly(isChild);

            // Validity options from one to six years, keyed "1" to "6". The trans_lic_years_ value
            // is one of these keys, and modify passes it to checkTransportLicense.
            Map<String, String> map = new HashMap<>();
            map.put("1", Lang.as("一年"));
            map.put("2", Lang.as("两年"));
            map.put("3", Lang.as("三年"));
            map.put("4", Lang.as("四年"));
            map.put("5", Lang.as("五年"));
            map.put("6", Lang.as("六年"));

            idCard.setDataRow(carRow);
            // 查询成功填充表单
            new StringField(idCard, Lang.as("车牌号"), "car_num_").setReadonly(true);
            new DoubleField(idCard, "车长(米)", "car_length_");
            new DoubleField(idCard, "车高(米)", "car_height_");
            new DoubleField(idCard, "车宽(米)", "car_width_");
            new StringField(idCard, Lang.as("核发机关"), "certificate_organ_");
            new StringField(idCard, Lang.as("道路运输证号"), "license_no_");
            new DateField(idCard, Lang.as("发证日期"), "certificate_date_");
            new OptionField(idCard, Lang.as("证件有效年限"), "trans_lic_years_").copyValues(map);
            // The plugin adds fields after the validity field and before the upload URL is set.
            plugins.ifPresent(item -> item.modify_wayLicense(idCard));

            UrlRecord url = new UrlRecord();
            url.setSite("FrmVehicleEnclosure.ocrScan_new");
            url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
            url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
            url.putParam("upType", "add");
            url.putParam("objCode", carNo);
            // Same corpNoWant default as the other upload pages.
            String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
            url.putParam("corpNoWant", corpNoWant);
            idCard.setUploadUrl(url.getUrl());
            idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        }

        // 上传附带保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        // Same save call as driveLicense, with the return target either the validated backUrl or
        // modify.
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsText(carNo), jsText(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 车辆其他信息
     */
    public IPage otherLicense() {
        // Page for the person-with-vehicle photo and the remaining car fields: fleet, status,
        // business type, load and acquisition status, cost type and remark. Unlike the two license
        // pages, the back link and the save target are always modify.
        Vine012Upload page = new Vine012Upload(this);
        // 引用CSS/JS文件
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆其他资料信息"));
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        // The back link is built from the raw carNo and carNum parameters; this page does not read
        // backUrl.
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        header.setPageTitle(Lang.as("车辆其他信息"));

        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        // 填写构建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of(
                "car_num_", carNum
        ));

        if (carSvr.isFail()) return page.setMessage(carSvr.message());

        if (carSvr.dataOut().eof()) return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));
        DataRow carRow = carSvr.dataOut().current();

        // 检查集团公司
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();

        // 人货车合影
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.人车合影, imageConfig.FrmAuthList_RoadTransport_reverse());
        //查询显示上传资料信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", carNo,
                "type_", PAccessorysEntity.Type.车辆,
                "obj_type_", PAccessorysEntity.ObjType.人车合影
        )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);

        // car_num_ has no visible field on this page, so it is sent as a hidden input with the
        // form.
        form.addHidden("car_num_", carNum);

        // 车辆其他信息字段
        new CodeNameField(idCard, Lang.as("车队"), "fleet_num_").setDialog("showFleetDialog");
        new OptionField(idCard, Lang.as("车辆状态"), "status_").copyValues(PCarRegistrationEntity.CarStatus.values());
        new OptionField(idCard, Lang.as("经营类型"), "affiliated_type_").copyValues(PCarRegistrationEntity.AffiliatedType.values());
        new OptionField(idCard, Lang.as("装载状态"), "load_status_").copyValues(PCarRegistrationEntity.LoadStatus.values());
        new OptionField(idCard, Lang.as("购置信息"), "acquisition_status_").copyValues(PCarRegistrationEntity.AcquisitionStatus.values());
        // Cost type is shown but read-only here.
        new OptionField(idCard, Lang.as("成本类型"), "cost_type_").copyValues(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true);

        // Plugin fields go after the option fields and before the remark.
        plugins.ifPresent(item -> item.modify_otherLicense(idCard));
        new StringField(idCard, Lang.as("备注"), "remark_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.人车合影.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");

        idCard.setReadonly(isChild);

        // The plugin receives the form, the upload URL, the car number and the read-only flag, so
        // it can add more upload widgets that follow the same rules.
        plugins.ifPresent(item -> item.modify_license(this, form, url, carNo, isChild));

        // 上传附带保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        // The return target is fixed to modify. Only carNo passes through jsText.
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsText(carNo), "FrmPCarRegistration.modify")).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 子公司车辆购置信息
     */
    public IPage acquisitionInformation() {
        // For group corps: shows the car's group-level business type and acquisition status
        // read-only, then a grid with one editable row per company that holds the car. Changed
        // rows are posted to saveData.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // Marks the enclosing li (phone) or tr (PC) with role=edit when either select changes.
        // This lets the save scripts loaded from modifyDocument-7.js tell edited rows apart.
        page.addScriptCode(html -> html.print("""
                let dom = isPhone() ? 'li' : 'tr';
                $("select[name='affiliated_type_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                $("select[name='acquisition_status_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                """));

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改子公司车辆购置信息"));
        UIHeader header = page.getHeader();

        String carNum = getRequest().getParameter("carNum"); // 车牌号
        String carNo = getRequest().getParameter("carNo"); // 车辆编号
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        header.setPageTitle(Lang.as("车辆购置信息"));

        // The group name shown is the short name of the current corp, put into the car row as
        // group_name_.
        String shortName = ourInfoList.getShortName(getCorpNo());
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum)).dataOut();

        // Only an empty result is checked here. The message is shown and no grid is built.
        if (carSet.eof()) return page.setMessage(Lang.as("为查询到当前车辆信息"));

        DataRow carRow = carSet.current();
        carRow.setValue("group_name_", shortName);

        UIFormVertical createForm = page.createForm();
        createForm.setRecord(carRow);
        new StringField(createForm, Lang.as("集团公司"), "group_name_").setReadonly(true);
        new StringField(createForm, Lang.as("车牌号"), "car_num_").setReadonly(true);
        if (!UIEnclosureDom.isNetVersion)
            new OptionField(createForm, Lang.as("经营类型"), "affiliated_type_").copyValues(PCarRegistrationEntity.AffiliatedType.values()).setReadonly(true);
        new OptionField(createForm, Lang.as("购置状态"), "acquisition_status_").copyValues(PCarRegistrationEntity.AcquisitionStatus.values()).setReadonly(true);

        UIForm form = new UIForm(page.getContent());
        form.setId("form1").setRole("modify");

        try {
            // Lists this plate's business type and acquisition status per company. Any exception
            // in this block becomes the page message through the catch below.
            ServiceSign svr = FplServices.SvrPCarRegistration.searchCarAffiliatedType.callLocal(this, DataRow.of("car_num_", carNum));
            if (svr.isFail()) return page.setMessage(svr.message());

            DataGrid grid = page.createGrid(form, svr.dataOut());

            AbstractField corpNoField = new StringField(grid, Lang.as("所属公司"), "corp_no_");
            StringField corpNameField = new StringField(grid, Lang.as("子公司"), "corp_name_", 3);
            new StringField(grid, Lang.as("车牌号"), "car_num_", 3);
            // Builds the select by hand. Option values are enum ordinals, and an option is marked
            // selected when its ordinal as a string equals the stored value. Example: stored "1"
            // selects the second constant.
            AbstractField affiliatedTypeField = new OptionField(grid, Lang.as("经营类型"), "affiliated_type_", 3).createText((ds, html) -> {
                html.println("<select id='affiliated_type_' name='affiliated_type_'>");
                for (PCarRegistrationEntity.AffiliatedType affiliatedType : PCarRegistrationEntity.AffiliatedType.values()) {
                    html.println("<option value='%s'", affiliatedType.ordinal());
                    if (String.valueOf(affiliatedType.ordinal()).equals(ds.getString("affiliated_type_")))
                        html.println(" selected");
                    html.println(">%s</option>", affiliatedType.name());
                }
                html.println("</select>");
            });


            AbstractField acquisitionStatusField = new OptionField(grid, Lang.as("购置状态"), "acquisition_status_", 3).createText((ds, html) -> {
                html.println("<select id='affiliated_type_' name='acquisition_status_'>");
                for (PCarRegistrationEntity.AcquisitionStatus acquisitionStatus : PCarRegistrationEntity.AcquisitionStatus.values()) {
                    html.println("<option value='%s'", acquisitionStatus.ordinal());
                    if (String.valueOf(acquisitionStatus.ordinal()).equals(ds.getString("acquisition_status_")))
                        html.println(" selected");
                    html.println(">%s</option>", acquisitionStatus.name());
                }
                html.println("</select>");
            });

            UIFooter footer = page.getFooter();
            if (getClient().isPhone()) {
                // On phones corp_no_ becomes a hidden input, so saveTran_phone can send it with
                // each row. The fields are then laid out one per line.
                corpNoField.createText((dataRow, html) -> html.println("<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", dataRow.getString("corp_no_"))).setName("");
                grid.addLine().addItem(corpNoField).setTable(true);
                grid.addLine().addItem(corpNameField).setTable(true);
                grid.addLine().addItem(affiliatedTypeField).setTable(true);
                grid.addLine().addItem(acquisitionStatusField).setTable(true);
                // Phones and PCs post to the same saveData function through different page
                // scripts.
                footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('FrmPCarRegistration.saveData', this);");
            } else footer.addButton(Lang.as("保存"), "javascript:saveTran('FrmPCarRegistration.saveData', this);");

            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
    }

    /**
     * 保存子公司车辆经营类型与购置状态
     */
    public Object saveData() throws IOException {
        // The buffer is opened and closed around the save and is not read or written in between.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.acquisitionInformation")) {
            String val = getRequest().getParameter("data");

            DataSet dataSet = new DataSet();
            // The posted "data" parameter is JSON for a DataSet. The rows it holds are whatever
            // the save script collected.
            dataSet.setJson(val);

            // The whole set goes to modifyAffiliatedType in one call, and the answer is a JSON
            // result rather than a page.
            ServiceSign svr = FplServices.SvrPCarRegistration.modifyAffiliatedType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            // The flag follows svr.isOk(). The message is "保存成功" on success, otherwise the
            // service's message.
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? Lang.as("保存成功") : svr.message());
        }
    }

    /**
     * Detail page of one car. It resolves the car from carNum or carNo, adds toolbar links, and
     * shows three or four info cards linking to the license and other-info edit pages. A grid of
     * business events (waybills, fuel, repairs and so on) closes the page.
     */
    public IPage modify() throws FileUploadException, IOException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine("查看/修改车辆登记的详情信息");

        // initTabModel and the viewer setup below come from scripts loaded by this page.
        page.addScriptCode(html -> html.println("initTabModel();"));
        // Attaches the image viewer to pictures inside .tableCard, filtered to those with class
        // "preview". A card only gets that class once a real attachment replaces its placeholder.
        page.addScriptCode(
          html -> html.println( /** -预览大图- */
        "    $('.tableCard').viewer({\n" +
        "        filter: function(image) {\n" +
        "            return $(image).hasClass(\"preview\");\n" +
        "        }\n" +
        "    });\n"));

        // buff is modify's per-user buffer, holding carNo, carNum, origin and msg. buff_nCustom is
        // the list page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmPCarRegistration.modify" });
            MemoryBuffer buff_nCustom = new MemoryBuffer(BufferType.getUserForm,
            new String[] { getUserCode(), "FrmPCarRegistration" })) {

            // 添加服务端插件方法
            Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

            { // 网页头部显示
                UIHeader header = page.getHeader();
                header.setPageTitle(Lang.as("车辆内容"));

                String backUrl = this.getRequest().getParameter("backUrl");
                String backUrlName = this.getRequest().getParameter("backUrlName");

                // 上级页面返回
                String originUrl = page.getValue(buff, "origin");
                // The back link is chosen in this order: a relative backUrl with its name, then a
                // non-empty "origin" from the buffer, then the list page. execute clears origin,
                // so the list page is the usual fallback.
                if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName) && isRelativeUrl(backUrl)) {
                    header.addLeftMenu(backUrl, backUrlName);
                } else if (!Utils.isEmpty(originUrl)) {
                    header.addLeftMenu(originUrl, Lang.as("上级页面"));
                } else {
                    header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
                }
            }

                // carNo and carNum come through page.getValue with this page's buffer. That is how
                // links carrying only one of them, or none, such as carHeadBodyBinding's back
                // link, still reach a car.
                String carNo = page.getValue(buff, "carNo");
                String carNum = page.getValue(buff, "carNum");

                // At least one of the two must be present.
                if (Utils.isEmpty(carNo) && Utils.isEmpty(carNum)) {
                    return page.setMessage("车牌号不允许为空");
                }
                ServiceSign carSvr = null;
                // The plate number takes precedence. The car number is used only when the plate is
                // empty.
                if (!Utils.isEmpty(carNum)) {
                    carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
                } else {
                    carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_no_", carNo));
                }
                if (carSvr.isFail()) {
                    return page.setMessage(carSvr.message());
                }

                DataSet carDataOut = carSvr.dataOut();
                // An empty result is shown as "does not exist or no permission", naming carNum,
                // which can be empty when the lookup was by carNo.
                if (carDataOut.eof()) {
                    return page.setMessage(String.format(Lang.as("车辆 %s 不存在或您没权限查看"), carNum));
                }
                // carNo is taken from the result, so later links use the stored car number even
                // when the page was opened by plate only.
                carNo = carDataOut.getString("car_no_");

                final DataRow carRow = carSvr.dataOut().current();
                if (Utils.isEmpty(carNum)) {
                    carNum = carRow.getString("car_num_");
                }
                // The resolved plate is written back to the buffer, so a later call with no
                // parameters reopens the same car.
                buff.setValue("carNum", carNum);
                
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // Each car gets a driver-binding history link. The head/trailer link is added only
                // for VehicleFabric.挂车厢 or 货车头, and both cases open carHeadBodyBinding.
                section1.addUrl().setName(Lang.as("司机绑定记录")).setSite("FrmPCarRegistration.carDriverBinding")
                .putParam("carNo", carNo);
                BaseCarInfoEntity.VehicleFabric vehicleFabric = carRow.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class);
                PCarRegistrationEntity.CarStatus carStatus = carRow.getEnum("status_", PCarRegistrationEntity.CarStatus.class);
                if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.挂车厢) {
                    section1.addUrl().setName(Lang.as("车头绑定记录")).
                    setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
                }else if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.货车头){
                    section1.addUrl().setName(Lang.as("挂车绑定记录")).
                    setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
                }
                // These two links fill the site pattern with carNo or carNum through setSite's
                // format arguments.
                section1.addUrl().setName(Lang.as("工具管理")).setSite("FrmPFollowHandoverRecord.toolManage?carNo=%s", carNo);
                section1.addUrl().setName(Lang.as("车辆码")).setSite("FrmCarQrCode.getQRCode?carNum=%s", carNum);
                section1.addUrl().setName(Lang.as("已授权用户列表")).setSite("FrmCarResourceAuth.selectOwnedCar").putParam("carNo", carNo).putParam("carNum", carNum);
                // The insurance page gets returnUrl=FrmPCarRegistration.modify. Because carNum is
                // in this page's buffer, returning there reopens the same car.
                section1.addUrl().setName(Lang.as("车辆保险详情")).setSite("FrmVehicleInsurance.modify").putParam("car_num_", carNum).putParam("returnUrl", "FrmPCarRegistration.modify");

                UIFormVertical form = page.createForm();
                form.setId("modify");

                // 打开编辑窗口(按钮)
                UIFooter footer = page.getFooter();
                footer.setButtonStyle();
                // The same row as carRow. The plugin's footer hook and the map buffer both read
                // it.
                DataRow row = carSvr.dataOut().current();

                //返回当前网址，给选择地图的页面当返回网址传过去
                String returnUrl = UrlRecord.builder("FrmPCarRegistration.modify")
                    .put("carNo", carNo).build().getUrl();

                // footer
                plugins.ifPresent(item -> {
                    // The plugin receives the form id and a flag that is true only when the corp
                    // is StdCommon.PLATFORM_240440 and the car's status is CarStatus.待审核.
                    item.modify_FooterBegin(footer, form.getId(), StdCommon.PLATFORM_240440.equals(getCorpNo()) && carStatus == PCarRegistrationEntity.CarStatus.待审核);
                    item.modify_Fotter(footer, row);
                });
                // 选择地图
                try (MemoryBuffer paramsBuff = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmMapCar.currentSite" })) {
                    // Clears the map page's buffer, then writes the plate, color code, return URL
                    // and return caption, so the map page opens with this car and stale keys from
                    // an earlier visit are gone.
                    paramsBuff.clear();
                    paramsBuff.setValue("carNum", carNum);
                    paramsBuff.setValue("carColor", row.getString("color_code_"));
                    paramsBuff.setValue("returnUrl", returnUrl);
                    paramsBuff.setValue("returnName", Lang.as("修改车辆登记"));
                  }

                { // 行驶证与道路运输证证件的过期判定
                  // The driving license check uses only mandatory_scrap_date_. The transport check
                  // uses certificate_date_ together with trans_lic_years_, the validity chosen on
                  // wayLicense.
                  LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = LicenseExpirationCheckUtils.checkVehicleLicense(DataRow.of(
                    "mandatory_scrap_date_", carDataOut.getDatetime("mandatory_scrap_date_")
                  ));
                  LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = LicenseExpirationCheckUtils.checkTransportLicense(DataRow.of(
                    "certificate_date_", carDataOut.getDatetime("certificate_date_"),
                    "trans_lic_years_", carDataOut.getInt("trans_lic_years_")
                  ));

                  // A label stays empty while the state is 尚未过期. The color starts red and turns
                  // orange only for 即将过期. Example: a transport certificate that is 即将过期 shows its
                  // state name in orange in card2's title.
                  String vehicleLicense = ""; //行驶证过期情况
                  String transportCertificate = ""; //道路运输证的过期情况
                  String vehicleLicenseColor = "red"; //行驶证过期情况颜色
                  String transportCertificateColor = "red"; //道路运输证的过期情况颜色

                  if(LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkVehicleLicense ){
                    vehicleLicense = checkVehicleLicense.name();
                  }
                  if(LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkTransportLicense ){
                    transportCertificate = checkTransportLicense.name();
                  }
                  if(LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkVehicleLicense){
                    vehicleLicenseColor = "orange";
                  }
                  if(LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkTransportLicense){
                    transportCertificateColor = "orange";
                  }

                // Lists every attachment of this car for the current corp. The three card images
                // are chosen from this list further down.
                DataRow searchRow = new DataRow();
                searchRow.setValue("corp_no_want_", getCorpNo());
                searchRow.setValue("obj_code_", carNo);
                searchRow.setValue("type_", PAccessorysEntity.Type.车辆);
                ServiceSign searchSvr = FplServices.SvrEnclosure.search.callLocal(this, searchRow);
                // On failure, this call and the car-actions call below show the message of
                // dataOut(), not of the ServiceSign.
                if (searchSvr.isFail()) {
                  return page.setMessage(searchSvr.dataOut().message());
                }

                DataSet dataOut = searchSvr.dataOut();

                // 图片加载失败时改用默认图片
                page.addScriptCode(
                  html -> html.println(
                    "$('.preview').error(function() {" +
                      "$(this).attr('src', '%s');" +
                      "$(this).removeClass('preview');" +
                    "});" +
                    "$('[role=\"modify\"]').css('margin', 0);", imageConfig.Image_404()));

                // The card column sits inside the infoContain/infoList divs, which the page
                // stylesheet lays out.
                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain infoContainCar");

                // 信息
                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");

                UIDiv textInfoList = new UIDiv(infoList);

                // 行驶证
                UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
                // The title holds raw HTML: the caption, then a span colored by license state with
                // the state's name, or empty when valid.
                card1.setTitle(Lang.as("行驶证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", vehicleLicenseColor, vehicleLicense));
                card1.setImage(imageConfig.FrmAuthList_Vehicle_obverse_noData());
                card1.addLine(Lang.as("车牌号"), carRow.getString("car_num_"));
                card1.addLine(Lang.as("车辆结构"), String.valueOf(carRow.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class)));
                card1.addLine(Lang.as("所有人"), carRow.getString("plate_name_"));
                // Each card's "内容" link opens its edit page with both carNum and carNo, which
                // those pages read from the request.
                card1.getUrl().setSite("FrmPCarRegistration.driveLicense")
                .setName(Lang.as("内容"))
                .putParam("carNum", carNum)
                .putParam("carNo", carNo);

                // 道路运输证资料
                UIInfoTableCard card2 = new UIInfoTableCard(textInfoList);
                // The road transport card lists the certificate number, date and issuing office
                // straight from the car row.
                card2.setTitle(Lang.as("道路运输证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", transportCertificateColor, transportCertificate));
                card2.setImage(imageConfig.FrmAuthList_RoadTransport_obverse_noData());
                card2.addLine(Lang.as("道路运输证号"), carRow.getString("license_no_"));
                card2.addLine(Lang.as("发证日期"), carRow.getString("certificate_date_"));
                card2.addLine(Lang.as("核发机关"), carRow.getString("certificate_organ_"));
                card2.getUrl().setSite("FrmPCarRegistration.wayLicense")
                .setName(Lang.as("内容"))
                .putParam("carNum", carNum)
                .putParam("carNo", carNo);

                // 其他
                UIInfoTableCard card3 = new UIInfoTableCard(textInfoList);
                card3.setTitle(Lang.as("其他信息"));
                card3.setImage(imageConfig.FrmAuthList_RoadTransport_reverse_noData());
                card3.addLine(Lang.as("车辆状态"), String.valueOf(carRow.getEnum("status_", PCarRegistrationEntity.CarStatus.class)));
                // Business type is left out in the net version, here, on card4 and on the list
                // tabs.
                if (!UIEnclosureDom.isNetVersion) {
                  card3.addLine(Lang.as("经营类型"), String.valueOf(carRow.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class)));
                }
                card3.addLine(Lang.as("备注"), carRow.getString("remark_"));
                card3.getUrl().setSite("FrmPCarRegistration.otherLicense")
                    .setName(Lang.as("内容"))
                    .putParam("carNum", carNum)
                    .putParam("carNo", carNo);

                // locate moves to the first attachment of each object type. When one is found, its
                // path replaces the no-data picture and the preview class is turned on for the
                // viewer; without one, the placeholder stays and is not previewable.
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.行驶证.ordinal())) {
                  card1.setImage(dataOut.getString("path_")).setPreview(true);
                }
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.道路运输证.ordinal())) {
                  card2.setImage(dataOut.getString("path_")).setPreview(true);
                }
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.人车合影.ordinal())) {
                  card3.setImage(dataOut.getString("path_")).setPreview(true);
                }

                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                // Only group corps get the card that leads to acquisitionInformation.
                if (companyGroupInfo.isGroupCorp()){
                    UIInfoTableCard card4 = new UIInfoTableCard(textInfoList);
                    card4.setTitle(Lang.as("购置信息更改"));
                    card4.addLine(Lang.as("购置状态"), (carRow.getEnum("acquisition_status_",
                    PCarRegistrationEntity.AcquisitionStatus.class)).name());
                    if (!UIEnclosureDom.isNetVersion) {
                      card4.addLine(Lang.as("经营类型"), (carRow.getEnum("affiliated_type_",
                                PCarRegistrationEntity.AffiliatedType.class)).name());
                    }
                    card4.getUrl().setSite("FrmPCarRegistration.acquisitionInformation")
                    .setName(Lang.as("内容"))
                    .putParam("carNo", carNo)
                    .putParam("carNum", carNum);
                }

                }
              page.addScriptFile("js/modifyDocument-7.js");

              { // 动态信息
                // Loads the car's business events by plate number. Each row carries type_ and the
                // keys that its detail page needs.
                ServiceSign carBusiSvr = FplServices.SvrCarBusiness.searchCarActions.callLocal(this, DataRow.of(
                  "car_num_", carNum));
                if (carBusiSvr.isFail()) {
                  return page.setMessage(carBusiSvr.dataOut().message());
                }

                DataSet busiOut = carBusiSvr.dataOut();

                // 创建表格
                DataGrid grid = page.createGrid(page.getContent(), busiOut);
                // it_ is shown besides the row counter ItField.
                ItField it = new ItField(grid);
                new StringField(grid, Lang.as("序"), "it_");
                DateField col1 = new DateField(grid, Lang.as("日期"), "date_", 2);

                StringField col2 = null;

                // Service centers see which account a record belongs to. col2 stays null otherwise
                // and is used on phones under the same check.
                if (ObvoroCommon.isServiceCenter(this)) {
                    col2 = new StringField(grid, Lang.as("操作账套"), "corp_name_", 2);
                    col2.setAlign("center");

                }
                StringField col3 = new StringField(grid, Lang.as("内容"), "action_", 10);
                StringField col4 = new StringField(grid, Lang.as("事件类型"), "type_", 2);
                col4.setAlign("center");
                // 操作信息栏
                OperaField opera = new OperaField(grid);
                opera.setWidth(3).setValue(Lang.as("详情"));

                opera.createText((record, html) -> {
                  // A detail link is shown only when the row's operate_corp_ is the current corp.
                  // Rows from other accounts get a hint to look there instead.
                  if (getCorpNo().equals(record.getString("operate_corp_"))) {
                    String type = record.getString("type_");
                    // Picks the detail page by the event type text, passing that type's keys.
                    // Unknown types print nothing.
                    switch (type) {
                      case "运单":
                          html.println("<a href =\"FrmArrangeCar.detail?tbNo=%s&cargoNo=%s\">详情</a>", record.getString("tb_no_"), record.getString("cargo_no_"));
                          break;
                      case "油耗":
                          html.println("<a href =\"FrmCarOilUsed.detail?driverNo=%s&carNo=%s&ym=%s\">详情</a>", record.getString("driver_no_"), record.getString("car_no_"), record.getString("ym_"));
                          break;
                      case "维保":
                          html.println("<a href =\"FrmRepairSettle.modify?tbNo=%s\">详情</a>", record.getString("tb_no_"));
                          break;
                      case "违章":
                          html.println("<a href =\"FrmViolationManage.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      case "事故":
                          html.println("<a href =\"FrmAccidentManage.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      case "保险":
                          html.println("<a href =\"FrmInsuranceCollect.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      default:
                        break;
                    }

                  } else {
                    // Rows from another account get text instead of a link, so no detail page of
                    // that account opens from here.
                    html.println(Lang.as("请前往操作账套查看"));
                  }                  
                });

                // On phones the columns are regrouped into lines, with the corp column line only
                // for service centers.
                if (getClient().isPhone()) {
                  grid.addLine().addItem(it, col1);
                  if (ObvoroCommon.isServiceCenter(this)) {
                      grid.addLine().addItem(col2).setTable(true);
                  }
                  grid.addLine().addItem(col4).setTable(true);
                  grid.addLine().addItem(col3).setTable(true);
                }
              }

              // Shows a message left in this page's buffer by a redirecting action, then clears
              // it.
              String msg = page.getValue(buff, "msg");
              if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
              }
            return page;
        }
    }

    private static boolean isRelativeUrl(String url) {
        // Tabs, newlines and carriage returns are removed before the checks, so a value such as
        // "java\tscript:x" is judged as "javascript:x". Callers pass only non-empty values.
        String value = url.replaceAll("[\\t\\n\\r]", "").trim();
        // Protocol-relative and backslash-led forms are rejected, for example "//host/x".
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        // A colon before the first '/', '?' or '#' marks a scheme. "javascript:alert" gives false,
        // "FrmX.modify?a=b:c" gives true because the colon comes after '?', and "a/b:c" gives
        // true.
        for (char ch : value.toCharArray()) {
            if (ch == '/' || ch == '?' || ch == '#')
                break;
            if (ch == ':')
                return false;
        }
        return true;
    }

    /**
     * Import page using ImportExcel with the "FrmCarRegistration.import" template. A request
     * flagged exportTemplate downloads the template. One flagged importFile reads the uploaded
     * .xls rows and hands them to excelAppend. Any other request only shows the form.
     */
    @Override
    public IPage importExcel() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("<p style='color:red;'>注：导入数据请先下载此模板，然后把数据复制到已下载好的模板中！！！</p>");
        section.addLine("<p style='color:red;'>注：车辆经营类型为：自营，挂靠，托管</p>");
        section.addLine("<p style='color:red;'>注：车辆结构为：普通货车，货车头，挂车厢</p>");
        section.addLine("<p style='color:red;'>注：车辆所属GPS平台：智运开放平台，创想开放平台，其他</p>");
        section.addLine("<p style='color:red;'>注：模板里所有的日期格式都必须为：1970-01-01，此格式</p>");
        section.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName(Lang.as("导入日志记录"))
                .setSite("FrmImportLog?importType=" + ImportLogEntity.ImportType.车辆.ordinal())
                .setTarget("_blank");

        // The form is multipart so file1 is uploaded along with the button flags that ImportExcel
        // reads.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        jspPage.addScriptCode(html -> html
                .println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 下载模板文件
        ButtonField btn1 = new ButtonField(null, null, null);
        // The buttons are created without an owner and attached afterwards. Their ids,
        // exportTemplate and importFile, are the head flags checked below.
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        // 导入按钮
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // Clicking import writes a "please wait" note into spanMsg before the upload starts.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        
        // 提示内容
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // 下载模板或导入文件
        try {
            // ImportExcel is built from the current request and response. init reads the posted
            // data into its dataset.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init(this);
            // The template download writes the file to the response. null is returned so the
            // framework renders no page over it.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                // Neither flag set means a plain visit, so the empty form is returned.
                return jspPage;
            }
            DataSet dset = imp.dataSet();
            if (dset.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            // The file name is taken from the first record, and the .xls check below is made on
            // that name alone.
            DataRow head = dset.records().get(0);
            String fileName = head.getString("_FileName");
            // Only names ending in ".xls" are read. Any other extension gets a message, and no row
            // is read.
            if (fileName.endsWith(".xls")) {
                while (dset.fetch()) {
                    // Each record of dset describes an uploaded file. readFileData turns it into
                    // the sheet's rows, and each sheet is imported by its own excelAppend call.
                    DataSet data = imp.readFileData(dset.current());
                    excelAppend(data, form, fileName);
                }
            } else {
                jspPage.setMessage(Lang.as("不支持该格式文件导入，请使用.xls类的Excel文件"));
                return jspPage;
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown 1-based: an error at row 0, column 2 reads "第1行第3列". The
            // text is HTML-escaped before it goes into the page.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtmlNullAsText(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            // Other failures show their message with "失败" appended, also escaped.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtmlNullAsText(e.getMessage() + Lang.as("失败"))));
        }
        return jspPage;
    }

    /**
     * Imports one sheet. Rows without both plate and fleet are skipped, and rows are de-duplicated
     * by plate, keeping the first. The unique rows go to importExcelCar in one call, the outcome
     * is printed into the form, and the success, fail and ignore sets are kept as JSON in this
     * page's buffer for resultExport.
     */
    private void excelAppend(DataSet data, UIForm form, String fileName) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.importExcel")) {
            // The buffer is cleared first, so it holds only this sheet's results; a second sheet
            // replaces the first one's.
            buff.clear();
            // The message lists shown to the user. "ignore" is created but stays empty, since
            // duplicates go into the ignore DataSet instead.
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            // 定义返回数据
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            // 临时数据处理
            Map<String, DataRow> filterMap = new LinkedHashMap<>();
            // The rows sent to the service, with the file name in the head.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("file_name_", fileName);
            // Moves to the first row before fetch so the loop starts from the top no matter where
            // data's cursor was left.
            data.first();
            while (data.fetch()) {
                DataRow current = data.current();
                // 为空的忽略
                if (Utils.isEmpty(current.getString("car_num_")) && Utils.isEmpty(current.getString("fleet_name_"))) {
                    // A row counts as empty only when plate and fleet name are both empty.
                    continue;
                }
                String carNum = current.getString("car_num_");
                // Keeps the first row per plate. Example: plates A, B, A send A and B, and the
                // second A goes to the ignore set. A success line is written for each kept plate
                // before the service runs.
                if (!filterMap.containsKey(carNum)) {
                    filterMap.put(carNum, current);
                    dataSet.createDataRow().copyValues(current);
                    String msg = String.format(Lang.as("车辆：【%s】，导入成功！"), carNum);
                    msgMap.get("success").add(msg);
                } else {
                    // Later rows with a plate already seen are set aside and not sent.
                    ignore.createDataRow().copyValues(current);
                }
            }
            ServiceSign importSvr = FplServices.SvrPCarRegistration.importExcelCar.callLocal(this, dataSet);
            // the rows were added together, or none of them
            (importSvr.isFail() || !importSvr.dataOut().eof() ? fail : success).appendDataSet(dataSet);
            // On failure, only the service's message is reported. The per-plate success lines are
            // shown only when the service returns no rows.
            if (importSvr.isFail()) {
                msgMap.get("fail").add(importSvr.dataOut().message());
            } else {
                // 成功
                if (importSvr.dataOut().eof()) {
                    new UIText(form).setText("<p>导入成功</p>");
                    new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
                } else {
                    // Each returned row's msg becomes a failure line. A non-empty answer also put
                    // the whole set into fail above.
                    for (DataRow msgRow : importSvr.dataOut()) {
                        msgMap.get("fail").add(msgRow.getString("msg"));
                    }
                }
            }
            // 失败
            if (!msgMap.get("fail").isEmpty()) {
                // The failure text box is added after the success box, so a page can show both
                // boxes only when both lists have entries.
                new UIText(form).setText("<p>导入失败</p>");
                new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            }
            // 把日志存入缓存
            buff.setValue("success", success.json());
            // The three sets are stored as JSON under success, fail and ignore, the values
            // resultExport's type parameter picks from.
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    /**
     * Joins the strings with "\n", no leading or trailing newline, then escapes the result for
     * HTML. Example: ["x", "y<"] gives "x\ny&lt;", which shows as two lines inside the textarea.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            // A newline goes before every entry except the first.
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        // Escaping happens once, on the joined text.
        return escapeHtmlNullAsText(item.toString());
    }

    /**
     * Same five escapes as escapeHtml. The difference is null, which becomes the literal text
     * "null" rather than an empty string.
     */
    private String escapeHtmlNullAsText(String text) {
        // String.valueOf maps null to "null".
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * 导出结果文件
     *
     * @throws WriteException
     * @throws IOException
     */
    public Object resultExport() throws WriteException, IOException {
        // Reads the same buffer that excelAppend wrote. The request's type picks which stored set
        // (success, fail or ignore) is written out through the import template.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init(this);
            // 读取缓存中的导入结果
            DataSet dataOut = new DataSet();
            // The stored JSON becomes the dataset that exportTemplate writes.
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            // The file is written straight to the response. null is returned so no page is
            // rendered after it.
            imp.exportTemplate();
        }
        return null;
    }

    /**
     * Shows one row per company with counts of attached and non-attached cars and their sum, as
     * returned by statisticsCar. The list page links here only for corp 222018.
     */
    public IPage statisticsCar() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("统计车辆数据"));
        UIForm form = new UIForm(page.getContent());
        ServiceSign svr = FplServices.SvrPCarRegistration.statisticsCar.callLocal(this);
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        }
        // 内容
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(form, dataOut);
        new StringField(grid, Lang.as("公司名称"), "corp_name_", 6);
        new StringField(grid, Lang.as("公司别"), "corp_no_", 6);
        new StringField(grid, Lang.as("挂靠车"), "attachment_num_", 6);
        new StringField(grid, Lang.as("非挂靠车"), "own_num_", 6);
        new StringField(grid, Lang.as("合计"), "sum_num_", 6);
        return page;
    }

    /**
     * When a plugin exists, it builds the whole page. Without one, the list page gets a one-shot
     * notice through its buffer.
     */
    public IPage groupCarCheck() {
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this,
                Plugin_FrmPCarRegistration_execute.class);
        if (plugins.isPresent()) {
            return plugins.get().groupCarCheck(this);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", Lang.as("功能还在开发中！"));
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    /**
     * Same delegation as groupCarCheck: the plugin's page, or a notice and a redirect to the list.
     */
    public IPage syncToOrderCorp() {
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this,
                Plugin_FrmPCarRegistration_execute.class);
        if (plugins.isPresent()) {
            return plugins.get().syncToOrderCorp(this);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", Lang.as("功能还在开发中！"));
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    // 车头挂车绑定管理
    public IPage carHeadBodyBinding() {
        // Lists the head/trailer bindings of one car. Only truck heads get an operation column to
        // bind or unbind, plus an add button. Messages from AppendMiddle and Update arrive through
        // this page's buffer.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车头挂车绑定管理"));

        // On document ready, each grid row's operation link is relabeled: "解绑" when its
        // current_binding_ cell shows the translated "是", otherwise "绑定". Rows are found by the
        // ids "tr1" to "trN", with N the grid's tr count.
        page.addScriptCode((h) -> {
            h.print("$(function() {");
            h.print("    let maxGrid = $('.dbgrid').find('tr').length;");
            h.print("    for(let i=1;i<=maxGrid;i++){");
            h.print("        let td=$(\"#tr\"+i).find(\"td[role='current_binding_']\").find(\"span\").text();");
            h.print("        if('%s'==td.trim()){",Lang.as("是"));
            h.print("$(\"#tr\"+i).find(\"td[role='_opera_']\").find(\"span\").find(\"a\").text(\"%s\");",Lang.as("解绑"));
            h.print("        }else{");
            h.print("$(\"#tr\"+i).find(\"td[role='_opera_']\").find(\"span\").find(\"a\").text(\"%s\");",Lang.as("绑定"));
            h.print("} ");
            h.print("} ");
            h.print("}); ");
        });

        // carNum comes through page.getValue with this buffer. The redirects from AppendMiddle and
        // Update pass carNum, and the buffer can supply it when the request does not.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPCarRegistration.carHeadBodyBinding")) {
            // The history link is added before the empty check, so it appears even when carNum is
            // missing.
            String carNum = page.getValue(buffer, "carNum");
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // 车头挂车绑定历史记录
            urlSection.addUrl().setName(Lang.as("车头挂车绑定历史")).setSite("FrmPCarRegistration.carHeadBodyBindingHistory").putParam("carNum", carNum);
            if (Utils.isEmpty(carNum)) {
                return page.setMessage(Lang.as("车辆 不允许为空"));
            }

            String returnUrl = page.getValue(buffer, "returnUrl");
            UIFooter footer = page.getFooter();
            UIHeader header = page.getHeader();
            // Without a stored returnUrl, the back link is modify with no parameters, which
            // reopens the car kept in modify's buffer.
            header.addLeftMenu(Utils.isEmpty(returnUrl) ? "FrmPCarRegistration.modify" : returnUrl, Lang.as("车辆内容"));
            header.setPageTitle(Lang.as("车头挂车绑定管理"));

            // Loads the car by plate to learn its structure and to pass its row to the binding
            // search.
            ServiceSign svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            } else if (svr.dataOut().eof()) {
                return page.setMessage(String.format(Lang.as("未查询到车辆 %s 的信息"), carNum));
            }

            DataRow current = svr.dataOut().current();
            //显示当前选择车辆
            section.addLine(String.format("当前选择车辆：<span style='font-weight: bold'>%s</span>", current.getString("car_num_")));
            // carHead is true only for VehicleFabric.货车头. It decides whether the operation column
            // and the add button appear.
            boolean carHead = current.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class) == BaseCarInfoEntity.VehicleFabric.货车头;
            // The whole car row is the search input, so the binding search sees every field of the
            // car.
            ServiceSign bindingSvr = FplServices.SvrCarHeadBodyBinding.search.callLocal(this, current);
            if (bindingSvr.isFail()) {
                return page.setMessage(bindingSvr.message());
            }
            DataGrid grid = page.createGrid(page.getContent(), bindingSvr.dataOut());

            ItField it = new ItField(grid);
            StringField col = new StringField(grid, Lang.as("车头车牌"), "car_num_", 5);
            col.setAlign("center");
            StringField col1 = new StringField(grid, Lang.as("绑定挂车车牌"), "binding_num_", 5);
            col1.setAlign("center");
            DateField col2 =  new DateField(grid, Lang.as("绑定日期"), "binding_date_", 5);
            BooleanField col3 = new BooleanField(grid, Lang.as("当前绑定"), "current_binding_", 4);
            StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 6);
            if(carHead){
                OperaField opera = new OperaField(grid, Lang.as("操作"),6 );
                opera.setShortName(Lang.as("操作"));
                // The link passes the row's current_binding_ text, and carHeadBodyBindingUpdate
                // flips it.
                opera.createUrl((ds, h) -> h.setSite("FrmPCarRegistration.carHeadBodyBindingUpdate")
                        .putParam("carNum", ds.getString("car_num_"))
                        .putParam("bindingNum", ds.getString("binding_num_"))
                        .putParam("currentBinding", ds.getString("current_binding_")));
                // The add button passes the plate in the URL, which carHeadBodyBindingAppend reads
                // from the request.
                footer.addButton(Lang.as("增加"), String.format("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=%s", carNum));

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col, opera);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                }
            }else{
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                }
            }

            // Shows the result message of AppendMiddle or Update once, then clears it.
            String msg = page.getValue(buffer, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
        }
        return page;
    }
    //车头挂车绑定历史
    public IPage carHeadBodyBindingHistory(){
        // Lists the bind and unbind records for a plate, read from the request. Phones get a
        // chunk, and PCs a grid that shows action_ as TrailerAction values.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车头挂车绑定历史"));
        String carNum = getRequest().getParameter("carNum");
        UIHeader header = page.getHeader();
        // The plate is appended to the back URL unencoded.
        header.addLeftMenu("FrmPCarRegistration.carHeadBodyBinding?carNum="+carNum, Lang.as("车头挂车绑定管理"));
        header.setPageTitle(Lang.as("车头挂车绑定历史"));
        ServiceSign bindSet = FplServices.SvrCarHeadBodyBinding.searchRecord.callLocal(this, DataRow.of("car_num_", carNum));
        if (bindSet.isFail()){
            return page.setMessage(bindSet.message());
        }
        if (this.isPhone()){
            VuiChunk chunk = new VuiChunk(page.getContent());
            chunk.dataSet(bindSet.dataOut());
            SsrBlockStyleDefault style4 = chunk.defaultStyle();
            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(style4.getIt());
            block1.slot1(style4.getRowString(Lang.as("货车头车牌"), "car_num_"));
            block1.slot2(style4.getRowString(Lang.as("绑定挂车车牌"), "trailer_num_"));
            VuiBlock2101 block2 = new VuiBlock2101(chunk);
            block2.slot0(style4.getRowString(Lang.as("操作日期"), "create_time_"));
            // action_ is numeric and is shown through the TrailerAction constants.
            block2.slot1(style4.getRowNumber(Lang.as("操作"), "action_").toList(TrailerBindingRecordEntity.TrailerAction.values()));
            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot1(style4.getRowString(Lang.as("备注"), "remark_"));

        }else{
            DataGrid grid = page.createGrid(page.getContent(), bindSet.dataOut());
            new ItField(grid);
            new StringField(grid, Lang.as("货车头车牌"), "car_num_", 5);
            new StringField(grid, Lang.as("绑定车辆"), "trailer_num_", 5);
            new DateField(grid, Lang.as("操作日期"),"create_time_" , 5);
            new RadioField(grid, Lang.as("操作"), "action_", 2).add(TrailerBindingRecordEntity.TrailerAction.values());
            new StringField(grid, Lang.as("备注"), "remark_", 6);
        }
        return page;
    }
    // 新增车头挂车绑定
    public IPage carHeadBodyBindingAppend() {
        // Lists cars that can be bound to this one. A trailer body (挂车厢) searches for heads; any
        // other structure searches for bodies. Each row's "绑定" link goes to
        // carHeadBodyBindingAppendMiddle, which saves and redirects.
        UICustomPage page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage(Lang.as("车牌号 不允许为空"));
        }
        ServiceSign svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        } else if (svr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到车辆 %s 的信息"), carNum));
        }
        DataRow current = svr.dataOut().current();
        BaseCarInfoEntity.VehicleFabric vehicleFabric = current.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class);
        String carFabric = Lang.as("新增挂车绑定");
        boolean ifHead = false;
        // The title and the search switch on this flag. It is true when the current car is a
        // trailer body, because a trailer is bound to a head.
        if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.挂车厢) {
            carFabric = Lang.as("新增车头绑定");
            ifHead = true;
        }
        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum), Lang.as("车头挂车绑定管理"));
        header.setPageTitle(carFabric);
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.addLine(carFabric);
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {
            // The search form keeps its values in this page's buffer. Its "载入笔数" field starts at
            // 500.
            UIFormHorizontal search = page.createSearch(buffer);
            search.current().setValue("maxRecord", 500);
            new StringField(search, Lang.as("车牌号"), "car_num_");
            new StringField(search, Lang.as("载入笔数"), "maxRecord");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // After readAll, car_num_ in the search row is the typed filter, not the car being
            // bound.
            search.readAll();

            DataSet dataSet = new DataSet();
            if (ifHead) {
                // The typed plate is copied into car_head_num_ for getCarHead, or into
                // car_body_num_ for getCarBody.
                search.current().setValue("car_head_num_", search.current().getString("car_num_"));
                ServiceSign headOpen = FplServices.SvrPCarRegistration.getCarHead.callLocal(this, search.current());
                if (headOpen.isFail()) {
                    return page.setMessage(headOpen.message());
                }
                dataSet = headOpen.dataOut();
            } else {
                search.current().setValue("car_body_num_", search.current().getString("car_num_"));
                ServiceSign bodyOpen = FplServices.SvrPCarRegistration.getCarBody.callLocal(this, search.current());
                if (bodyOpen.isFail()) {
                    return page.setMessage(bodyOpen.message());
                }
                dataSet = bodyOpen.dataOut();
            }

            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField carNumField = new StringField(grid, Lang.as("车牌号"), "car_num_", 6);
            RadioField vehicleField = new RadioField(grid, Lang.as("车辆结构"), "vehicle_fabric_", 4)
                    .add(BaseCarInfoEntity.VehicleFabric.values());
            OperaField operaField = new OperaField(grid, Lang.as("操作"), 3);
            operaField.setValue(Lang.as("绑定")).setShortName("");
            // bindingNum is the candidate's plate and carNum the car this page was opened for.
            operaField.createUrl((ds, url) -> {
                url.setSite("FrmPCarRegistration.carHeadBodyBindingAppendMiddle")
                        .putParam("bindingNum", ds.getString("car_num_"))
                        .putParam("carNum", carNum);
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(carNumField, vehicleField).setTable(true);
            }
            // Reads msg straight from the buffer. AppendMiddle writes it here when an append
            // fails.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Edits one head/trailer binding identified by carNum and bindingNum. The form posts back with
     * opera=modify. After a save it redirects to itself with the possibly new bound plate, so the
     * reload shows the updated record.
     */
    public IPage carHeadBodyBindingModify() {
        UICustomPage page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");

        if (Utils.isEmpty(carNum)) {
            return page.setMessage(Lang.as("车牌号 不允许为空"));
        }

        if (Utils.isEmpty(bindingNum)) {
            return page.setMessage(Lang.as("绑定车牌号 不允许为空"));
        }
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.addLine(Lang.as("修改车辆绑定记录"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carHeadBodyBindingModify")) {
            // A "source" value in the buffer becomes the back link; without it, the link returns
            // to the binding list for this plate.
            String source = page.getValue(buff, "source");
            UIHeader header = page.getHeader();
            if (Utils.isEmpty(source)) {
                header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum),
                        Lang.as("车头挂车绑定管理"));
            } else {
                header.addLeftMenu(source, Lang.as("上级页面"));
            }
            header.setPageTitle(Lang.as("修改车辆绑定记录"));

            // Downloads the binding. Its head fills the form record, and its rows tell whether the
            // car is a head.
            ServiceSign downloadResult = FplServices.SvrCarHeadBodyBinding.download.callLocal(this,
                    DataRow.of("car_num_", carNum, "binding_num_", bindingNum));
            if (downloadResult.isFail()) {
                return page.setMessage(downloadResult.message());
            }

            UIFormVertical form = page.createForm();

            form.setCssClass("modify");
            form.setRecord(downloadResult.dataOut().head());

            new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);

            if (!downloadResult.dataOut().eof()) {
                boolean ifHead = downloadResult.dataOut().getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class) == BaseCarInfoEntity.VehicleFabric.货车头;
                // The picker shows binding_no__name, so it is seeded with the currently bound
                // plate.
                form.current().setValue("binding_no__name", form.current().getString("binding_num_"));
                new OptionField(form, Lang.as("车辆结构"), "vehicle_fabric_")
                        .copyValues(BaseCarInfoEntity.VehicleFabric.values())
                        .setReadonly(true);
                // A head picks a trailer body through showCarBodyDialog, and a body picks a head
                // through showCarHeadDialog.
                if (ifHead) {
                    CodeNameField fdDriverNo = new CodeNameField(form, Lang.as("绑定车辆"), "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder(Lang.as("请点击获取挂车"));
                    fdDriverNo.setDialog("showCarBodyDialog");
                } else {
                    CodeNameField fdDriverNo = new CodeNameField(form, Lang.as("绑定车辆"), "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder(Lang.as("请点击获取车头"));
                    fdDriverNo.setDialog("showCarHeadDialog");
                }
            }
            new TextAreaField(form, Lang.as("备注"), "remark_")
                    .setPlaceholder(Lang.as("请输入备注"));
            new BooleanField(form, Lang.as("当前使用"), "current_binding_");
            // readAll overlays posted values on the downloaded record. The save branch below then
            // sends form.current().
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            if ("modify".equals(getRequest().getParameter("opera"))) {
                DataRow row = form.current();
                // The picked plate and code become binding_car_num_ and binding_car_no_.
                // binding_num_ keeps the original bound plate from the request, which identifies
                // the record being changed.
                row.setValue("binding_car_num_", row.getString("binding_no__name"));
                row.setValue("binding_car_no_", row.getString("binding_no_"));
                row.setValue("binding_num_", bindingNum);
                row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
                ServiceSign modifyResult = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, form.current());
                if (modifyResult.isFail()) {
                    buff.setValue("msg", modifyResult.message());
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", bindingNum);
                }
                buff.setValue("msg", Lang.as("修改成功"));
                // Success redirects with the new plate as bindingNum, so the reload finds the
                // changed record. A failure redirects with the old one.
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                        .put("carNum", carNum)
                        .put("bindingNum", row.getString("binding_no__name"));
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Has no UI of its own. It appends a binding marked current, with source 车辆资料维护, then
     * redirects. A failure goes back to the search page with its message, and a success goes to
     * the binding list with "新增成功".
     */
    public IPage carHeadBodyBindingAppendMiddle() {
        DataRow row = new DataRow();
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
        row.setValue("car_num_", carNum);
        row.setValue("binding_num_", bindingNum);
        row.setValue("current_binding_", true);
        // Two buffers, so each outcome's message lands where the redirect target reads it: success
        // in the binding list's buffer, failure in the append page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carHeadBodyBinding");
             MemoryBuffer append = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {
            ServiceSign svr = FplServices.SvrCarHeadBodyBinding.append.callLocal(this, row);
            if (svr.isFail()) {
                append.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingAppend")
                        .put("carNum", carNum);
            }
            buff.setValue("msg", Lang.as("新增成功"));
            return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                    .put("carNum", carNum);
        }
    }

    public IPage carHeadBodyBindingUpdate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carHeadBodyBinding")) {
            String carNum = getRequest().getParameter("carNum");
            String bindingNum = getRequest().getParameter("bindingNum");
            // Boolean.valueOf is true only for "true" in any letter case. Anything else, including
            // a missing parameter, reads as false, so the row below is then written as current.
            boolean currentBinding = Boolean.valueOf(getRequest().getParameter("currentBinding"));
            // toggle the current-use flag of the binding
            DataRow row = new DataRow()
                    .setValue("car_num_", carNum)
                    .setValue("binding_num_", bindingNum)
                    .setValue("current_binding_", !currentBinding)
                    .setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
            // The same modify service as the edit page, here with just plate, bound plate, the
            // flipped flag and the source.
            ServiceSign updateResult = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, row);
            if (updateResult.isFail()) {
                buff.setValue("msg", updateResult.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功"));
            }
            // Both outcomes return to the binding list, which shows the stored message once.
            return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                    .put("carNum", carNum);
        }
    }

    /**
     * Lists the driver bindings of a car. Bindings whose driver is not in the driver list are
     * dropped, and the rest get the driver's name and phone. Phones get a chunk, and PCs a VuiGrid
     * whose edit links go to carDriverBindingModify.
     */
    public IPage carDriverBinding() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        String carNo = getRequest().getParameter("carNo");

        if (Utils.isEmpty(carNo)) {
            return page.setMessage(Lang.as("车辆编号 不允许为空"));
        }

        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo),
                Lang.as("车辆内容"));
        header.setPageTitle(Lang.as("司机绑定记录管理"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("司机绑定记录管理"));
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl()
                .setName(Lang.as("车辆登记管理"))
                .setSite("FrmPCarRegistration");
        // The history page reads the car number from car_no_, so the link uses that name.
        section1.addUrl()
                .setName(Lang.as("司机绑定历史"))
                .setSite("FrmPCarRegistration.carDriverBindingHistory")
                .putParam("car_no_", carNo);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("增加"), String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));

            // The car is downloaded by number; its plate is then the key for the binding search.
            ServiceSign downloadResult = FplServices.SvrPCarRegistration.download.callLocal(this,
                    DataRow.of("car_no_", carNo));
            if (downloadResult.isFail()) {
                return page.setMessage(downloadResult.dataOut().message());
            }
            if (downloadResult.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到车辆信息"));
            }
            DataSet carSet = downloadResult.dataOut();
            String carNum = carSet.getString("car_num_");
            UIFormVertical middleForm = page.createForm();

            middleForm.setCssClass("modify");
            middleForm.setRecord(carSet.current());
            new StringField(middleForm, Lang.as("车牌号"), "car_num_").setReadonly(true);
            CodeNameField fdFleetNum = new CodeNameField(middleForm, Lang.as("车队"), "fleet_num_");
            fdFleetNum.setRequired(true);
            fdFleetNum.setReadonly(true);
            CodeNameField fdCarType = new CodeNameField(middleForm, Lang.as("车辆类型"), "car_type_");
            fdCarType.setRequired(true);
            fdCarType.setReadonly(true);

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            // Bindings are searched by plate, taken from the downloaded car.
            ServiceSign searchResult = FplServices.SvrDriverCarBindingBase.search.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (searchResult.isFail(page::setMessage)) {
                return page;
            }
            DataSet bindingSet = searchResult.dataOut();
            // Loads the driver list once, without a filter. The loop below looks each binding's
            // driver up in it with locate.
            DataSet driverSet = FplServices.SvrDriverInfoBase.search
                    .callLocal(this)
                    .dataOut();
            // keep only bindings of known drivers, filling in their name and phone
            while (bindingSet.fetch()) {
                // Matches on driver_user_code_. A binding with no match is deleted from the set
                // before rendering.
                if (driverSet.locate("driver_user_code_", bindingSet.getString("driver_user_code_"))) {
                    bindingSet.setValue("name_", driverSet.getString("name_"));
                    bindingSet.setValue("phone_num_", driverSet.getString("phone_num_"));
                } else {
                    bindingSet.delete();
                }
            }
            // Phones render a chunk, and PCs a VuiGrid with its own template id and saved column
            // config.
            if (this.getClient().isPhone()) {
                VuiBlock310101 block;
                VuiBlock3201 block1;
                VuiBlock1101 block2;
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(bindingSet);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("司机"), "name_"));
                // The edit link takes car_no_ and driver_no_ from the binding row being rendered
                // and carNum from the download above.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPCarRegistration.carDriverBindingModify");
                    url.putParam("carNo", bindingSet.getString("car_no_"));
                    url.putParam("carNum", carNum);
                    url.putParam("driverNo", bindingSet.getString("driver_no_"));
                    return url.getUrl();
                }));

                block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("电话"), "phone_num_"));
                // binding_status_ is numeric and shown through the BindingStatus constants.
                block1.slot1(chunkStyle.getNumber(Lang.as("绑定状态"), "binding_status_").toList(BindingStatus.values()));
                block1.slot2(chunkStyle.getBoolean(Lang.as("当前使用"), "current_binding_"));

                block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("绑定日期"), "binding_date_"));
                // block2 is reassigned, so the date line and the remark line are two separate
                // one-slot blocks.
                block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                VuiGrid grid = new VuiGrid(form);
                grid.dataSet(bindingSet);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();

                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("司机"), "name_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("电话"), "phone_num_", 4));
                grid.addBlock(gridStyle.getString(Lang.as("绑定日期"), "binding_date_", 4));
                grid.addBlock(gridStyle.getOption(Lang.as("绑定状态"), "binding_status_", 4, BindingStatus.values()));
                grid.addBlock(gridStyle.getBoolean(Lang.as("当前使用"), "current_binding_", 4));
                // The opera block builds its link with the same parameters as on phones and is
                // added with display(0).
                grid.addBlock(gridStyle.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPCarRegistration.carDriverBindingModify");
                            url.putParam("carNo", bindingSet.getString("car_no_"));
                            url.putParam("carNum", carNum);
                            url.putParam("driverNo", bindingSet.getString("driver_no_"));
                            return url.getUrl();
                        })
                        .display(0);
                // loadConfig applies saved column settings for this form to the grid.
                grid.loadConfig(this);
            }

            // Shows a message left here by carDriverBindingAppend's redirect.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * 车绑定司机
     */
    public IPage carDriverBindingAppend() {
        // Adds a driver binding. When a group corp number is set and differs from the current
        // corp, the user is sent back to the binding list with a notice. Otherwise it shows a form
        // that posts back to itself and appends the binding on submit.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 验证车辆编号
        String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage(Lang.as("车辆编号 不允许为空"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBinding")) {
            // MyGroupCorpNo gives the group corp number for the current session. An empty value
            // means no group, and the form is shown.
            MyGroupCorpNo service = Application.getBean(MyGroupCorpNo.class);
            String myGroup = service.getValue(this);
            String corpNo = getCorpNo();

            // 当前帐套不是集团帐套时，提示后跳转回司机绑定记录页面
            if (!Utils.isEmpty(myGroup)) {
                // A corp that is not the group gets a message naming both numbers, stored for the
                // binding list, which shows it after the redirect.
                if (!corpNo.equals(myGroup)) {
                    buff.setValue("msg", String
                            .format(Lang.as("当前帐套 %s 不是集团公司，请前往集团公司 %s 进行绑定。"), corpNo, myGroup));
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBinding").put("carNo", carNo);
                }
            }
        }

        // Three back links lead to the list, the car and the binding list.
        header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), Lang.as("修改车辆登记"));
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo),
                Lang.as("司机绑定记录管理"));

        header.setPageTitle(Lang.as("新增司机绑定"));
        // 顶部栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增司机绑定"));

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setName(Lang.as("车辆登记管理")).setSite("FrmPCarRegistration");

        // The car is loaded to prefill the hidden fleet number and the read-only plate.
        ServiceSign svrDownload = FplServices.SvrPCarRegistration.download.callLocal(this,
                new DataRow().setValue("car_no_", carNo));
        if (svrDownload.isFail()) {
            return page.setMessage(svrDownload.message());
        }
        DataSet dataOut = svrDownload.dataOut();
        if (dataOut.eof()) {
            return page.setMessage(Lang.as("未查询到车辆信息"));
        }

        UIFormVertical form = page.createForm();
        form.setCssClass("modify");
        form.setId("form");
        // The form posts back to this same URL, so the submit is handled by the readAll branch
        // below.
        form.setAction(String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
        StringField fleetNumField = new StringField(form, Lang.as("车队编号"), "fleet_num_");
        // The fleet number travels as a hidden field so the append service receives it with the
        // plate.
        fleetNumField.setHidden(true);
        form.current().setValue(fleetNumField.getField(), dataOut.getString("fleet_num_"));
        StringField carNoField = new StringField(form, Lang.as("车牌号"), "car_num_");
        carNoField.setReadonly(true);
        form.current().setValue(carNoField.getField(), dataOut.getString("car_num_"));

        // The driver is picked through a dialog. The field is read-only, so it cannot be typed.
        CodeNameField fdDriverNo = new CodeNameField(form, Lang.as("司机"), "driver_no_");
        fdDriverNo.setRequired(true);
        fdDriverNo.setReadonly(true);
        fdDriverNo.setPlaceholder(Lang.as("请点击获取司机"));
        fdDriverNo.setDialog("showDriverInfoDialog");
        new BooleanField(form, Lang.as("当前使用"), "current_binding_");
        new TextAreaField(form, Lang.as("备注"), "remark_").setPlaceholder(Lang.as("请输入备注"));

        // readAll returns non-empty only when the form was submitted; a first visit shows the
        // empty form.
        if (!Utils.isEmpty(form.readAll())) {
            DataRow headIn = form.current();
            // An unchecked box may not be posted at all, so a missing current_binding_ is written
            // as false.
            if (!headIn.hasValue("current_binding_")) {
                headIn.setValue("current_binding_", false);
            }
            ServiceSign svrAppend = FplServices.SvrDriverCarBindingBase.append.callLocal(this, headIn);
            if (svrAppend.isFail()) {
                return page.setMessage(svrAppend.dataOut().message());
            }
            // A success stays on this page with a message instead of redirecting, so the form
            // remains filled.
            page.setMessage(Lang.as("新增成功"));
        }
        return page;
    }

    /**
     * 修改司机绑定
     */
    public IPage carDriverBindingModify() {
        // Edits one driver binding, identified by carNo, carNum and driverNo, all three required.
        // The form posts back to the same URL. A successful save stores "修改成功" and redirects to
        // the same URL, where the stored message is shown once.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 验证车辆编号
        String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage(Lang.as("车辆编号 不允许为空"));
        }

        String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage(Lang.as("车牌号 不允许为空"));
        }

        String driverNo = getRequest().getParameter("driverNo");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage(Lang.as("司机编号 不允许为空"));
        }

        header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), Lang.as("修改车辆登记"));
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo),
                Lang.as("司机绑定记录管理"));

        header.setPageTitle(Lang.as("修改司机绑定记录"));
        // 顶部栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改司机绑定记录"));

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setName(Lang.as("车辆登记管理")).setSite("FrmPCarRegistration");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBindingModify")) {
            // Finds the binding by plate and driver number.
            ServiceSign svrSearch = FplServices.SvrDriverCarBindingBase.search.callLocal(this,
                    DataRow.of("car_num_", carNum, "driver_no_", driverNo));
            if (svrSearch.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svrSearch.dataOut();
            // When a binding was found, the driver's name is looked up by number and written into
            // the row for the read-only name field.
            if (!dataOut.eof()) {
                DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo)).dataOut();
                dataOut.setValue("driver_name_", driverSet.getString("name_"));
            }

            UIFormVertical form = page.createForm();
            form.setCssClass("modify");
            form.setId("form");

            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmPCarRegistration.carDriverBindingModify");
            urlRecord.putParam("carNo", carNo);
            urlRecord.putParam("carNum", carNum);
            urlRecord.putParam("driverNo", driverNo);
            // The action URL repeats the three keys, so the posted form comes back to the same
            // binding.
            form.setAction(urlRecord.getUrl());
            form.setRecord(svrSearch.dataOut().current());

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            StringField carNoField = new StringField(form, Lang.as("车牌号"), "car_num_");
            carNoField.setReadonly(true);
            form.current().setValue(carNoField.getField(), carNum);

            StringField fdDriverName = new StringField(form, Lang.as("司机"), "driver_name_");
            fdDriverName.setReadonly(true);

            OptionField opStatus = new OptionField(form, Lang.as("绑定状态"), "binding_status_");
            opStatus.setRequired(true);
            opStatus.setPlaceholder(Lang.as("请选择绑定状态"));
            opStatus.copyValues(BindingStatus.values());

            new BooleanField(form, Lang.as("当前使用"), "current_binding_");
            new TextAreaField(form, Lang.as("备注"), "remark_").setPlaceholder(Lang.as("请输入备注"));
            // Submitted when readAll returns something. A missing checkbox value becomes false
            // before the save.
            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();
                if (!headIn.hasValue("current_binding_")) {
                    headIn.setValue("current_binding_", false);
                }
                ServiceSign svrModify = FplServices.SvrDriverCarBindingBase.modify.callLocal(this, form.current());
                if (svrModify.isFail(page::setMessage)) {
                    return page;
                }
                // Post, redirect, then get: the message goes into the buffer, and the redirected
                // page shows it in the else branch below.
                buff.setValue("msg", Lang.as("修改成功"));
                RedirectPage target = new RedirectPage(this, "FrmPCarRegistration.carDriverBindingModify");
                target.put("carNo", carNo);
                target.put("carNum", carNum);
                target.put("driverNo", driverNo);
                return target;
            } else {
                // A plain visit shows and clears any stored message.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * 司机绑定历史
     */
    public IPage carDriverBindingHistory() throws ServiceExecuteException {
        // Read-only history of driver bindings for a car number, taken from the request as
        // car_no_. A detail link per row appears only when queryIsGroup returns rows.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 验证车辆编号
        String carNo = getRequest().getParameter("car_no_");
        // The car number is required; it is checked before any service call.
        if (Utils.isEmpty(carNo)) {
            return page.setMessage(Lang.as("车辆编号 不允许为空"));
        }

        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo),
                Lang.as("司机绑定记录管理"));
        header.setPageTitle(Lang.as("司机绑定历史"));

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.addLine(Lang.as("司机绑定历史"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBinding")) {

            // Confirms the car exists before loading history, so an unknown number gets
            // "未查询到车辆信息".
            ServiceSign svrDownload = FplServices.SvrPCarRegistration.download.callLocal(this,
                    new DataRow().setValue("car_no_", carNo));
            if (svrDownload.isFail()) {
                return page.setMessage(svrDownload.dataOut().message());
            }
            if (svrDownload.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到车辆信息"));
            }

            // History rows carry UID_, which the detail page uses as the record key.
            ServiceSign svrHistory = FplServices.SvrPDriverBindingRecord.historySearch.callLocal(this,
                    DataRow.of("car_no_", carNo));
            if (svrHistory.isFail()) {
                return page.setMessage(svrHistory.message());
            }

            // 表单
            UIForm form = new UIForm(page.getContent());
            form.setId("form");

            DataGrid grid = page.createGrid(form, svrHistory.dataOut());
            ItField it = new ItField(grid);
            new StringField(grid, Lang.as("主键"), "UID_").setHidden(true);
            new StringField(grid, Lang.as("车辆"), "car_num_", 4);
            StringField col1 = new StringField(grid, Lang.as("司机"), "name_", 4);
            StringField col2 = new StringField(grid, Lang.as("电话"), "phone_num_", 4);
            DateTimeField col3 = new DateTimeField(grid, Lang.as("绑定日期"), "binding_date_", 4);
            DateTimeField col4 = new DateTimeField(grid, Lang.as("解绑日期"), "unbinding_date_", 4);

            // An empty queryIsGroup result means no "内容" column, so the history stays read-only.
            DataSet ds = CspServer
                    .target(ApiOurInfo.class).queryIsGroup(this, new DataSet());
            if (!ds.eof()) {
                OperaField operaField = new OperaField(grid, Lang.as("操作"), 3);
                operaField.setValue(Lang.as("内容"));
                operaField.setShortName("");
                operaField.createUrl((record, url) -> {
                    url.setSite("FrmPCarRegistration.carDriverBindingRecordDetail");
                    url.putParam("driverNo", record.getString("driver_no_"));
                    url.putParam("carNo", carNo);
                    url.putParam("UID_", record.getString("UID_"));
                });
            }
            // On phones the columns are regrouped into lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    // 司机绑定历史记录单据
    public IPage carDriverBindingRecordDetail() {
	// Shows one history record of a driver binding, with binding and unbinding times and a cascade
	// flag defaulting to true. The help text says the cascade shifts the neighboring records'
	// times. A submit calls modifyGroupHistory and redirects back here with "保存成功".
	UICustomPage page = new UICustomPage(this);
	UIToolbar toolbar = page.getToolBar(this);
	UISheetHelp section = new UISheetHelp(toolbar);
	section.setCaption(Lang.as("操作说明"));
	section.addLine("该页面可以修改 司机/车辆 的 绑定时间/解绑时间 ");
	section.addLine(Lang.as(
		"级联修改可以同步更改司机的相邻记录，更改解绑时间时会同步更改下一条记录的绑定时间，修改绑定时间会同步修改上一条记录的解绑时间"));
	// buff holds this page's keys, UID_, driverNo and carNo, and its message. buff2 is the
	// binding-list buffer, which the history page reads for its message.
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
		new String[] { getUserCode(), "FrmPCarRegistration.carDriverBindingRecordDetail" })) {
	    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
		    new String[] { getUserCode(), "FrmPCarRegistration.carDriverBinding" })) {

		// The three keys come through page.getValue with buff, so the redirect after saving can
		// reopen the same record without parameters.
		String UID_ = page.getValue(buff, "UID_");
		String driverNo = page.getValue(buff, "driverNo");
		String carNo = page.getValue(buff, "carNo");
		// 车辆编号为空处理
		if (Utils.isEmpty(carNo)) {
		    // A missing key stores a message in buff2 and redirects to the history page. The next
		    // two checks do the same for the driver and the record key.
		    buff2.setValue("msg", Lang.as("车辆编号不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}
		if (Utils.isEmpty(driverNo)) {
		    buff2.setValue("msg", Lang.as("司机编号不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}
		// 主键为空处理
		if (Utils.isEmpty(UID_)) {
		    buff2.setValue("msg", Lang.as("唯一主键不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}

		UIHeader header = page.getHeader();
		header.addLeftMenu("FrmPCarRegistration.carDriverBindingHistory?car_no_=" + carNo,
			Lang.as("司机绑定记录管理"));
		header.setPageTitle(Lang.as("司机绑定历史记录"));

		// Downloads the record by driver, car and UID_.
		ServiceSign callLocal = FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(this,
			DataRow.of("driver_no_", driverNo, "car_no_", carNo, "UID_", UID_));
		if (callLocal.isFail()) {
		    buff2.setValue("msg", callLocal.dataOut().message());
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}

		UIFormVertical form = page.createForm();
		form.setCssClass("modify");
		// The record fills the form. Both times are shown read-only, the start time with a star.
		form.setRecord(callLocal.dataOut().current());
		new StringField(form, Lang.as("主键"), "UID_").setHidden(true);
		new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
		new StringField(form, Lang.as("司机姓名"), "name_").setReadonly(true);
		new DateTimeField(form, Lang.as("绑定时间"), "binding_date_").setReadonly(true).setShowStar(true);
		new DateTimeField(form, Lang.as("解绑时间"), "unbinding_date_").setReadonly(true);
		// The cascade flag is set before the field exists and before readAll, so it starts checked
		// unless a submit says otherwise.
		form.current().setValue("changeBeforeAndAfterOne", true);
		new BooleanField(form, Lang.as("级联修改"), "changeBeforeAndAfterOne");

		// Non-empty only on submit. The footer button is added either way.
		String readAll = form.readAll();
		page.getFooter().addButton(Lang.as("保存"),
			String.format("javascript:submitForm('%s')", form.getId()));
		if (!Utils.isEmpty(readAll)) {
		    ServiceSign modifyCall = FplServices.SvrPDriverBindingRecord.modifyGroupHistory
			    .callLocal(callLocal, form.current());
		    if (modifyCall.isFail())
			return page.setMessage(modifyCall.dataOut().message());
		    buff.setValue("msg", Lang.as("保存成功"));
		    // After saving, the redirect carries no parameters, so the keys come back through
		    // buff.
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingRecordDetail");
		} else {
		    // A plain visit shows and clears the message left by the save branch.
		    String msg = buff.getString("msg");
		    if (!Utils.isEmpty(msg)) {
			page.setMessage(msg);
			buff.setValue("msg", "");
		    }
		}
	    }
	    return page;
	}
    }

    public IPage missAttachmentCar() {
	// Lists cars that are not stopped and lack license images, with filters for structure,
	// acquisition status and row limit. Each row links to driveLicense or wayLicense with a
	// backUrl pointing here, which those pages accept because it is relative.
	UICustomPage jspPage = new UICustomPage(this);
	UIHeader header = jspPage.getHeader();
	UIToolbar toolbar = jspPage.getToolBar(this);
	UISheetHelp help = new UISheetHelp(toolbar);
	help.addLine(Lang.as("查看证件缺失的非停用车辆"));
	header.addLeftMenu(FrmPCarRegistration.class.getSimpleName(), Lang.as("车辆资料维护"));
	header.setPageTitle(Lang.as("证件缺失车辆"));
	// 搜索页面
	VuiForm search = new VuiForm(jspPage.getContent());
	SsrFormStyleDefault fromStyle = search.defaultStyle();
	// Filters may be left empty.
	search.strict(false);
	search.action("FrmPCarRegistration.missAttachmentCar");
	DataRow headIn = new DataRow();
	headIn.setValue("maxRecord", 500);
	search.dataRow(headIn);
	// Optional search blocks start hidden on phones and selectable on PCs.
	int display = 0;
	if (isPhone()) {
	    display = ViewDisplay.默认隐藏.ordinal();
	    search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search");
	} else {
	    display = ViewDisplay.选择显示.ordinal();
	    search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search_pc");
	}
	// Same ordinal-keyed option map as in execute, with an empty key for no filter.
	Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
	vehicleFabricMap.put("", Lang.as("请选择车辆结构"));
	for (BaseCarInfoEntity.VehicleFabric item : BaseCarInfoEntity.VehicleFabric.values()) {
	    vehicleFabricMap.put(String.valueOf(item.ordinal()), item.name());
	}
	search.addBlock(fromStyle.getString(Lang.as("车辆结构"), "vehicle_fabric_").toMap(vehicleFabricMap))
		.display(display);

	Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
	acquisitionStatusMap.put("", Lang.as("请选择购置状态"));
	for (PCarRegistrationEntity.AcquisitionStatus item : PCarRegistrationEntity.AcquisitionStatus.values()) {
	    acquisitionStatusMap.put(String.valueOf(item.ordinal()), item.name());
	}
	search.addBlock(
		fromStyle.getString(Lang.as("购置状态"), "acquisition_status_").toMap(acquisitionStatusMap))
		.display(display);

	search.addBlock(fromStyle.getString(Lang.as("载入笔数"), "maxRecord")).display(display);
	// The text search block writes to searchText.
	search.addBlock(fromStyle.getSearchTextButton().field("searchText"));
	search.loadConfig(this);
	search.readAll(getRequest(), "submit");

	// The service result is used directly. The attachment flags are columns named by ObjType
	// ordinals.
	ServiceSign svr = FplServices.SvrPCarRegistration.searchMissAttachment.callLocal(this, search.dataRow());
	DataSet dataOut = svr.dataOut();

	// 列表
	if (getClient().isPhone()) {
	    jspPage.addScriptCode(html -> html.println("initScrollBarHistory('main');"));
	    VuiChunk chunk = new VuiChunk(jspPage.getContent());
	    chunk.dataSet(dataOut);

	    SsrBlockStyleDefault style1 = chunk.defaultStyle();
	    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

	    VuiBlock310101 block1 = new VuiBlock310101(chunk);
	    block1.slot0(style1.getIt());
	    block1.slot1(style1.getRowString(Lang.as("车牌号"), "car_num_"));

	    // The edit link trims car_no_ and car_num_ and carries backUrl and backUrlName, so
	    // modify's back link returns here.
	    block1.slot2(style1.getOpera(() -> {
		UrlRecord build = new UrlRecord();
		build.setSite("FrmPCarRegistration.modify").putParam("carNo", dataOut.getString("car_no_").trim())
			.putParam("carNum", dataOut.getString("car_num_").trim())
			.putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
			.putParam("backUrlName", Lang.as("缺失证件车辆"));
		return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
			dataOut.recNo());
	    }));

	    VuiBlock1101 block2 = new VuiBlock1101(chunk);
	    block2.slot0(style1.getRowString(Lang.as("财产所有者"), "plate_name_"));

	    VuiBlock2101 block3 = new VuiBlock2101(chunk);
	    block3.slot0(style1.getRowNumber(Lang.as("车辆结构"), "vehicle_fabric_")
		    .toList(BaseCarInfoEntity.VehicleFabric.values()));
	    block3.slot1(style1.getRowNumber(Lang.as("购置信息"), "acquisition_status_")
		    .toList(PCarRegistrationEntity.AcquisitionStatus.values()));

	    VuiBlock2101 block4 = new VuiBlock2101(chunk);
	    block4.slot0(style2.getCustomRowString(Lang.as("行驶证"), "xsz", () -> {
		// The driving license counts as complete only when both the front and back flags are true;
		// then "-" is shown. Otherwise a "去补充" link is shown, with URL-encoded car values.
		boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
		boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
		if (bool1 && bool2) {
		    return "-";
		}
		return String.format(
			"<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			encodeParam(dataOut.getString("car_num_")), encodeParam(dataOut.getString("car_no_")),
			"FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
	    }));

	    // The road transport certificate needs only the front flag.
	    block4.slot1(style2.getCustomRowString(Lang.as("道路运输证"), "dlysz", () -> {
		boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
		if (bool) {
		    return "-";
		}
		return String.format(
			"<a href='FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			encodeParam(dataOut.getString("car_num_")), encodeParam(dataOut.getString("car_no_")),
			"FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
	    }));
	} else {
	    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
	    grid.getPages().setPageSize(500);
	    new ItField(grid);
	    new StringField(grid, Lang.as("车牌号"), "car_num_", 4);
	    new StringField(grid, Lang.as("财产所有者"), "plate_name_", 6);
	    StringField stringField1 = new StringField(grid, Lang.as("车辆结构"), "vehicle_fabric_", 4);
	    stringField1.setAlign("center");
	    stringField1.createText((row1, html) -> {
		// vehicle_fabric_ is an ordinal, mapped to the constant's name by array index. Example: 0
		// prints the first VehicleFabric name.
		html.print(BaseCarInfoEntity.VehicleFabric.values()[row1.getInt("vehicle_fabric_")].name());
	    });

	    StringField stringField2 = new StringField(grid, Lang.as("购置信息"), "acquisition_status_", 4);
	    stringField2.setAlign("center");
	    stringField2.createText((row1, html) -> {
		html.print(PCarRegistrationEntity.AcquisitionStatus.values()[row1.getInt("acquisition_status_")]
			.name());
	    });

	    OperaField opera1 = new OperaField(grid, Lang.as("行驶证"), 4);
	    opera1.setShortName("");
	    opera1.createText((row1, html) -> {
		// Same completeness rule as on phones: front and back are both needed for the driving
		// license.
		boolean bool1 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
		boolean bool2 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
		if (bool1 && bool2) {
		    html.print("-");
		} else {
		    html.print(
			    "<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			    encodeParam(row1.getString("car_num_")), encodeParam(row1.getString("car_no_")),
			    "FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
		}
	    });

	    OperaField opera2 = new OperaField(grid, Lang.as("道路运输证"), 4);
	    opera2.setShortName("");
	    opera2.createText((row1, html) -> {
		boolean bool = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
		if (bool) {
		    html.print("-");
		} else {
		    html.print("<a href='%s'>去补充</a>",
			    String.format(
				    "FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s",
				    encodeParam(row1.getString("car_num_")), encodeParam(row1.getString("car_no_")),
				    "FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆")));
		}
	    });

	    OperaField opera6 = new OperaField(grid, Lang.as("操作"), 4);
	    opera6.setShortName("");
	    opera6.setValue(Lang.as("内容"));
	    // The href reads dataOut's current row, which the grid moves as it renders, while the
	    // record number comes from ds.
	    opera6.createUrl((ds, url) -> {
		UrlRecord build = new UrlRecord();
		build.setSite("FrmPCarRegistration.modify").putParam("carNo", dataOut.getString("car_no_").trim())
			.putParam("carNum", dataOut.getString("car_num_").trim())
			.putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
			.putParam("backUrlName", Lang.as("缺失证件车辆"));
		url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
			ds.dataSet().recNo()));
	    });
	}

	return jspPage;
    }

    /**
     * Null becomes an empty string. Other values are form-encoded as UTF-8, so a space becomes "+"
     * and '&' becomes "%26".
     */
    private static String encodeParam(String value) {
	return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /******************************************************Excel导入******************************************************************/

    //车辆资料Excel导入
    public IPage importExcel2() throws Exception {
        // Declares the import columns as key and caption pairs for ImportExcelPage. Captions
        // ending in '*' mark the plate and fleet name. Keys such as car_type_ and car_energy_type_
        // are the ones importExecute reads from each row.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        // The function code names this method, so the import page returns to it.
        page.setFuncCode("importExcel2");
        page.addColumn("fleet_name_", Lang.as("车队名称*"));
        page.addColumn("car_num_", Lang.as("车牌号*"));
        page.addColumn("color_code_", Lang.as("车牌颜色"));
        page.addColumn("license_no_", Lang.as("道路运输证字号"));
        page.addColumn("car_type_", Lang.as("车辆类型"));
        page.addColumn("vehicle_fabric_", Lang.as("车辆结构"));
        page.addColumn("owner_", Lang.as("所有人"));
        page.addColumn("nature_of_use_", Lang.as("使用性质"));
        page.addColumn("issuing_authority_", Lang.as("发证机关"));
        page.addColumn("registration_date_", Lang.as("注册日期"));
        page.addColumn("date_of_issue_", Lang.as("发证日期"));
        page.addColumn("car_energy_type_", Lang.as("车辆能源类型"));
        page.addColumn("approved_load_", Lang.as("核定载重"));
        page.addColumn("total_mass_", Lang.as("总质量"));
        page.addColumn("car_length_", Lang.as("车长"));
        page.addColumn("car_height_", Lang.as("车高"));
        page.addColumn("car_width_", Lang.as("车宽"));
        page.addColumn("car_color_", Lang.as("车辆颜色"));
        page.addColumn("affiliated_type_", Lang.as("经营类型"));
        page.addColumn("gps_platform_", Lang.as("所属GPS平台"));
        page.addColumn("name_", Lang.as("绑定司机姓名"));
        page.addColumn("phone_num_", Lang.as("联系电话"));
        page.addColumn("acquisition_status_", Lang.as("购置信息"));
        page.addColumn("car_brand_", Lang.as("车辆品牌"));
        page.addColumn("engine_no_", Lang.as("发动机编号"));
        page.addColumn("mandatory_scrap_date_", Lang.as("强制报费时间"));
        page.addColumn("preparation_quality_", Lang.as("装备质量"));
        page.addColumn("model_number_", Lang.as("品牌型号"));
        page.addColumn("certificate_organ_", Lang.as("核发机关"));
        page.addColumn("cartoon_no_", Lang.as("闽卡通号"));
        return page.show();
    }

    /**
     * Runs before the rows. It fills carTypeMap and energyMap with name-to-code pairs, car types
     * from SvrCarType and energy types from the category service for corp_no_ 000000. A failure is
     * recorded under the "msg" key, and importExecute then fails every row with that message.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {
        //可用的车辆类型名称-代码集合
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(iHandle);
        if (getCarTypeName.isFail()) {
            carTypeMap.put("msg", getCarTypeName.dataOut().message());
        }
        // Names are the keys, so two types with one name keep the code seen last.
        getCarTypeName.dataOut().forEach(dataRow1 -> carTypeMap.put(dataRow1.getString("name_"), dataRow1.getString("code_")));
        //可用的车辆能源类型名称-代码集合
        DataSet getEnergyName = ((ApiCategoryCommon) CspServer.target(ApiCategoryCommon.class)).search(iHandle, DataRow.of(
                "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                "corp_no_", "000000"
        ).toDataSet());
        // Same failure convention as the car-type lookup, with the message taken from the DataSet.
        if (getEnergyName.isFail()) {
            energyMap.put("msg", getEnergyName.message());
        }
        getEnergyName.forEach(dataRow2 -> energyMap.put(dataRow2.getString("name_"), dataRow2.getString("code_")));
    }

    /**
     * Imports one row. It resolves the car type and the energy type to codes, creating ones that
     * are missing, stores them as carType and energyType on the row, and calls
     * importExcelCarForRow. The result carries the row's UID_ on success, plus a message built
     * from the service's reply lines.
     */
    @Override
    public ImportResult importExecute(IHandle iHandle, DataRow importTB) {
        // A lookup that failed in importBefore fails each row with the same message before
        // anything is written.
        if (carTypeMap.containsKey("msg")) {
            return new ImportResult(false, 0, carTypeMap.get("msg")).fail();
        }
        if (energyMap.containsKey("msg")) {
            return new ImportResult(false, 0, energyMap.get("msg")).fail();
        }
        String carType;
        // The type name is trimmed before the lookup; the energy name below is not.
        String typeName = importTB.getString("car_type_").trim();
        //取车辆类型代码
        if (!Utils.isEmpty(typeName)) {
            // An unknown name is appended through SvrCarType and its code cached. Example: rows 1
            // and 2 both name type X, not yet known; row 1 appends X and caches its code, and row
            // 2 finds it in the map without a second append.
            if (!carTypeMap.containsKey(typeName)) {
                //车辆类型代码不存在则新增
                ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(iHandle, DataRow.of(
                        "name_", typeName
                ));
                if (carTypeSvr.isFail()) {
                    //新增车辆类型报错
                    return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
                }
                carTypeMap.put(typeName, carTypeSvr.dataOut().current().getString("code_"));
                carType = carTypeMap.get(typeName);
            } else {
                carType = carTypeMap.get(typeName);
            }
        } else {
            //设置默认车辆类型
            ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(iHandle, DataRow.of(
                    "name_", Lang.as("默认车辆类型")
            ));
            // An empty type name appends "默认车辆类型" on every such row. The code is not cached in
            // carTypeMap.
            if (carTypeSvr.isFail()) {
                //新增车辆类型报错
                return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
            }
            // The code is read from the append result's current row.
            carType = carTypeSvr.dataOut().getString("code_");
        }
        //取车辆能源代码
        String energyType;
        // The energy name as written in the row, without trimming.
        String name = importTB.getString("car_energy_type_");
        if (!Utils.isEmpty(name)) {
            if (!energyMap.containsKey(name)) {
                //车辆能源类型代码不存在则新增
                ServiceSign energySvr;
                // With business-center mode on and a service center, a new energy type is created
                // with syncAppend, otherwise with append. Both get the energy category's parent
                // code.
                if (EnableBusiCenterMode.isOn(iHandle) && ObvoroCommon.isServiceCenter(iHandle)) {
                    energySvr = FplServices.SvrCategory.syncAppend.callLocal(iHandle, DataRow.of(
                            "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                            "name_", name
                    ));
                } else {
                    energySvr = FplServices.SvrCategory.append.callLocal(iHandle, DataRow.of(
                            "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                            "name_", name
                    ));
                }
                if (energySvr.isFail()) {
                    //新增车辆能源类型报错
                    return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
                }
                // New energy codes are cached too, so later rows with the same name reuse them.
                energyMap.put(name, energySvr.dataOut().current().getString("code_"));
                energyType = energyMap.get(name);
            } else {
                energyType = energyMap.get(name);
            }
        } else {
            //取默认车辆能源类型代码
            DataSet energySvr = ((ApiCategoryCommon) CspServer.target(ApiCategoryCommon.class)).search(iHandle, DataRow.of(
                    "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                    "corp_no_", "000000"
            ).toDataSet());
            // An empty energy name searches the energy categories of corp 000000. A failure fails
            // the row.
            if (energySvr.isFail()) {
                //取默认车辆能源类型代码报错
                return new ImportResult(false, 0, energySvr.message()).fail();
            }
            // Without a name, the first row of that search supplies the code.
            energyType = energySvr.getString("code_");
        }
        // The row goes to the service with both codes, under keys that differ from the source
        // columns.
        importTB.setValue("carType", carType);
        importTB.setValue("energyType", energyType);


        // The row is saved through importExcelCarForRow. A failed call becomes an "导入失败：" message,
        // and the row's status is set to 失败.
        ServiceSign svr = FplServices.SvrPCarRegistration.importExcelCarForRow.callLocal(iHandle, importTB);
        String msg = "";
        boolean ok = true;
        if (svr.isFail()) {
            msg = Lang.as("导入失败：") + svr.dataOut().message();
            ok = false;
        } else {
            // On success, any reply rows are joined after "导入成功：" with no separator between their
            // msg values.
            if (!svr.dataOut().eof()) {
                //有提示信息
                msg = Lang.as("导入成功：");
                while (svr.dataOut().fetch()) {
                    msg += svr.dataOut().getString("msg");
                }
            } else {
                msg = Lang.as("导入成功");
            }
        }
        // UID_ is read from the reply only on success. The failure result carries 0.
        return new ImportResult(ok, ok ? svr.dataOut().getInt("UID_") : 0, msg, ok ? ImportResult.ImportRowStatusEnum.成功 : ImportResult.ImportRowStatusEnum.失败);
    }

    /**
     * After the rows, it creates one ImportLogEntity under a new IM document number, with the file
     * name, the total row count and type 车辆. It throws WorkingException if that number already
     * exists.
     */
    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
        //Excel导入记录单据
        String logTBNo = BuildTBNo.CreateOfTB(iHandle, TBType.IM);
        // isPresentThrow stops when a log with the new number is already there. Otherwise
        // orElseInsert fills and inserts the entity.
        EntityOne.open(iHandle, ImportLogEntity.class, logTBNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】此单号已存在！！"), logTBNo)
        )).orElseInsert(entity -> {
            entity.setFileName_(importFileEntity.getFile_name_());
            entity.setTbNo_(logTBNo);
            // Amounts are stored as zero, since a vehicle import has no money values.
            entity.setAmount_(0.0D);
            entity.setInvoiceAmount_(0.0D);
            entity.setImportTotal_(importFileEntity.getImport_total_row_());
            entity.setImportType_(ImportLogEntity.ImportType.车辆);
        });
    }

    /***************************************************Excel导入end******************************************************************/
    @Override
    public String _call(String funcName) throws Exception {
        // Function dispatch is left to CustomForm's default handling.
        return super.callDefault(funcName);
    }

    /**
     * Extension points for an optional plugin. execute calls the four execute_ hooks at its
     * search, help, grid and footer stages. modify calls the two footer hooks. wayLicense and
     * otherLicense call the upload hooks, and three actions are handed to the plugin's own pages.
     */
    public interface Plugin_FrmPCarRegistration_execute extends Plugin {
        /**
         * Called in execute after the built-in search blocks and before readAll.
         */
        void execute_addSearch(UICustomPage uiCustomPage, VuiForm vuiForm);

        /**
         * Called in execute's PC branch, before the 操作 column, with the filled search row.
         */
        void execute_addGrid(DataGrid dataGrid, UIForm uiForm, DataRow dataRow);

        /**
         * Adds help lines to the list page, given the search row after the query ran.
         */
        void execute_addSection(DataRow headIn, UISheetHelp uiSheetHelp);

        /**
         * Called in execute after the add button.
         */
        void execute_addFooter(UIFooter uiFooter, UIForm uiForm, DataRow dataRow);

        void append_fleetNum(UIFormVertical uiFormVertical, DataRow dataRow);

        void append_capitalInfo(UIFormVertical uiFormVertical, DataRow dataRow);

        void append_cartoonNo(UIFormVertical uiFormVertical, DataRow dataRow);

        /**
         * Called in modify with the car row, after modify_FooterBegin.
         */
        void modify_Fotter(UIFooter uiFooter, DataRow dataRow);

        /**
         * Called in modify first among the footer hooks, with the form id and the flag for a
         * pending-review car on the platform corp.
         */
        void modify_FooterBegin(UIFooter sender, String carNum, boolean bol);

        void modify_FooterEnd(UIFooter sender);

        void otherLicense_license(UIEnclosureDom uiEnclosureDom, UIDiv uiCheckbox);

        /**
         * Called in wayLicense after the validity field.
         */
        void modify_wayLicense(UIFilesUpload Sender);

        // 其他许可证上传
        void modify_otherLicense(UIFilesUpload Sender);

        /**
         * Called in otherLicense with the upload URL, the car number and the read-only flag for
         * child companies.
         */
        void modify_license(CustomForm partForm, UIForm form, UrlRecord urlRecord, String code, boolean readonly);

        /**
         * When present, builds the page returned by groupCarCheck.
         */
        IPage groupCarCheck(CustomForm form);

        /**
         * When present, builds the page returned by syncToOrderCorp.
         */
        IPage syncToOrderCorp(CustomForm partForm);

        /**
         * When present, builds the page returned by batchAllowToTrafficBureau.
         */
        IPage batchAllowToTrafficBureau(CustomForm partForm);
    }
}
