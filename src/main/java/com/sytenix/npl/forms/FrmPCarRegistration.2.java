package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.forms.ui.PlateStatusField;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.ScrollMutiPage;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetExportUrl;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetLine;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.FplServices;

/**
 * 车辆资料管理：列出并搜索车辆，按终端输出手机版或电脑版列表。
 */
@Description("车辆管理基本信息")
@Scope("prototype")
@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Permission("logistics.data.car")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private ImageConfig imageConfig;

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
        // The plugin is optional, and every hook below is called through ifPresent.
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        UIFooter footer = page.getFooter();

        // If the stat service fails, the count stays 0. The integer total is stored as a double
        // for StrongItem.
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
        if (ourInfoList.isPermit(getCorpNo()) && !childCorp) {
            section1.addUrl().setName(Lang.as("导入车辆资料")).setSite("FrmPCarRegistration.importExcel2");
        }
        if (getCorpNo().equals("222018")) {
            section1.addUrl().setName(Lang.as("车辆统计报表")).setSite("FrmPCarRegistration.statisticsCar");
        }
        if (companyGroupInfo.isGroupCorp()) {
            section1.addUrl().setName(Lang.as("集团车辆数据检查")).setSite("FrmPCarRegistration.groupCarCheck");
        }
        section1.addUrl().setName(Lang.as("下月证件到期车辆")).setSite("FrmExpiredLicenses").putParam("tab", "0");
        section1.addUrl().setName(Lang.as("证件缺失车辆")).setSite("FrmPCarRegistration.missAttachmentCar");
        // 车辆统计
        if ("222030".equals(this.getCorpNo())) {
            //活跃车数和车次
            new StrongItem(countSection1).setName("<br/>活跃车数").setValue(11237).setUnit(Lang.as(" 辆"));
            new StrongItem(countSection1).setName(Lang.as("车次")).setValue(20168).setUnit(Lang.as(" 辆次"));
        }

        // Both buffers are per user and are closed when this block ends, including on the early
        // return at 219.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration"); MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify")) {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false); // 搜索条件可为空
            search.action("FrmPCarRegistration");

            DataRow headIn = new DataRow();
            // This is the default result cap. The PC grid page size of 500 shows it on a single
            // page, while the phone scroll pages hold 50 rows each, so 500 rows make 10 pages.
            headIn.setValue("maxRecord", 500);
            // On the phone the extra search fields start hidden. The PC panel overrides this to
            // make them selectable.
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
            headIn.setValue("tabs", tabs);
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("", Lang.as("全部"));
            if (!UIEnclosureDom.isNetVersion) {
                tabMaps.put("0", Lang.as("自有"));
                tabMaps.put("1", Lang.as("挂靠"));
                tabMaps.put("2", Lang.as("托管"));
                tabMaps.put("3", Lang.as("租赁"));
            }
            tabMaps.put("4", Lang.as("已停用"));

            // Tabs "0" to "3" filter on affiliation type, while "4" filters on the stopped status
            // instead. An empty tab, or any other value, adds no filter, which is the "全部" tab.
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
            search.addBlock(searchStyle.getSearchTabs("tabs", "search_text_", "maxRecord")).toMap(tabMaps);

            // 车辆结构
            Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
            vehicleFabricMap.put("", Lang.as("请选择车辆结构"));
            // Option keys are enum ordinals turned into strings. Reordering the VehicleFabric
            // constants changes which code each label sends to the search service. The same
            // applies to the load and acquisition maps below.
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

            // Plugin search blocks are added before loadConfig and readAll so that they also
            // receive saved config and request values.
            plugins.ifPresent(item -> item.execute_addSearch(page, search));

            search.loadConfig(this);
            // This runs after all blocks are registered, so the data row sent to searchNew holds
            // the request values together with the tab filter set above.
            search.readAll(getRequest(), "submit");

            ServiceSign carSvr = FplServices.SvrPCarRegistration.searchNew.callLocal(this, search.dataRow());
            if (carSvr.isFail()) {
                // The message is returned before any list or export link is built.
                return page.setMessage(carSvr.message());
            }
            DataSet carInfo = carSvr.dataOut();

            // The plugin section hook receives the final search row, after the request has been
            // read.
            plugins.ifPresent(item -> item.execute_addSection(search.dataRow(), section));

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            if (getClient().isPhone()) {
                page.addScriptCode(html -> {
                    // The phone list scrolls 'main', while the PC grid scrolls '.scrollArea'.
                    html.println("initScrollBarHistory('main');");
                });
                // The driver-binding field is added only when there are rows. The phone row
                // renderer below reads bind_driver_url_, and an empty URL makes it render nothing.
                if (!carInfo.eof()) {
                    carInfo.fields().add("bind_driver_url_").onGetText(data -> {
                        DataRow source = data.source();
                        // Only tractor units get a link. Trailer compartments return an empty URL,
                        // so no binding cell content is shown for them.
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

                    LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = data.source().getEnum("checkVehicleLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                    LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = data.source().getEnum("checkTransportLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);

                    // 证件过期状态 0尚未过期 1即将过期 2 已经过期
                    max = Math.max(checkVehicleLicense.ordinal(), checkTransportLicense.ordinal());

                    return String.valueOf(max);
                });


                // 输出至 VuiChunk
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(carInfo);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone results are paged 50 at a time within the scroll list.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(chunkStyle.getIt());
                // These translations are taken once, before rendering, and then reused for every
                // row.
                String lang = Lang.as("（证件即将过期）");
                String lang2 = Lang.as("（证件已经过期）");
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("车牌号"), "car_num_", () -> {
                    // The plate text is escaped because the status span is appended as raw HTML.
                    String html = escapeHtml(carInfo.getString("car_num_"));
                    int max = carInfo.getInt("max");

                    // Only 1 (expiring, orange) and 2 (expired, red) add a suffix. Any other value
                    // leaves the plate text plain.
                    if (max == 1) {
                        html += new UISpan(null).setText(lang).setCssStyle("color: orange;").toString();
                    } else if (max == 2) {
                        html += new UISpan(null).setText(lang2).setCssStyle("color: red;").toString();
                    }

                    return html;
                }));
                line1.slot2(chunkStyle.getOpera(() -> {
                    return String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s",
                            carInfo.getString("car_no_"), carInfo.getString("car_num_"));
                }));

                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(chunkStyle.getString(Lang.as("车队"), "fleet_num__name"));
                line2.slot1(chunkStyle.getString(Lang.as("状态"), "status_"));

                String lang3 = Lang.as("去绑定");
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
                // The slot widths are split 1:2.
                line4.ratio(1, 2);

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                line5.slot0(chunkStyle.getRowString(Lang.as("财产所有者"), "plate_name_"));
            } else {
                DataGrid grid = page.createGrid(form, carInfo);
                grid.getPages().setPageSize(500);

                // 序号
                new ItField(grid);
                // 车队
                new StringField(grid, Lang.as("车队"), "fleet_num__name", 6);

                // 车牌号
                var plateNumber = new PlateStatusField(grid, Lang.as("车牌号"), "car_num_", 9);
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

                    // The icon is printed only for states 1 to 3. The tooltip lists only the
                    // licences that are not 尚未过期, one per line.
                    if (display) {
                        String vehicleLicenseMsg = "";
                        String transportLicenseMsg = "";

                        vehicleLicenseMsg = (checkVehicleLicense == LicenseExpirationCheckUtils.ExpirationEnum.尚未过期) ? "" : String.format(Lang.as("行驶证%s"), checkVehicleLicense.name());
                        transportLicenseMsg = (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 == checkTransportLicense) ? "" : String.format(Lang.as("道路运输证%s"), checkTransportLicense.name());

                        html.print("<a title='%s\n%s' href='%s'>\n" +
                                        "    <img style='width: 18px;height: 18px;' src='%s'>\n" +
                                        "</a>\n",
                                vehicleLicenseMsg, transportLicenseMsg, build.getUrl(), imgSrc);
                    }

                });
                // In the net version the affiliation marker is hidden and the column narrows from
                // 9 to 8.
                if (UIEnclosureDom.isNetVersion) {
                    plateNumber.hideAffiliatedType();
                    plateNumber.setWidth(8);
                }

                // 财产所有者
                new StringField(grid, Lang.as("财产所有者"), "plate_name_", 6);
                // 挂车车牌号
                var bindingNumField = new StringField(grid, Lang.as("挂车车牌号"), "binding_num_", 5);
                // The trailer plate is wrapped in a span whose CSS class carries the affiliation
                // type. Both values are escaped because they are printed as raw HTML.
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
                driverCol.setAlign("center").createText((ds, html) -> {
                    // This matches the phone branch: trailer compartments print nothing, and
                    // tractor units get either the driver link or a "去绑定" link.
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
                plugins.ifPresent(item -> item.execute_addGrid(grid, form, search.dataRow()));

                // 操作
                OperaField opera = new OperaField(grid, Lang.as("操作"), 4);
                opera.setName(Lang.as("操作")).setValue(Lang.as("内容")).createUrl((ds, url) -> {
                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmPCarRegistration.modify")
                            .putParam("carNo", ds.getString("car_no_"))
                            .putParam("carNum", ds.getString("car_num_"));
                    // The record number is passed along with the modify URL to saveOperaLinkTo.
                    url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
                });

                // Line 1 is the per-record second row under the master line. It holds a blank cell
                // followed by the detection notes.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("检测备注"), "detection_notes_");
                // The span must equal the final master-line field count. It is set only after
                // every master column exists, including the plugin columns at 447 and the
                // operation column, so the notes cell spans the full row width.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());//要放到最后
                page.addScriptCode(html -> {
                    html.println("initScrollBarHistory('.scrollArea');");
                });
                // 数据为空时不显示这一行
                grid.setBeforeOutput(line1 -> {
                    // The second row is shown only when the current record has detection notes.
                    line1.setVisible(!Utils.isEmpty(line1.dataSet().getString("detection_notes_")));
                });
            }
            {
                // The export link carries this search's service id and export key, so the export
                // reproduces the current result set.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName(Lang.as("导出车辆资料"))
                        .setSite("FrmPCarRegistration.export")
                        .putParam("service", carSvr.id()).putParam("exportKey", carSvr.getExportKey());
            }

            // The message is one-shot: once shown, it is cleared so that the next load does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // "origin" in the modify buffer is reset every time the list is loaded.
            buffModify.setValue("origin", "");
            // This is the same permission rule as the import link at 112: permitted corps that are
            // not child corporations.
            if (ourInfoList.isPermit(getCorpNo()) && !new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "FrmPCarRegistration.append2");
            }
            plugins.ifPresent(item -> item.execute_addFooter(footer, form, search.dataRow()));
            // Kanban devices get an explicit back button.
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
        // Capacity starts at the input length. The builder grows when entities lengthen the
        // output.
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
}
