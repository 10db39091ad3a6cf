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
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.forms.ui.DriverStatusField;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.passport.RolePassport;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UISheetExportUrl;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetLine;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    // 设置插件接口
    public interface Plugin_CorpDriver_execute extends Plugin {
        /**
         * Called once per render with either the phone card view or the PC grid, never both: on
         * phone grid is null, on PC chunk and chunkStyle are null, so an implementation must check
         * which one it got.
         */
        void execute_field(CustomForm form, VuiChunk chunk, SsrChunkStyleCommon chunkStyle, DataGrid grid,
                           DataSet dataSet);

        void modify_tableCard(IHandle handle, DataRow dataRow, UIDiv div);

        void modify_section(IHandle handle, UISheetUrl uiSheetUrl, DataRow headIn);

        void execute_section(IHandle handle, UISheetUrl uiSheetUrl);
    }

    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private ImageConfig imageConfig;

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
        if (plugins.isPresent()) {
            Plugin_CorpDriver_execute plugin = plugins.get();
            // Plugin links are added before the two fixed links below, so they appear above them.
            plugin.execute_section(this, urls);
        }
        urls.addUrl().setName(Lang.as("下月证件到期司机")).setSite("FrmExpiredLicenses");
        urls.addUrl().setName(Lang.as("证件缺失司机")).setSite("FrmCorpDriver.missAttachmentDriver");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver"})) {
            // Stores tab = "1" in this user's FrmExpiredLicenses form buffer every time this list
            // renders.
            try (MemoryBuffer ariverBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmExpiredLicenses"})) {
                ariverBuff.setValue("tab", "1");
                // 数据统计
                ServiceSign driverTotalSet = FplServices.SvrDriverDetalis.driverDataStat.callLocal(this);
                // If the statistics call fails, the count shows 0 instead of an error.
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
                SsrFormStyleDefault fromStyle = form.defaultStyle();
                // 使用 buff访问
                form.buffer(buff);
                form.strict(false);
                form.action("FrmCorpDriver");

                DataRow headIn = new DataRow();
                String tabs = page.getValue(buff, "tabs");
                headIn.setValue("tabs", tabs);
                // LinkedHashMap keeps insertion order, which is the order the tabs are shown in.
                Map<String, String> tabMaps = new LinkedHashMap<>();
                tabMaps.put("", Lang.as("全部"));

                if (!ObvoroCommon.isNetVersion()) {
                    tabMaps.put("0", Lang.as("员工"));
                    tabMaps.put("1", Lang.as("挂靠"));
                    tabMaps.put("2", Lang.as("托管"));
                }

                tabMaps.put("3", Lang.as("未认证"));
                tabMaps.put("4", Lang.as("已停用"));
                // "" ("全部") has no case, so neither type_ nor status_ is set and the search is
                // unfiltered. A buffered "0" to "2" still filters by type even when the net
                // version hides those tabs.
                switch (tabs) {
                    case "0":
                        // The filter sends the enum ordinal, so the order of DriverTypeEnum and
                        // DriverStatus constants must match what the search service expects.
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
                form.addBlock(extendStyle.getSearchTabs("tabs", "search_text_", "maxRecord")).toMap(tabMaps);

                // 最大显示500条
                headIn.setValue("maxRecord", 500);

                form.dataRow(headIn);
                int display = 0;
                // Phone hides the name and phone conditions by default and uses its own template;
                // PC lets the user choose which to show.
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
                // Config is loaded before the request is read, so submitted values are applied
                // after the saved setup.
                form.readAll(getRequest(), "submit");

                // 查询司机数据
                ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverNoAuthInfoNew.callLocal(this,
                        form.dataRow());
                // On failure only the message is shown; no toolbar export link, grid or cards are
                // built.
                if (svr.isFail()) {
                    return page.setMessage(svr.dataOut().message());
                }
                DataSet dataOut = svr.dataOut();
                // The head carries the number of rows actually returned, at most the 500 cap.
                dataOut.head().setValue("driverCount", dataOut.size());

                // 页面工具栏
                UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
                // The export reuses this call's service id and export key, so it exports the same
                // query result.
                exportUrl.addUrl().setName(Lang.as("导出司机资料")).setSite("FrmCorpDriver.export")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // Driver-home rows get a reduced layout: no team, car, status, time, remark or
                // action columns, plus a red "平台" source marker.
                boolean isFromDriverHome = dataOut.head().getBoolean("isFromDriverHome");

                // 有权限且非子公司才能新增
                if (ourInfoList.isPermit(getCorpNo()) && !new CompanyGroupInfo(this).isChildCorp()) {
                    page.getFooter().addButton(Lang.as("增加"), "FrmCorpDriver.append");
                }

                if (getClient().isPhone()) { // 如果是手机端,使用VuiBlock, 单表的卡片视图
                    page.addScriptCode(
                            html -> html.println("initScrollBarHistory('main');"));

                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.dataSet(dataOut); // 使用小行块必须先指定数据
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    // 序号
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(chunkStyle.getCustomRowString(Lang.as("司机姓名"), "name_", () -> {
                        String message = "";
                        String color = "red";
                        // Runs once per card while rendering, reading the current record of
                        // dataOut.
                        int max = dataOut.getInt("max");
                        UrlRecord url = new UrlRecord();
                        // The phone number is trimmed so stray spaces do not end up in the link
                        // parameter.
                        url.setSite("FrmCorpDriver.modify").putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        // max is compared with ExpirationEnum ordinals, so reordering that enum
                        // changes which label and colour a row gets. A value that matches none
                        // keeps red with an empty message.
                        if (max == LicenseExpirationCheckUtils.ExpirationEnum.即将过期.ordinal()) {
                            color = "orange";
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.即将过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.已经过期.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.已经过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.name());
                        }

                        String driverName = escapeHtml(dataOut.getString("name_"));

                        return String.format("<span style='display: flex;'>%s<a href='%s' style ='color:%s'>%s</a></span>", driverName, url.getUrl(),
                                color, message);
                    }));
                    // 右上角的工具列
                    block1.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmCorpDriver.modify").putParam("phoneNum", dataOut.getString("phone_num_").trim());

                        // 设置上一页
                        buff.setValue("url", "FrmCorpDriver");
                        buff.setValue("urlName", Lang.as("司机资料管理"));
                        // recNo is passed so the list can return to the row that was opened.
                        return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", url.getUrl(),
                                dataOut.recNo());
                    }));

                    if (!isFromDriverHome) {
                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        block3.slot0(blockStyle.getString(Lang.as("司机号码"), "phone_num_"));
                        block3.slot1(blockStyle.getString(Lang.as("车队"), "dept_name_"));
                        block3.slot2(chunkStyle.getCustomString(Lang.as("分配车辆"), "car_num_", () -> {
                            // A driver with no assigned car gets an empty cell rather than an
                            // empty link.
                            if (!dataOut.current().hasValue("car_num_")) {
                                return "";
                            }
                            UrlRecord url = new UrlRecord().setSite("FrmPCarRegistration.modify").putParam("carNum",
                                    dataOut.getString("car_num_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    escapeHtml(dataOut.getString("car_num_")));
                        }));

                        if (!ObvoroCommon.isNetVersion()) {
                            VuiBlock1101 block2 = new VuiBlock1101(chunk);
                            block2.slot0(blockStyle.getRowNumber(Lang.as("司机类型"), "type_").toList(DriverTypeEnum.values()));
                        }
                        // 插件
                        plugins.ifPresent(plugin -> plugin.execute_field(this, chunk, chunkStyle,
                                null, dataOut));

                        VuiBlock1101 block6 = new VuiBlock1101(chunk);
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
                        VuiBlock1101 block6 = new VuiBlock1101(chunk);
                        block6.slot0(chunkStyle.getCustomRowString(Lang.as("来源"), "source", () -> {
                            return "<span style='color:red'>平台</span>";
                        }));
                    }

                } else { // 如果是PC端,使用DataGrid
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    // Matches the 500-row cap sent with the query.
                    grid.getPages().setPageSize(500);
                    new ItField(grid); // 序号列

                    if (!isFromDriverHome) {
                        new StringField(grid, Lang.as("车队"), "dept_name_", 6); // 车队
                    }

                    // 设置上一页
                    buff.setValue("url", "FrmCorpDriver");
                    buff.setValue("urlName", Lang.as("司机资料管理"));

                    // 司机姓名增加超链接显示
                    DriverStatusField fldName = new DriverStatusField(grid, Lang.as("司机姓名"), "name_", 6);
                    fldName.appendText((ds, html) -> {
                        int max = ds.getInt("max");
                        boolean isDisplay = false;
                        String imgSrc = "";
                        // max picks the row's warning icon: 1 gives the warn icon, 2 and 3 share
                        // the error icon, and 0 or any other value shows no icon and no link.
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
                        // No icon means no link; the name column then has nothing extra appended.
                        if (isDisplay) {
                            html.print(
                                    "<a title='%s' style='margin-left: 10px;' href='%s'><img style='width: 18px;height: 18px;' src='%s'></a>",
                                    escapeHtml(ds.getString("message")), url.getUrl(), imgSrc);
                        }

                    });
                    // 网络版不显示所属分配类型
                    if (ObvoroCommon.isNetVersion()) {
                        // Net version has no driver types, so the affiliated type is hidden in the
                        // name column as well.
                        fldName.hideAffiliatedType();
                    }
                    new StringField(grid, Lang.as("司机号码"), "phone_num_", 6); // 司机号码

                    if (!isFromDriverHome) {
                        // 分配车辆
                        StringField car_num = new StringField(grid, Lang.as("分配车辆"), "car_num_", 4);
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
                    field.setAlign("center");
                    field.createText((ds, html) -> html
                            .print(((DriverStatus) ds.getEnum("status_", DriverStatus.class)).name()));

                    // 绑定状态
                    RadioField binding_status_ = null;
                    // 操作列
                    OperaField fldOpera = null;
                    if (!isFromDriverHome) {
                        // Only a team leader (车队长) sees the binding status column.
                        if (role == RolePassport.RoleEnum.车队长) {
                            binding_status_ = new RadioField(grid, Lang.as("绑定状态"), "binding_status_", 4)
                                    .add(BindingStatus.values());
                            binding_status_.setAlign("center");
                        }

                        new DateField(grid, Lang.as("提交时间"), "post_time_", 6); // 提交时间
                        new StringField(grid, Lang.as("备注"), "remark_", 4); // 备注

                        fldOpera = new OperaField(grid, Lang.as("操作"), 6);
                        // An empty short name with the fixed text "内容" shows the same label on
                        // every row.
                        fldOpera.setShortName("");
                        fldOpera.setValue(Lang.as("内容"));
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
                    // A second line per row holds the detection notes. Cell 0 is a blank filler
                    // and cell 1 spans every master column, so the notes run the full width of the
                    // row.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, Lang.as("检测备注"), "detection_notes_");
                    // The column span is counted when this line runs, so it covers only master
                    // fields added before this point.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                    page.addScriptCode(html -> html.println("initScrollBarHistory('content');"));

                    // The notes line is shown only when detection_notes_ is non-empty, so rows
                    // without notes stay single-line.
                    grid.setBeforeOutput(
                            line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_"))));
                }

                // The message is shown once: it is cleared from the buffer right after being put
                // on the page.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    // 清空当前已保存的信息
                    buff.setValue("msg", "");
                }

                // Kanban devices get an explicit back button.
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


}
