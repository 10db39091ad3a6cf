package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.npl.entity.CaptainDriverBindHistoryEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.sign.FplServices;

@Description("维护司机基本信息")
@Component
@Scope("prototype")
@Webform(module = "FrmCarManager", group = MenuGroupEnum.基本设置, name = "司机资料管理")
@Permission("logistics.data.basics.driver")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * Shows a driver's current and past captain bindings in the current corp, looked up by the
     * phoneNum request parameter.
     */
    public IPage captainBindHistory() {
        UICustomPage page = new UICustomPage(this);
        String phoneNum = getRequest().getParameter("phoneNum");
        // Returns a message before any service call when phoneNum is missing or empty.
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
            // No driver matches the phone number. When several match, only the first record is
            // used below.
            if (searchSvr.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到司机信息"));
            }
            DataRow row = searchSvr.dataOut().current();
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
                        // Keeps only the first four characters of the enum constant's name and
                        // appends the bind or unbind label from binding_status_. Every OperateType
                        // constant name must therefore be at least four characters long, or
                        // substring throws StringIndexOutOfBoundsException.
                        html.println(String.format("%s%s", opera.name().substring(0, 4), bindingStatus ? Lang.as("绑定") : Lang.as("解绑")));
                    }).setAlign("center");
            // 操作时间
            AbstractField col4 = new StringField(grid, Lang.as("操作时间"), "create_time_", 8)
                    .setAlign("center");
            // Rows are arranged into table lines only for phone clients. On other clients the
            // fields stay as created on the grid.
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
     * Lists non-disabled drivers missing ID card, driving licence or qualification certificate
     * files. Each missing item links to a page for adding it, with a back link to this list.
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
        // Phone and PC use different template ids, so the two search layouts are kept apart. On
        // phone the search fields start hidden.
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
        // readAll runs after the blocks and config are set up. The search row handed to the
        // service therefore holds request values on top of the defaults.
        search.readAll(getRequest(), "submit");

        // 查询证件
        ServiceSign svr = FplServices.SvrDriverDetalis.searchMissAttachment.callLocal(this, search.dataRow());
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
                // Reads the current record of dataOut rather than a row parameter, so the output
                // depends on the chunk moving dataOut's cursor to each record while rendering.
                String driverName = dataOut.getString("name_");
                return String.format("<span style='display: flex;'>%s</span>", escapeHtml(driverName));
            }));
            block1.slot2(style1.getOpera(() -> {
                UrlRecord build = new UrlRecord();
                // The phone number is trimmed before being put in the edit link. The back URL and
                // name return the user to this list after editing.
                build.setSite("FrmCorpDriver.modify").putParam("phoneNum",
                        dataOut.getString("phone_num_").trim()).putParam("backUrl",
                        "FrmCorpDriver.missAttachmentDriver").putParam("backUrlName", Lang.as("证件缺失司机"));
                return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), dataOut.recNo());
            }));

            var block2 = new VuiBlock1101(chunk);
            block2.slot0(style1.getRowString(Lang.as("司机号码"), "phone_num_"));

            // 从业资格证，身份证，驾驶证 查询
            var block3 = new VuiBlock2101(chunk);
            block3.slot0(style2.getCustomRowString(Lang.as("身份证"), "sfz", () -> {
                // The service returns one boolean column per attachment type, named by the ObjType
                // ordinal (ordinal 3 reads column "3"). Reordering or inserting ObjType constants
                // changes which column is read, so it must stay in step with the service output.
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                // 确认缺失证件
                if (bool1 && bool2) {
                    return "-";
                }
                return String.format("<a href='FrmCorpDriver.idLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")), "FrmCorpDriver.missAttachmentDriver", Lang.as("证件缺失司机"));
            }));
            // The driving licence counts as complete only when both the main and the secondary
            // page are present.
            block3.slot1(style2.getCustomRowString(Lang.as("驾驶证"), "jsz", () -> {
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
                // The qualification certificate is a single attachment, so one flag decides
                // between "-" and the link.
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
            // Page size matches the default load limit of 500, so a default query fits on one
            // page.
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, Lang.as("司机姓名"), "name_", 6);
            new StringField(grid, Lang.as("司机号码"), "phone_num_", 6);
            // 从业资格证，身份证，驾驶证 查询
            OperaField opera1 = new OperaField(grid, Lang.as("身份证"), 4);
            opera1.setShortName("");
            opera1.createText((row, html) -> {
                // Same ordinal-named columns as the phone layout. The front and back of the ID
                // card must both be present to show "-".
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

            // Same edit link as the phone layout, with the record number of the current row passed
            // alongside the URL.
            OperaField opera6 = new OperaField(grid, Lang.as("操作"), 4);
            opera6.setShortName("");
            opera6.setValue(Lang.as("内容"));
            opera6.createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify").putParam("phoneNum", ds.getString("phone_num_").trim()).putParam("backUrl", "FrmCorpDriver.missAttachmentDriver").putParam("backUrlName", Lang.as("证件缺失司机"));
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
            });
        }
        return jspPage;
    }

    /**
     * Ampersand is replaced first so the entities produced by the later replacements are not
     * escaped a second time. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null input
     * yields an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
