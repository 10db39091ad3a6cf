/*
 * Serves the web pages for keeping fleet-captain records in the current account set: a searchable
 * list, creating a captain, a detail page with cards that lead to editors for ID card, bank card,
 * supplier and other data, enabling or disabling, binding owners, a group consistency report with
 * a sync action, and Excel import of settlement-type captains. Each page builds its UI, calls
 * FplServices endpoints locally with a DataRow, and after a write redirects to another page
 * instead of rendering. State between requests travels through per-user MemoryBuffer entries keyed
 * by user code and page name. The "msg" entry holds a one-shot message that the target page shows
 * and then clears, and "captainUserCode" carries the selected captain. Excel import runs through
 * the IimportExcel hooks, with importExecute handling one spreadsheet row per call.
 */
package com.sytenix.npl.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.CaptainBaseHeadInEntity;
import com.sytenix.npl.entity.CaptainOwnerRelationEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity.RegisterStatus;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PAccessorysEntity.ObjType;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.forms.ui.UIInfoTopic;
import com.sytenix.npl.services.SvrCarCaptain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.CaptainResourceAuthEntity;
import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.forms.ui.SsrGridStyleCommon;
import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.excel.ImportExcelPage;
import site.obvoro.common.admin.other.excel.ImportResult;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.other.passport.RolePassport;
import site.obvoro.common.admin.other.passport.RolePassport.RoleEnum;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.admin.services.cache.UserList;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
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
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiUserInfo;
import site.obvoro.csp.api.CspServer;

/**
 * Spring creates a new instance each time the bean is requested because of prototype scope, so the
 * two autowired caches are the only injected state. Everything a page needs across requests is
 * kept in the MemoryBuffer entries each method opens, not in fields.
 */
@Permission("logistics.data.basics.payee")
@Webform(module = "FrmCarManager", name = "车队长管理", group = MenuGroupEnum.日常操作)
@Description("新增车队长,修改车队长信息")
@Component
@Scope("prototype")
public class FrmCaptainManage extends CustomForm implements IimportExcel {
    /**
     * Used in a single place, the catch in importExecute, to record why creating a captain user
     * code failed.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmCaptainManage.class);

    /**
     * Consulted by execute with the current corp number to decide whether the footer offers the
     * add button.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Resolves user codes to display names and mobiles for the authorised-user list and the
     * captain caption on the owner binding page.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the captain list page. Captains are redirected to their own detail page, and everyone
     * else gets a search form, a call to SvrCarCaptain.search with the form row, and either a
     * phone chunk or a PC grid over the result. The try-with-resources closes the list buffer when
     * the page is done, and that buffer also carries messages written by disable.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("车队长管理"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看车队长信息, 以及增加与修改车队长资料"));

        // Used twice below: to offer the group report link only to group corps, and to hide the
        // add button from child corps in business-center mode.
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);

        // 帮助按钮区配置
        UISheetUrl section1 = new UISheetUrl(toolbar);
       // 只有集团帐号允许访问
        if (companyGroupInfo.isGroupCorp()) {
            section1.addUrl().setName(Lang.as("集团车队长检查报表"))
                    .setSite("FrmCaptainManage.groupCaptainCheck");
        }
        section1.addUrl().setName(Lang.as("结算型车队长资料导入"))
                .setSite("FrmCaptainManage.importExcel");

        // Key {userCode, "FrmCaptainManage"} is shared with disable, which writes its success
        // message here. The PC grid's link renderer also stores url and urlName in it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmCaptainManage" })) {

            // 检查权限
            RolePassport.RoleEnum role = RolePassport.getRole(this);
            // 若登录人为车队长直接跳转到内容页
            if (RolePassport.RoleEnum.车队长 == role) {
                // A captain is sent straight to the detail page with their own user code, so they
                // never see the search form or other captains.
                return new RedirectPage(this, "FrmCaptainManage.detail")
                        .put("captainUserCode", getUserCode());
            }

            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);

            // 搜索
            DataRow headIn = new DataRow();
            // MaxRecord_ is placed on the row before the form reads the request, so 500 is what
            // the search service receives when nothing else supplies a value.
            headIn.setValue("MaxRecord_", 500);
            search.dataRow(headIn);

            //模板ID
            int display;
            // Phone and PC differ in both the layout template id and the display mode given to the
            // filter blocks. Phones hide the filters by default, and PC shows them as selectable.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 模板样式
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 表单构成区块
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("姓名"), "captain_name_"))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("联系方式"), "captain_phone_"))
                    .display(display);
            // The first entry has an empty key and means no filter. Each RegisterStatus constant
            // then becomes an entry keyed by its ordinal as text, for example a constant at
            // ordinal 2 gives key "2". LinkedHashMap keeps the enum order in the dropdown.
            LinkedHashMap<String,String> registerStatus = new LinkedHashMap<>();
            registerStatus.put("", Lang.as("请选择"));
            for (RegisterStatus item : RegisterStatus.values()){
                registerStatus.put("" + item.ordinal() , item.name());
            }
            search.addBlock(formStyle.getString(Lang.as("认证状态"), "register_status_").toMap(registerStatus)
            ).display(display);
            // Keys "0" and "1" are the raw captain_type_ values. The grid renderer below reads the
            // same column, showing 否 for 0 and 是 otherwise.
            LinkedHashMap<String,String> captainType = new LinkedHashMap<>();
            captainType.put("", Lang.as("请选择"));
            captainType.put("0", Lang.as("否"));
            captainType.put("1", Lang.as("是"));
            search.addBlock(formStyle.getString(Lang.as("仅用于结算"), "captain_type_").toMap(captainType)
            ).display(display);


            // The relation-status filter is added only for the owner role. It is a HashMap, so the
            // order of its two choices is not fixed.
            if (RolePassport.RoleEnum.货主 == role) {
                Map<String, String> statusMap = new HashMap<>();
                statusMap.put("" + CaptainOwnerRelationEntity.Status.已绑定.ordinal(), CaptainOwnerRelationEntity.Status.已绑定.name());
                statusMap.put("" + CaptainOwnerRelationEntity.Status.待绑定.ordinal(), CaptainOwnerRelationEntity.Status.待绑定.name());
                search.addBlock(formStyle.getString(Lang.as("当前状态"), "status_").toMap(statusMap))
                        .display(display);
            }
            // This filter lists the values 1 and 2 and has no empty choice, unlike the filters
            // above.
            LinkedHashMap<String,String> statusMap = new LinkedHashMap<>();
            statusMap.put("1", "启用");
            statusMap.put("2", "停用");
            search.addBlock(formStyle.getString("车队长状态", "captain_status_").toMap(statusMap))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The row the form has just filled from the request is sent to the search service. On
            // failure the page shows only the message and no grid.
            ServiceSign call = FplServices.SvrCarCaptain.search.callLocal(this, search.dataRow());
            if (call.isFail()) {
                return page.setMessage(call.dataOut().message());
            }
            // 启用事业部模式时，子公司不允许增加车队长
            Boolean enableButton = true;
            if(EnableBusiCenterMode.isOn(this) && companyGroupInfo.isChildCorp()) {
                enableButton = false;
            }
            if (enableButton && ourInfoList.isPermit(getCorpNo())) {
                page.getFooter().addButton(Lang.as("增加"), "FrmCaptainManage.append");
            }

            // Phone layout: a chunk with three block rows per record.
            if (this.getClient().isPhone()) {
                page.addScriptCode((html) -> html.println("initScrollBarHistory('main');"));

                DataSet dataOut = call.dataOut();

                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getRowString(Lang.as("车队长名称"), "captain_name_"));
                // The link supplier reads captain_user_code_ from dataOut's current record when it
                // is called, so each rendered record links to its own detail page.
                block1.slot2(style4.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCaptainManage.detail");
                    url.putParam("captainUserCode", dataOut.getString("captain_user_code_"));
                    return url.getUrl();
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // Converts the stored number into the RegisterStatus name by using it as an index
                // into values().
                block2.slot0(style4.getNumber(Lang.as("认证状态"), "register_status_").toList(RegisterStatus.values()));
                block2.slot1(style4.getRowString(Lang.as("联系方式"), "captain_phone_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                List<String> captainTypeList = new ArrayList<>();
                captainTypeList.add(Lang.as("否"));
                captainTypeList.add(Lang.as("是"));
                // captain_type_ is used as an index into this list, so 0 shows 否 and 1 shows 是.
                block3.slot0(style4.getRowNumber(Lang.as("仅用于结算"), "captain_type_").toList(captainTypeList));
            } else {
                // PC layout: a DataGrid with custom text renderers for the status columns.
                page.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
                DataGrid grid = page.createGrid(page.getContent(), call.dataOut());
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("车队长名称"), "captain_name_", 6);
                col1.setShortName("");
                new StringField(grid, Lang.as("联系方式"), "captain_phone_", 8);
                // Renders the RegisterStatus name, greyed out when the record is 未认证.
                AbstractField registerStatusField = new StringField(grid, Lang.as("认证状态"), "register_status_", 8)
                        .createText((record, html) ->{
                            CarCaptainInfoEntity.RegisterStatus status = record.getEnum("register_status_", CarCaptainInfoEntity.RegisterStatus.class);
                            html.println(String.format("<span%s>%s</span>", CarCaptainInfoEntity.RegisterStatus.未认证 == status ? " style='color:#999;'" : "", status.name()));
                        });
                registerStatusField.setAlign("center").setWidth(4);
                new StringField(grid, Lang.as("仅用于结算"), "captain_type_", 4).setAlign("center")
                        .createText((record, html) ->{
                            // A value of 0 is greyed and shown as 否, and any other value shows 是.
                            // The comparison unboxes the Integer, so the column must be present in
                            // the record.
                            Integer captainTypeValue = record.getInt("captain_type_");
                            html.println(String.format("<span%s>%s</span>", captainTypeValue == 0 ? " style='color:#999;'" : "", captainTypeValue == 0 ? Lang.as("否") : Lang.as("是")));
                        });
                new DateField(grid, Lang.as("创建时间"), "create_time_");
                OperaField operaField = new OperaField(grid, Lang.as("操作"), 3);
                OperaField opera = operaField.setValue(Lang.as("内容"));
                opera.setShortName("");
                // For each row, builds a detail URL and wraps it in a saveOperaLinkTo call that
                // also passes the row's record number. It stores url and urlName in this page's
                // buffer at the same time.
                operaField.createUrl((ds, url) -> {
                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmCaptainManage.detail");
                    build.putParam("captainUserCode", ds.getString("captain_user_code_"));
                    url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")",
                            build.getUrl(),ds.dataSet().recNo()));
                    buff.setValue("url", "FrmCaptainManage");
                    buff.setValue("urlName", Lang.as("车队长管理"));
                });
            }

            // Shows a message left by another request, such as disable's success text, and then
            // clears it so a refresh does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Creates a captain in two passes. The first request only renders the form. A submitted
     * request is validated, checked for an existing captain with the same data, given a newly
     * generated user code, appended through SvrCarCaptain.append, and then redirected to the
     * detail page for that code.
     */
    public IPage append() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // The province/city script is initialised for the bank area select; changeProvince runs
        // once on load with the current bank_area1_ value.
        page.addScriptFile("js/BankProvinceCity.js");
        page.addScriptCode(html -> {
            html.println("initTabModel();");
            // 初次调用触发changeProvince函数
            html.println("changeProvince($('#bank_area1_').val());");
        });
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("新增车队长"));
        header.addLeftMenu("FrmCaptainManage", Lang.as("车队长管理"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("可以增加用于管理或者结算的车队长"));
        // Two buffers are open: this page's own for one-shot messages, and the detail page's,
        // which receives the new captain code before redirecting there.
        try (MemoryBuffer append = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmCaptainManage.append" })) {
            try (MemoryBuffer detail = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "FrmCaptainManage.detail" })) {
                UIFormVertical form = page.createForm();
                form.setCssClass("modify");
                AbstractField name = new StringField(form, Lang.as("姓名"), "captain_name_")
                        .setShowStar(true);
                AbstractField phone = new StringField(form, Lang.as("联系方式"), "captain_phone_")
                        .setShowStar(true);
                OptionField captainField = new OptionField(form, Lang.as("仅用于结算"), "captain_type_");
                captainField.put("0" , Lang.as("否"));
                captainField.put("1" , Lang.as("是"));
                // The new captain row is sent to the append service with is_invoice_apply_ already
                // set to true.
                form.current().setValue("is_invoice_apply_", true);

                // readAll returns an empty string when nothing was submitted, so the first visit
                // skips all validation and only renders the form.
                String readAll = form.readAll();

                page.getFooter().addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s')", form.getId()));
                if (!Utils.isEmpty(readAll)) {
                    // Checks run in order: name, phone, type, then phone format. The first failure
                    // renders the form again with its message and stops.
                    if("".equals(name.getString())) {
                        page.setMessage(Lang.as("姓名不允许为空！"));
                        return page;
                    }
                    if("".equals(phone.getString())) {
                        page.setMessage(Lang.as("联系方式不允许为空！"));
                        return page;
                    }
                    if("".equals(captainField.getString())) {
                        page.setMessage(Lang.as("车队长类型不允许为空！"));
                        return page;
                    }
                    // The phone must be exactly 11 digits starting with 1. For example
                    // "12345678901" passes, while "1234567890" (10 digits) or "22345678901" fails.
                    if( !phone.getString().matches("1\\d{10}") ) {
                        page.setMessage(Lang.as("手机号格式有误！"));
                        return page;
                    }
                    // Yields -1 when the option value cannot be read as a number. In that case the
                    // message below names the settlement type, because -1 never equals the 普通车队长
                    // ordinal.
                    int capType = captainField.getInt(-1);
                    // Searches existing captains with the whole submitted row. Any returned record
                    // blocks the insert, and elseThrow turns a service failure into an exception
                    // out of this method.
                    DataSet existSet = FplServices.SvrCarCaptainBase.search.callLocal(this, form.current())
                            .elseThrow();
                    if (!existSet.eof()) {
                        page.setMessage(String.format(
                                Lang.as("新增失败!当前账套已存在姓名为 %s ,手机号为 %s 的%s"),
                                name.getString(),
                                phone.getString(),
                                CarCaptainInfoEntity.CaptainType.普通车队长.ordinal() == capType ?
                                        Lang.as("普通车队长") : Lang.as("结算型车队长")));
                        return page;
                    }
                    // The user code is generated here and written into the row, because the append
                    // service receives it as part of the captain data.
                    String captainUserCode = SvrCarCaptain.createCaptainUserCode(this);
                    form.current().setValue("captain_user_code_", captainUserCode);
                    ServiceSign appendSvr = FplServices.SvrCarCaptain.append.callLocal(this, form.current());
                    if (appendSvr.isFail()) {
                        return page.setMessage(appendSvr.message());
                    }
                    // The redirect URL carries the code, a return URL to the list, and the captain
                    // name. The code is also stored in the detail buffer, which detail reads
                    // through page.getValue.
                    String returnUrl = UrlRecord.builder("FrmCaptainManage").build().getUrl();
                    detail.setValue("captainUserCode", captainUserCode);
                    String url = UrlRecord.builder("FrmCaptainManage.detail")
                            .put("captainUserCode", captainUserCode)
                            .put("url", returnUrl)
                            .put("name", name.getString())
                            .build().getUrl();
                    return new RedirectPage(this, url);
                }

                String msg = append.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    append.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Shared by idLicense and bankLicense. It loads the captain's attachments and the captain
     * record and wraps them in a UIEnclosureDom. It returns null after setting a page message when
     * the attachment search fails, and throws DataQueryException when the captain lookup fails or
     * finds nothing; both callers turn that exception into a page message.
     */
    public UIEnclosureDom initEnclosure(Vine012Upload page, String captainUserCode)
            throws DataQueryException {
        // Emits the image viewer setup and sets window.complete to true for the page scripts.
        page.addScriptCode(html -> {
            html.println("window.viewer = $('content').viewer({");
            html.println("  url: 'data-original',");
            html.println("});");
            html.println("window.complete = %s;", true);
        });
        DataSet dataOut = new DataSet();
        DataRow captainRow = new DataRow();
        DataRow searchRow = new DataRow();
        searchRow.setValue("obj_code_", captainUserCode);
        // The attachment search is narrowed to this captain's code and the 车队长 attachment type.
        searchRow.setValue("type_", PAccessorysEntity.Type.车队长);
        ServiceSign searchSvr = FplServices.SvrEnclosure.searchNew.callLocal(this, searchRow);
        if (searchSvr.isFail()) {
            page.setMessage(searchSvr.dataOut().message());
            return null;
        }
        dataOut = searchSvr.dataOut();
        captainRow = new DataRow();
        ServiceSign captainSvr = FplServices.SvrCarCaptain.download.callLocal(this,
                DataRow.of("captain_user_code_", captainUserCode));
        if (captainSvr.isFail()) {
            throw new DataQueryException(captainSvr.message());
        }
        if (captainSvr.dataOut().eof()) {
            throw new DataQueryException(Lang.as("车队长不存在"));
        }
        captainRow = captainSvr.dataOut().current();

        // The dom also gets the current corp number and whether this corp is a child corp.
        return new UIEnclosureDom(page, dataOut, captainRow, captainUserCode, this.getCorpNo(),
                new CompanyGroupInfo(this).isChildCorp());
    }

    /**
     * Renders the ID card upload page for the captain named by the captainUserCode request
     * parameter. Front and back images are built by UIEnclosureDom, and the save button calls
     * batchSaveNew with the ID card type and returns to the detail page.
     */
    public IPage idLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmCaptainEnclosure.js");
        UIHeader header = page.getHeader();
        String captainUserCode = getRequest().getParameter("captainUserCode");
        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        header.addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), Lang.as("内容"));
        header.setPageTitle(Lang.as("车队长身份证资料"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看修改车队长身份证资料"));

        try {
            UIEnclosureDom dom = initEnclosure(page, captainUserCode);
            if (dom == null)
                return page;
            // The hidden inputs put the captain's current bank card and bank area values into the
            // form next to the ID card uploads.
            form.addHidden("bank_card_", dom.getDataRow().getString("bank_card_"));
            form.addHidden("bank_area1_", dom.getDataRow().getString("bank_area1_"));
            form.addHidden("bank_area2_", dom.getDataRow().getString("bank_area2_"));
            new UIDiv(form).setText(Lang.as("身份证")).setCssClass("titleDiv");
            UIDiv contentDiv1 = new UIDiv(form).setCssClass("contentBodyDiv");
            // Two upload slots follow: the front under 身份证 and the back under 身份证反面, each with its
            // own upload handler name.
            dom.buildDom(contentDiv1, Lang.as("身份证正面"), PAccessorysEntity.ObjType.身份证, PAccessorysEntity.Type.车队长,
                    "uploadCaptainIDCardFront");
            dom.getInput("captain_name_");
            dom.buildDom(contentDiv1, Lang.as("身份证反面"), PAccessorysEntity.ObjType.身份证反面,
                    PAccessorysEntity.Type.车队长, "uploadCaptainIDCardReverse");
            new UIDiv(contentDiv1).setCssClass("submitErrorTips");
            UIDiv div2 = new UIDiv(contentDiv1).setText(Lang.as("保存"));
            div2.setCssClass("submitDataBtn disabledSubmit");
            // The captain code is placed inside a JavaScript template literal, so it passes
            // through escapeJs first. Without that, a backtick or ${ in the parameter would end
            // the literal or start an expression in the onclick code.
            div2.setCssProperty("onclick",
                    String.format("batchSaveNew(this, `%s`, `%s`, `%s`);", PAccessorysEntity.ObjType.身份证.ordinal(),
                            escapeJs(captainUserCode), "FrmCaptainManage.detail"));
        } catch (Exception e) {
            // Any exception, including the DataQueryException from initEnclosure, is shown as a
            // page message instead of the upload form.
            return page.setMessage(e.getMessage());
        }
        return page;
    }

    /**
     * Bank card counterpart of idLicense. It has a single upload slot of type 银行卡 and the same
     * batchSaveNew save path.
     */
    public IPage bankLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmCaptainEnclosure.js");
        UIHeader header = page.getHeader();
        String captainUserCode = getRequest().getParameter("captainUserCode");
        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        header.addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), Lang.as("内容"));
        header.setPageTitle(Lang.as("车队长银行卡资料"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看修改车队长银行卡资料"));
        try {
            UIEnclosureDom dom = initEnclosure(page, captainUserCode);
            if (dom == null)
                return page;
            // The hidden inputs put the current identity card, name and bank area values into the
            // form next to the bank card upload.
            form.addHidden("identity_card_", dom.getDataRow().getString("identity_card_"));
            form.addHidden("captain_name_", dom.getDataRow().getString("captain_name_"));
            form.addHidden("bank_area1_", dom.getDataRow().getString("bank_area1_"));
            form.addHidden("bank_area2_", dom.getDataRow().getString("bank_area2_"));
            new UIDiv(form).setText(Lang.as("银行卡")).setCssClass("titleDiv");
            UIDiv contentDiv1 = new UIDiv(form).setCssClass("contentBodyDiv");
            dom.buildDom(contentDiv1, Lang.as("银行卡"), PAccessorysEntity.ObjType.银行卡, PAccessorysEntity.Type.车队长,
                    "uploadCaptainBankCardFront");
            UIDiv div2 = new UIDiv(contentDiv1).setText(Lang.as("保存"));
            div2.setCssClass("submitDataBtn disabledSubmit");
            div2.setCssProperty("onclick",
                    String.format("batchSaveNew(this, `%s`, `%s`, `%s`);", PAccessorysEntity.ObjType.银行卡.ordinal(),
                            escapeJs(captainUserCode), "FrmCaptainManage.detail"));
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
        return page;
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Shows and saves the captain's payment type and linked supplier. A request with a non-empty
     * opera parameter saves through saveCaptainCertificate. On failure the error goes into this
     * page's buffer and the page redirects to itself; on success a message goes into the detail
     * buffer and the page redirects to detail.
     */
    public IPage supInfo() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCaptainDriver.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmCaptainManage.supInfo" });
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmCaptainManage.detail" })) {
            // The captain code comes through page.getValue with this page's buffer, and an empty
            // result ends the page with a message before any service call.
            String captainUserCode = page.getValue(buff, "captainUserCode");
            if (Utils.isEmpty(captainUserCode)) {
                return page.setMessage(Lang.as("车队长账号不允许为空"));
            }
            page.getHeader().addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), Lang.as("内容"));
            UIHeader header = page.getHeader();
            header.setPageTitle(Lang.as("车队长供应商资料"));
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("操作说明"));
            section.addLine(Lang.as("查看修改车队长供应商资料"));
            ServiceSign captainSvr = FplServices.SvrCarCaptain.download.callLocal(this,
                    DataRow.of("captain_user_code_", captainUserCode));
            if (captainSvr.isFail()) {
                return page.setMessage(String.format(Lang.as("查询车队长数据失败 %s"), captainSvr.message()));
            }
            UIFormVertical form = page.createForm();
            form.setId("append");
            form.setAction("FrmCaptainManage.supInfo");
            form.setCssClass("modify");
            // captainUserCode is added to the loaded record so the hidden field sends it back with
            // the submitted form.
            DataRow current = captainSvr.dataOut().current();
            current.setValue("captainUserCode", captainUserCode);
            form.setRecord(current);
            new StringField(form, Lang.as("车队长账号"), "captainUserCode").setReadonly(true).setHidden(true);
            new OptionField(form, Lang.as("收款类型"), "payment_type_")
                    .copyValues(CarCaptainInfoEntity.PaymentType.values());
            // The supplier code field is read-only and filled through the showSupDialogs picker.
            // The name, contact and type fields next to it are display-only.
            new StringField(form, Lang.as("供应商代码"), "sup_code_").setReadonly(true).setDialog("showSupDialogs");
            new StringField(form, Lang.as("简称"), "ShortName_").setReadonly(true);
            new StringField(form, Lang.as("全称"), "Name_").setReadonly(true);
            new StringField(form, Lang.as("联系人"), "Contact_").setReadonly(true);
            new StringField(form, Lang.as("联系人手机号"), "Mobile_").setReadonly(true);
            new StringField(form, Lang.as("详细地址"), "Address_").setReadonly(true);
            new OptionField(form, Lang.as("供应商类型"), "SupType_").put("", "").copyValues(SupInfoEntity.SupType.values()).setReadonly(true);
            UIFooter footer = page.getFooter();
            // The return value is not used. Whether to save is decided from the opera request
            // parameter below.
            form.readAll();

            // Child corps get no save button, so they can view this data but not submit it from
            // the page.
            if(!(new CompanyGroupInfo(this).isChildCorp())) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            }

            String submit = this.getRequest().getParameter("opera");
            if(submit != null && !"".equals(submit)) {
                ServiceSign modify = FplServices.SvrCarCaptain.saveCaptainCertificate.callLocal(this, form.current());
                if(modify.isFail()) {
                    buff.setValue("msg", modify.message());
                    return new RedirectPage(this, "FrmCaptainManage.supInfo")
                            .put("captainUserCode", captainUserCode);
                }
                 // The success message goes to the detail buffer, because the detail page is the
                 // one that displays and clears it after the redirect.
                 buff2.setValue("msg", Lang.as("保存成功"));
                 RedirectPage redirectPage = new RedirectPage(this, "FrmCaptainManage.detail")
                        .put("captainUserCode", buff.getString("captainUserCode"));
                 return redirectPage;
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return page;
    }

    /**
     * Hub page for one captain. It loads the captain and its attachments, shows a title block and
     * four cards (identity, bank, supplier, other), each linking to its own editor. It also offers
     * a footer button that toggles the captain between enabled and disabled. Several other pages
     * redirect here and leave their message in this page's buffer.
     */
    public IPage detail() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        RoleEnum role = RolePassport.getRole(this);

        page.addScriptFile("js/modifyDocument-7.js");
        page.addScriptFile("js/BankProvinceCity.js");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");

        // On load it starts the tabs, fills the bank city list from the current province, and
        // attaches the image viewer to .preview images inside table cards.
        page.addScriptCode(html -> {
            html.println("initTabModel();");
            // 初次调用触发changeProvince函数
            html.println("changeProvince($('#bank_area1_').val());");
            html.println("$('.tableCard').viewer({\n" +
                    "    filter: function(image) {\n" +
                    "        return $(image).hasClass(\"preview\");\n" +
                    "    }\n" +
                    "});\n");
        });
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("内容"));

        // Only captains get the back link to FrmCarManager, since their own list page redirects
        // them here.
        if (RoleEnum.车队长 == role) {
            header.addLeftMenu("FrmCarManager", Lang.as("运力管理"));
        }

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看车队长详情,可以对该车队长资料进行修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmCaptainManage.detail" })) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "FrmOwnerManage.searchCaptainBind" })) {
                // Uses the detail buffer, the same one append, supInfo, otherInformation,
                // updateRelation and disable write to, so the code can arrive by URL parameter or
                // through that buffer.
                String captainUserCode = page.getValue(buff, "captainUserCode");
                if (Utils.isEmpty(captainUserCode)) {
                    return page.setMessage(Lang.as("车队长账号不能为空"));
                }

                UISheetUrl section2 = new UISheetUrl(toolbar);

                ServiceSign call = FplServices.SvrCarCaptain.download.callLocal(this,
                        DataRow.of("captain_user_code_", captainUserCode));

                if (call.isFail()) {
                    return page.setMessage(call.message());
                }

                // An empty result covers both a missing captain and a captain outside the user's
                // visibility, and both get the same message.
                if (call.dataOut().eof()) {
                    return page.setMessage(
                            String.format(Lang.as("账号：%s 车队长信息不存在或您没权限查看"), captainUserCode));
                }

                DataRow current = call.dataOut().current();

                // 已授权用户列表
                section2.addUrl().setSite("FrmCaptainManage.searchCaptainResourceAuth")
                        .putParam("captain_user_code_", captainUserCode)
                        .setName(Lang.as("已授权用户列表"));

                // corp_no_want_ restricts the attachment search to the current corp. The results
                // decide which card images are real uploads.
                DataRow searchRow = new DataRow();
                searchRow.setValue("corp_no_want_", this.getCorpNo());
                searchRow.setValue("obj_code_", captainUserCode);
                ServiceSign searchSvr = FplServices.SvrEnclosure.search.callLocal(this, searchRow);
                if (searchSvr.isFail()) {
                    return page.setMessage(searchSvr.dataOut().message());
                }
                DataSet dataOut = searchSvr.dataOut();

                // Only ordinary captains get the bound-driver link. Their code is written into the
                // FrmOwnerManage.searchCaptainBind buffer because searchDriverBind reads it from
                // there.
                if(current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                    buff1.setValue("captainUserCode", captainUserCode);
                    section2.addUrl().setSite("FrmCaptainManage.searchDriverBind")
                            .setName(Lang.as("已绑定司机列表"));
                }

                // When a preview image fails to load, the script swaps in the configured 404 image
                // and removes the preview class, so the viewer filter no longer picks that image
                // up.
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                page.addScriptCode(html -> html.println(
                        "$('.preview').error(function() {$(this).attr('src', '%s');$(this).removeClass('preview');});",
                        imageConfig.Image_404()));

                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");

                //车队长
                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                infoTopic.setTitle(current.getString("captain_name_"));
                infoTopic.isAuth(true);
                // register_status_ is used as an index into RegisterStatus.values(), so it must be
                // a valid ordinal, or an ArrayIndexOutOfBoundsException ends the page.
                infoTopic.setAuth(
                        RegisterStatus.已认证.ordinal() == current.getInt("register_status_"),
                        RegisterStatus.values()[current.getInt("register_status_")].name());
                infoTopic.addLine(Lang.as("车队长号码"), current.getString("captain_phone_"));

                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
                UIDiv textInfoList = new UIDiv(infoList);

                UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
                card1.setTitle(Lang.as("车队长资料"));
                card1.setImage(imageConfig.FrmAuthList_IDCardObverse_noData());
                card1.addLine(Lang.as("姓名"), current.getString("captain_name_"));
                card1.addLine(Lang.as("联系方式"), current.getString("captain_phone_"));
                card1.addLine(Lang.as("身份证号"), current.getString("identity_card_"));
                card1.addLine(Lang.as("身份证地址"), current.getString("identity_address_"), false);
                card1.addLine(Lang.as("认证状态"), RegisterStatus.values()[current.getInt("register_status_")].name(), false);
                card1.getUrl().setSite("FrmCaptainManage.idLicense").setName(Lang.as("内容"))
                        .putParam("captainUserCode", captainUserCode);

                UIInfoTableCard card2 = new UIInfoTableCard(textInfoList);
                card2.setTitle(Lang.as("银行卡资料"));
                card2.setImage(imageConfig.FrmAuthList_Other_Obverse_noData());
                card2.addLine(Lang.as("银行名称"), current.getString("bank_name_"));
                card2.addLine(Lang.as("预留号码"), current.getString("bank_phone_"));
                card2.addLine(Lang.as("银行卡号"), current.getString("bank_card_"));
                card2.addLine(Lang.as("银行所属省"), current.getString("bank_area1_"), false);
                card2.addLine(Lang.as("银行所属市"), current.getString("bank_area2_"), false);
                card2.getUrl().setSite("FrmCaptainManage.bankLicense").setName(Lang.as("内容"))
                        .putParam("captainUserCode", captainUserCode);

                // When a row with the ID card attachment type exists, its path replaces the
                // placeholder image and enables preview. The bank card check below works the same
                // way.
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.身份证.ordinal())) {
                    card1.setImage(dataOut.getString("path_")).setPreview(true);
                }

                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.银行卡.ordinal())) {
                    card2.setImage(dataOut.getString("path_")).setPreview(true);
                }

                UIInfoTableCard card3 = new UIInfoTableCard(textInfoList);
                card3.setTitle(Lang.as("供应商资料"));
                // payment_type_ is also read as an ordinal index into PaymentType.values().
                card3.addLine(Lang.as("收款类型"), CarCaptainInfoEntity.PaymentType.values()[current.getInt("payment_type_")].name());
                card3.addLine(Lang.as("供应商全称"), current.getString("Name_"));
                card3.addLine(Lang.as("联系人"), current.getString("Contact_"));
                card3.addLine(Lang.as("手机号"), current.getString("Mobile_"));
                // The supplier type is shown only when sup_code_ is set. Without a supplier the
                // field shows blank instead of indexing SupType with whatever SupType_ holds.
                card3.addLine(Lang.as("供应商类型"), Utils.isEmpty(current.getString("sup_code_")) ? "" : SupInfoEntity.SupType.values()[current.getInt("SupType_")].name());
                card3.getUrl().setSite("FrmCaptainManage.supInfo").setName(Lang.as("内容"))
                        .putParam("captainUserCode", captainUserCode);

                List<String> captainTypeList = new ArrayList<>();

                UIInfoTableCard card4 = new UIInfoTableCard(textInfoList);
                card4.setTitle(Lang.as("其他资料"));
                // 仅普通车队长才展示绑定车队
                if(current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                    card4.addLine(Lang.as("绑定车队"), current.getString("fleet_num_name_"));
                }
                captainTypeList.add(Lang.as("否"));
                captainTypeList.add(Lang.as("是"));
                // captain_type_ indexes the two-item list: 0 shows 否 and 1 shows 是.
                card4.addLine(Lang.as("仅用于结算"), captainTypeList.get(current.getInt("captain_type_")));
                card4.getUrl().setSite("FrmCaptainManage.otherInformation").setName(Lang.as("内容"))
                        .putParam("captainUserCode", captainUserCode);

                // 如果车队长状态为启用则跳转操作显示为停用，反之亦然
                if(current.getInt("captain_status_") == CarCaptainInfoEntity.CaptainStatus.生效.ordinal()) {
                    // When captain_status_ equals the 生效 ordinal the button offers 停用 with
                    // disable=true, otherwise 启用 with disable=false. disable reads that flag to
                    // choose the action.
                    page.getFooter().addButton("停用", String.format("FrmCaptainManage.disable?captainUserCode=%s&disable=%s", captainUserCode, true));
                }else {
                    page.getFooter().addButton("启用", String.format("FrmCaptainManage.disable?captainUserCode=%s&disable=%s", captainUserCode, false));
                }

                // One-shot message written by the editors or actions that redirect here; it is
                // cleared once shown.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return page;
    }

    /**
     * Lists users currently holding the 已授权 status on this captain. Each row gets its name and
     * mobile filled from the user cache before rendering as a phone chunk or a PC grid. The
     * captain code comes only from the captain_user_code_ request parameter that detail's link
     * supplies.
     */
    public IPage searchCaptainResourceAuth(){
        UICustomPage page = new UICustomPage(this);
        String captainUserCode = getRequest().getParameter("captain_user_code_");
        // 获取内容页的车队长号
        page.getHeader().addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), Lang.as("车队长详情"));
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("已授权用户列表"));
        header.addLeftMenu("FrmCaptainManage.detail", Lang.as("内容"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看已授权用户列表"));

        if (Utils.isEmpty(captainUserCode)) {
            return page.setMessage(Lang.as("车队长账号不得为空"));
        }

        // The buffer key is built from the class's simple name, which gives
        // "FrmCaptainManage.searchCaptainResourceAuth".
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), FrmCaptainManage.class.getSimpleName() + ".searchCaptainResourceAuth"})){
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 查询已授权的用户列表
            ServiceSign listSvr = FplServices.SvrCaptainResourceAuth.list.callLocal(this, DataRow.of(
                    "captain_user_code_", captainUserCode,
                    "status_", CaptainResourceAuthEntity.CaptainResourceStatus.已授权.ordinal()
            ));

            // This isFail overload hands the failure message to page::setMessage, so returning the
            // page is enough to show it.
            if (listSvr.isFail(page::setMessage)) {
                return page;
            }
            //已授权列表转化
            DataSet listSet = listSvr.dataOut();
            // Rewinds the dataset before fetching. Each row gets Name_ and Mobile_ from the user
            // cache, and Mobile_ becomes empty when the user code is not in the cache.
            listSet.first();
            while (listSet.fetch()){
                String userCode = listSet.getString("user_code_");
                String userName = userList.getName(userCode);
                String mobile = userList.get(userCode).map(UserInfoEntity::getMobile_).orElse("");

                listSet.setValue("Name_", userName)
                        .setValue("Mobile_", mobile);
            }

            // 构建返回数据
            UIForm gridForm = new UIForm(page.getContent());

            // On phones the list is shown as a chunk with one block per field group, on PC as a
            // configurable grid with fixed columns.
            if (this.getClient().isPhone()){
                VuiChunk chunk = new VuiChunk(gridForm);
                chunk.dataSet(listSet);

                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(style4.getIt());
                headBlock.slot1(style4.getRowString(Lang.as("用户姓名"), "Name_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style4.getRowString(Lang.as("手机号"), "Mobile_"));
                block3.slot1(style4.getRowString(Lang.as("用户代码"), "user_code_"));

                 VuiBlock2101 block4 = new VuiBlock2101(chunk);
                 block4.slot0(style4.getRowString(Lang.as("更新时间"),"update_date_"));

                 VuiBlock2101 block5 = new VuiBlock2101(chunk);
                 block5.slot0(style4.getRowString(Lang.as("创建时间"),"create_date_"));
            } else {
                VuiGrid grid = new VuiGrid(gridForm);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(listSet);

                // 表格样式
                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString(Lang.as("用户代码"), "user_code_", 8));
                grid.addBlock(defaultStyle.getString(Lang.as("用户姓名"), "Name_", 8));
                grid.addBlock(defaultStyle.getString(Lang.as("手机号"), "Mobile_", 8));

                 grid.addBlock(defaultStyle.getDatetime(Lang.as("更新时间"),"update_date_"));
                 grid.addBlock(defaultStyle.getDatetime(Lang.as("创建时间"),"create_date_"));
                grid.loadConfig(this);
            }
        }
        return page;
    }

    /**
     * Changes the owner relation between the captain and the current user to the given status,
     * records a message in the detail buffer, and always redirects to the detail page. The code
     * and status both come through page.getValue with the detail buffer.
     */
    public IPage updateRelation() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmCaptainManage.detail" })) {
            String captainUserCode = page.getValue(buff, "captainUserCode");
            String status = page.getValue(buff, "status");

            ServiceSign svr = FplServices.SvrCarCaptain.updateRelationStatus.callLocal(this,
                    DataRow.of("captain_user_code_", captainUserCode, "owner_user_code_",
                            getUserCode(), "status_", status));

            // The success text depends on the requested status: 绑定成功 when it equals the 已绑定
            // ordinal as text, 解绑成功 for any other value.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else if (status.equals(String.valueOf(CaptainOwnerRelationEntity.Status.已绑定.ordinal()))) {
                buff.setValue("msg", Lang.as("绑定成功"));
            } else {
                buff.setValue("msg", Lang.as("解绑成功"));
            }

            return new RedirectPage(this, "FrmCaptainManage.detail").put("captainUserCode", captainUserCode);
        }
    }

    /**
     * 停用或启用车队长
     */
    public IPage disable() {
        // Enables or disables a captain. The code and the disable flag are read through the list
        // buffer. A missing code or a service failure writes the message to the detail buffer and
        // returns to detail; success writes to the list buffer and returns to the list, whose
        // execute shows it.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmCaptainManage"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmCaptainManage.detail"})) {
            String captainUserCode = page.getValue(buff, "captainUserCode");
            if (Utils.isEmpty(captainUserCode)) {
                buff2.setValue("msg", "车队长用户代码不允许为空");
                return new RedirectPage(this, "FrmCaptainManage.detail");
            }
            String disable = page.getValue(buff, "disable");
            DataRow headIn = new DataRow().setValue("captain_user_code_", captainUserCode);
            // disable=true is forwarded as a boolean flag. Any other value sends the row without
            // the flag, which is the enable request.
            if ("true".equals(disable)) {
                headIn.setValue("disable",true);
            }
            ServiceSign svr = FplServices.SvrCarCaptain.disable.callLocal(this, headIn);
            if(svr.isFail()){
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCaptainManage.detail");
            }
            if ("true".equals(disable)) {
                buff.setValue("msg", "停用成功");
            }else {
                buff.setValue("msg", "启用成功");
            }

            return new RedirectPage(this, "FrmCaptainManage");
        }
    }

    /**
     * Lists drivers bound to a captain. The captain code comes from the
     * FrmOwnerManage.searchCaptainBind buffer that detail fills for ordinary captains. Each driver
     * row links to its driver record, and a second grid line shows detection notes.
     */
    public IPage searchDriverBind() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("查看已绑定司机列表"));

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("已绑定司机列表"));
        header.addLeftMenu("FrmCaptainManage.detail", Lang.as("内容"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmOwnerManage.searchCaptainBind" })) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, Lang.as("司机姓名"), "name_");
            // maxRecord is preset to "500" before readAll, and the grid page size below is 500 as
            // well.
            search.current().setValue("maxRecord", "500");

            new StringField(search, Lang.as("载入笔数"), "maxRecord")
                    .setPlaceholder(Lang.as("请输入载入笔数"));

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String captainUserCode = jspPage.getValue(buff, "captainUserCode");
            DataRow dataIn = search.current();
            dataIn.setValue("captain_user_code_", captainUserCode);

            ServiceSign svr = FplServices.SvrCarCaptain.searchDriverBind.callLocal(this,
                    dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            grid.getPages().setPageSize(500);
            new ItField(grid);
            StringField col2 = new StringField(grid, Lang.as("司机姓名"), "name_", 4);
            StringField col3 = new StringField(grid, Lang.as("手机号码"), "phone_num_", 4);
            RadioField col8 = new RadioField(grid, Lang.as("司机类型"), "type_", 4).add(DriverTypeEnum.values());
            col8.setAlign("center");
            DateField col5 = new DateField(grid, Lang.as("提交时间"),"post_time_", 6);
            StringField col6 = new StringField(grid, Lang.as("备注"), "remark_", 4);
            OperaField opera = new OperaField(grid, Lang.as("操作"), 6);

            opera.setShortName(Lang.as("认证资料"));

            opera.setValue(Lang.as("内容"));
            // The link targets the driver modify page with the driver number, trimmed phone and
            // corp, and records url and urlName in the shared buffer.
            opera.createUrl((ds, url) -> {
                url.setSite("FrmCorpDriver.modify");
                url.putParam("driverNo", ds.getString("driver_no_"))
                        .putParam("phoneNum", ds.getString("phone_num_").trim())
                        .putParam("driverCorp",ds.getString("corp_no_"));
                buff.setValue("url", "FrmCorpDriver");
                buff.setValue("urlName", Lang.as("司机资料管理"));
            });

            // 添加第二行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("检测备注"), "detection_notes_");

            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phones get one extra table line per main field. On PC the second line is hidden for
            // rows whose detection notes are empty.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(
                            !Utils.isEmpty(line.dataSet().getString("detection_notes_")));
                });
            }

            // Unlike the other pages this reads msg through page.getValue and compares it against
            // "" rather than using Utils.isEmpty.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Kanban devices get an explicit back button that goes one step back in browser
            // history.
            if ("kanban".equals(this.getClient().getDevice())) {
                jspPage.getFooter().addButton(Lang.as("返回"), "javascript:history.go(-1)");
            }

        }
        return jspPage;
    }

    /**
     * Handles an owner's answer to a captain's binding request. Captains are refused with
     * WorkingException. opera=pass sets 已绑定, opera=reject sets 未绑定, and any other value sends no
     * status_. A service failure is thrown by elseThrow; otherwise phones return to the message
     * thread with this captain and PC returns to the message list.
     */
    public IPage ownerConfirmApply() throws DataException {
        // 检查货主权限
        RoleEnum role = RolePassport.getRole(this);
        if (RoleEnum.车队长 == role) {
            throw new WorkingException(Lang.as("您没有权限执行此操作"));
        }

        String captainName = getRequest().getParameter("captainName");
        String captainUserCode = getRequest().getParameter("captainUserCode");
        String opera = getRequest().getParameter("opera");
        DataSet dataIn = new DataSet();
        // The captain code goes into a body row and the status into the head of the same DataSet.
        dataIn.append().setValue("captain_user_code_", captainUserCode);
        if ("pass".equals(opera)) {
            dataIn.head().setValue("status_", CaptainOwnerRelationEntity.Status.已绑定.ordinal());
        }
        if ("reject".equals(opera)) {
            dataIn.head().setValue("status_", CaptainOwnerRelationEntity.Status.未绑定.ordinal());
        }

        FplServices.SvrCarCaptain.updateApplySatus.callLocal(this, dataIn).elseThrow();
        if (this.getClient().isPhone()) {
            return new RedirectPage(this,
                    UrlRecord.builder("FrmMyMessage.details").put("fromUser", captainUserCode).put("name", captainName)
                            .build().getUrl());
        }
        return new RedirectPage(this, "FrmMyMessage");
    }

    /**
     * Lists owners found by phone or name for the selected captain, each with a link that toggles
     * its binding. The link comes back to this same method with ownerUserCode and status. That
     * request runs the bind service after the list has been built, stores a success message and
     * redirects here with only the captain code.
     */
    public IPage selectOwner() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("绑定客户"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("为车队长绑定客户"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "FrmCaptainManage.selectOwner" })) {
            // The back link target is taken from returnUrl through this page's buffer.
            page.getHeader().addLeftMenu(page.getValue(buff, "returnUrl"), Lang.as("上级页面"));
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, Lang.as("客户手机号"), "owner_phone_")
                    .setPlaceholder(Lang.as("请输入客户手机号"));
            new StringField(search, Lang.as("客户名称"), "SearchText_")
                    .setPlaceholder("客户全称/简称/联系人");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            String captainUserCode = page.getValue(buff, "captainUserCode");
            search.current().setValue("captain_user_code_", captainUserCode);

            ServiceSign svr = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(this,
                    search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // Rows are sorted by status_, so owners with the same binding status are grouped
            // together.
            dataOut.setSort("status_");

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString(Lang.as("客户简称"), "ShortName_"));

                // A bound owner gets an 解绑 link requesting 待绑定, and any other status gets a 绑定
                // link requesting 已绑定. The PC grid builds the same link below.
                block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    boolean isBind = dataOut.getEnum("status_",
                            CaptainOwnerRelationEntity.Status.class) == CaptainOwnerRelationEntity.Status.已绑定;
                    String status = String.valueOf(isBind ? CaptainOwnerRelationEntity.Status.待绑定.ordinal()
                            : CaptainOwnerRelationEntity.Status.已绑定.ordinal());

                    String text = isBind ? Lang.as("解绑") : Lang.as("绑定");
                    String url = UrlRecord.builder("FrmCaptainManage.selectOwner")
                            .put("ownerUserCode", dataOut.getString("owner_user_code_")).put("status", status)
                            .build().getUrl();
                    return String.format("<a href='%s'>%s</a>", url, text);
                }));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString(Lang.as("客户全称"), "Name_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString(Lang.as("联系人"), "Contact_"));
                block2.slot1(chunkStyle.getString(Lang.as("联系方式"), "Mobile_"));
                // status_ indexes CaptainOwnerRelationEntity.Status.values() for the label, which
                // is shown in red for every status except 已绑定.
                block2.slot2(chunkStyle2.getCustomString(Lang.as("绑定状态"), "status_", () -> {
                    if (CaptainOwnerRelationEntity.Status.已绑定.ordinal() != dataOut.getInt("status_")) {
                        return String.format("<span style='color:red;'>%s</span>",
                                CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    } else {
                        return String.format("<span>%s</span>",
                                CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    }
                }));

            } else {
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_selectOwner_grid");
                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.addBlock(style1.getIt()).display(0);
                grid.addBlock(style1.getString(Lang.as("客户全称"), "Name_", 8));
                grid.addBlock(style1.getString(Lang.as("客户简称"), "ShortName_", 6));
                grid.addBlock(style1.getString(Lang.as("联系人"), "Contact_", 5));
                grid.addBlock(style1.getString(Lang.as("联系方式"), "Mobile_", 5));
                grid.addBlock(style2.getCustomString(Lang.as("绑定状态"), "status_", () -> {
                    if (CaptainOwnerRelationEntity.Status.已绑定.ordinal() != dataOut.getInt("status_")) {
                        return String.format("<span style='color:red;'>%s</span>",
                                CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    } else {
                        return String.format("<span>%s</span>",
                                CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    }
                }, 5));
                grid.addBlock(style2.getCustomString(Lang.as("操作"), "opera", () -> {
                    boolean isBind = dataOut.getEnum("status_",
                            CaptainOwnerRelationEntity.Status.class) == CaptainOwnerRelationEntity.Status.已绑定;
                    String status = String.valueOf(isBind ? CaptainOwnerRelationEntity.Status.待绑定.ordinal()
                            : CaptainOwnerRelationEntity.Status.已绑定.ordinal());

                    String text = isBind ? Lang.as("解绑") : Lang.as("绑定");
                    String url = UrlRecord.builder("FrmCaptainManage.selectOwner")
                            .put("ownerUserCode", dataOut.getString("owner_user_code_")).put("status", status)
                            .build().getUrl();
                    return String.format("<a href='%s'>%s</a>", url, text);
                }, 2)).display(0);
                grid.loadConfig(this);
            }

            // The help text names the current captain, resolved from the user cache by code.
            section.addLine(String.format(Lang.as("当前车队长：%s"), userList.getName(captainUserCode)));

            // A request carrying ownerUserCode is a click on one of the bind links above. A
            // failure shows its message on this page instead of redirecting.
            String ownerUserCode = this.getRequest().getParameter("ownerUserCode");
            if (!Utils.isEmpty(ownerUserCode)) {
                String status = this.getRequest().getParameter("status");
                ServiceSign bindSvr = FplServices.SvrOwnerInfo.ownerBindCaptain.callLocal(this,
                        DataRow.of("owner_user_code_", ownerUserCode, "captain_user_code_",
                                captainUserCode, "status_", status));
                if (bindSvr.isFail(page::setMessage)) {
                    return page;
                }
                buff.setValue("msg", Lang.as("保存成功"));
                return new RedirectPage(this, UrlRecord.builder("FrmCaptainManage.selectOwner")
                        .put("captainUserCode", captainUserCode).build().getUrl());
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 集团车队长检查报表
     */
    public IPage groupCaptainCheck() {
        // Group report comparing captain data between the group and its subsidiaries on three
        // tabs: differing data, captains only in the group, and captains only in subsidiaries.
        // Selected rows can be posted to syncToOrderCorp, and the result can be exported through
        // exportExcel.
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmNewSearch.css");
        // 标题
        page.getHeader().setPageTitle(Lang.as("集团车队长检查报表"));

        UIToolbar toolbar = page.getToolBar(this);
        // 操作说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("1. 查询数据不一致的车队长信息"));
        section.addLine(Lang.as("2. 查询集团存在但是子公司不存在车队长信息"));
        section.addLine(Lang.as("3. 查询子公司存在但是集团不存在车队长信息"));
        String key = "FrmCaptainManage.groupCaptainCheck";
        // Key "FrmCaptainManage.groupCaptainCheck" is shared with syncToOrderCorp, which writes
        // its validation messages here before redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), key})) {
            page.addScriptCode(html -> {
                // 表单头一直悬浮
                html.println("trCheck();");
                // 去除之前的追悬浮元素
                html.println("clearNearHidden();");
            });
            // 添加 tabs
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // Tab keys "0", "1" and "2" are the values that choose the service in the switch
            // below.
            tabMaps.put("0", Lang.as("数据不一致"));
            tabMaps.put("1", Lang.as("集团存在但是子公司不存在车队长"));
            tabMaps.put("2", Lang.as("子公司存在但是集团不存在车队长"));
            // 声明一个查询表单
            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.buffer(buff);
            search.strict(false);
            search.dataRow(new DataRow());
            search.action(key);

            // 查询栏
            search.addBlock(new SsrFormStyleExtends().getTabs("tabs")).toMap(tabMaps);

            // 表单构成区块
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(key + "_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(key + "_search_pc");
            }

            search.addBlock(
                    formStyle.getString(Lang.as("查询条件"), "search_text_")
            ).display(display);
            // Row-count field with display mode 2, set directly instead of through the phone/PC
            // display value.
            search.addBlock(
                    formStyle.getString(Lang.as("载入笔数"), "maxRecord")
            ).display(2);
            search.loadConfig(this);

            // 赋值
            search.readAll(this.getRequest(), "submit");

            // 默认显示第一页
            search.dataRow().setValue("tabs", Utils.isEmpty(page.getValue(buff, "tabs")) ? "0" : page.getValue(buff, "tabs"));

            // tabs has already been set to "0" when neither the request nor the buffer supplied a
            // value. Any value other than 1 or 2 falls through to the differences service.
            int tabs = search.dataRow().getInt("tabs");
            // 查询结果
            ServiceSign svr;
            // Tab 1 uses searchSubAbsences, tab 2 uses searchGroupAbsences, and every other value
            // uses searchDifferences.
            switch (tabs) {
                case 1 -> svr = FplServices.SvrCarCaptain.searchSubAbsences.callLocal(this, search.dataRow());
                case 2 -> svr = FplServices.SvrCarCaptain.searchGroupAbsences.callLocal(this, search.dataRow());
                default -> svr = FplServices.SvrCarCaptain.searchDifferences.callLocal(this, search.dataRow());
            }
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            // 获取结果集
            DataSet dataOut = svr.dataOut();
            // 表格
            UIForm form21 = new UIForm(page.getContent());
            form21.setId("form2");
            DataGrid grid = page.createGrid(form21, dataOut);

            // Each checkbox value joins corp number, captain name and phone with backticks, for
            // example "c1`N`P". syncToOrderCorp splits on that character and expects at least
            // three parts.
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("corp_no_"),
                        record.getString("captain_name_"),
                        record.getString("captain_phone_")
                );
            });
            new ItField(grid);
            new StringField(grid, Lang.as("帐套名称"), "corp_name_", 6).setAlign("center");
            StringField col2 = new StringField(grid, Lang.as("车队长名称"), "captain_name_", 6);
            col2.setAlign("center");
             // On tab 1, rows whose corp_no_ differs from the current corp show a red 缺少该车队长
             // marker instead of the name.
             if (tabs == 1) {
                 col2.createText((record, html) -> {
                     if (!this.getCorpNo().equals(record.getString("corp_no_"))) {
                         html.print("<span class='redColor'>%s</span>", Lang.as("缺少该车队长"));
                     } else {
                         html.print("<span>%s</span>", record.getString("captain_name_"));
                     }
                 } );
             }
            new StringField(grid, Lang.as("车队长手机号"), "captain_phone_", 8).setAlign("center");

            // 特征字
            Map<String, String> columnRow = new LinkedHashMap<>();
            columnRow.put("identity_card_", Lang.as("身份证号"));
            columnRow.put("identity_address_", Lang.as("身份证地址"));
            columnRow.put("valid_start_", Lang.as("身份证有效期起"));
            columnRow.put("valid_end_", Lang.as("身份证有效期止"));
            columnRow.put("bank_card_", Lang.as("银行卡号"));
            columnRow.put("bank_cnaps_", Lang.as("支行行号"));
            columnRow.put("bank_area1_", Lang.as("银行所属省"));
            columnRow.put("bank_area2_", Lang.as("银行所属市"));
            columnRow.put("bank_name_", Lang.as("银行名称"));
            columnRow.put("bank_gateways_", Lang.as("开户行"));
            columnRow.put("bank_phone_", Lang.as("绑定手机"));
            columnRow.put("sup_name_", Lang.as("供应商"));
            // 动态添加
            for (Map.Entry<String, String> entry : columnRow.entrySet()) {
                // One column per entry in columnRow. field4 is a fresh variable on each pass, so
                // each renderer captures its own field name. On tab 0 a field listed in
                // diff_fields_ is shown in red, with 缺少该值 when its value is empty. The test is a
                // substring match, so "bank_card_,bank_name_" marks both of those columns.
                String field4 = entry.getKey();
                StringField customField = new StringField(grid, entry.getValue(), field4, 8);
                customField.setAlign("center");
                if (tabs == 0) {
                    customField.createText((record, html) -> {
                        String diffFields = record.getString("diff_fields_");
                        if (diffFields.contains(field4)) {
                            html.print("<span class='redColor'>%s</span>",
                                    Utils.isEmpty(record.getString(field4)) ? "(检测)缺少该值" : record.getString(field4));
                        } else {
                            html.print("<span>%s</span>", record.getString(field4));
                        }
                    });
                }
            };

            // Enum-valued columns render only when the record holds a value, showing the enum name
            // by ordinal, in red when diff_fields_ mentions the column. The four columns that
            // follow use the same pattern.
            new StringField(grid, Lang.as("车队长状态"), "captain_status_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("captain_status_")) {
                    String value = record.getEnum("captain_status_", CarCaptainInfoEntity.CaptainStatus.class).name();
                    if (record.getString("diff_fields_").contains("captain_status_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            new StringField(grid, Lang.as("认证状态"), "register_status_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("register_status_")) {
                    String value = record.getEnum("register_status_", CarCaptainInfoEntity.RegisterStatus.class).name();
                    if (record.getString("diff_fields_").contains("register_status_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            new StringField(grid, Lang.as("车队长类型"), "captain_type_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("captain_type_")) {
                    String value = record.getEnum("captain_type_", CarCaptainInfoEntity.CaptainType.class).name();
                    if (record.getString("diff_fields_").contains("captain_type_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            new StringField(grid, Lang.as("收款方式"), "payment_method_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("payment_method_")) {
                    String value = record.getEnum("payment_method_", CarCaptainInfoEntity.PaymentMethod.class).name();
                    if (record.getString("diff_fields_").contains("payment_method_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            // The boolean column shows 是 or 否 with the same red highlighting rule.
            new StringField(grid, Lang.as("是否允许车队长运单申请开票"), "is_invoice_apply_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("is_invoice_apply_")) {
                    String value = record.getBoolean("is_invoice_apply_") ? Lang.as("是") : Lang.as("否");
                    if (record.getString("diff_fields_").contains("is_invoice_apply_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            new StringField(grid, Lang.as("收款类型"), "payment_type_", 5).setAlign("center").createText((record, html) -> {
                if (record.hasValue("payment_type_")) {
                    String value = record.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class).name();
                    if (record.getString("diff_fields_").contains("payment_type_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            // 附件是否存在
            for (ObjType item : CaptainBaseHeadInEntity.enclosureList) {
                // One column per attachment type in CaptainBaseHeadInEntity.enclosureList, headed
                // by the type name plus 附件. The cell shows 存在 or 不存在 from the boolean stored under
                // getobjTypeName, in red when listed in diff_fields_.
                String field4 = item.getobjTypeName();
                StringField customField = new StringField(grid, item.name().concat(Lang.as("附件")), field4, 5);
                customField.createText((record, html) -> {
                    if (record.hasValue(field4)) {
                        if (record.getString("diff_fields_").contains(field4)) {
                            html.print("<span class='redColor'>%s</span>",
                                    record.getBoolean(field4) ? Lang.as("存在") : Lang.as("不存在") );
                        } else {
                            html.print("<span>%s</span>",
                                    record.getBoolean(field4) ? Lang.as("存在") : Lang.as("不存在") );
                        }
                    };
                });
            };
            // 仅指定帐号允许同步
            if (this.getCorpNo().concat("SS").equals(this.getUserCode()) || "222024".equals(this.getCorpNo()) ) {
                // 底部按钮
                UIFooter footer = page.getFooter();
                // Both buttons submit form2 to syncToOrderCorp and differ only in opera: '0' syncs
                // full captain data and '1' syncs attachments only. They appear only when the
                // account check above passes.
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption(Lang.as("全选"));
                footer.addButton(Lang.as("同步到其他帐套"), "javascript:submitForm('form2','0','FrmCaptainManage.syncToOrderCorp')");
                footer.addButton(Lang.as("仅同步附件到其他帐套"), "javascript:submitForm('form2','1','FrmCaptainManage.syncToOrderCorp')");
            }

            // 下载excel文件按钮
            UISheetExportUrl section4 = new UISheetExportUrl(page.getToolBar());
            // The export link passes the service id and export key of the search that filled this
            // grid, so exportExcel exports the same query.
            section4.addUrl().setName(Lang.as("报表数据导出"))
                    .setSite("FrmCaptainManage.exportExcel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows and clears messages left by syncToOrderCorp.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return page;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export function code.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCaptainManage", "FrmCaptainManage.exportExcel");
    }

    /**
     * 同步集团车队长资料至其他帐套
     */
    public IPage syncToOrderCorp() {
        // Validates the checked report rows and passes them to the sync plugin, then returns to
        // the report. When no plugin is registered the validation still runs but nothing is
        // synced. All validation messages go to the report's buffer.
        Optional<Plugin_FrmCaptainManage_syncToOrderCorp> pluginsOne = PluginFactory.getPlugin(this,
                Plugin_FrmCaptainManage_syncToOrderCorp.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "FrmCaptainManage.groupCaptainCheck"})) {
            // A missing or empty items array means no checkbox was ticked.
            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择需要同步的记录！"));
                return new RedirectPage(this, "FrmCaptainManage.groupCaptainCheck");
            }
            String opera = this.getRequest().getParameter("opera");
            if (Utils.isEmpty(opera)) {
                buff.setValue("msg", Lang.as("同步的类型不允许为空！"));
                return new RedirectPage(this, "FrmCaptainManage.groupCaptainCheck");
            }
            // 存储服务需要的参数
            List<Map<String, String>> list = new ArrayList<>();
            // key 车队长名称-手机号, value 勾选次数
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                String[] split = item.split("`");
                // Each item must split on backticks into at least corp, name and phone, otherwise
                // the whole request is rejected before anything is synced.
                if (split.length < 3) {
                    buff.setValue("msg", Lang.as("表单传值有误！"));
                    return new RedirectPage(this, "FrmCaptainManage.groupCaptainCheck");
                }
                list.add(Map.of(
                        "corp_no_", split[0],
                        "captain_name_", split[1],
                        "captain_phone_", split[2]
                ));
                String concat = split[1].concat("-").concat(split[2]);
                // Counts selections per name-phone pair. For example "c1`N`P" and "c2`N`P" both
                // give key "N-P" with count 2, and the stream below rejects the request naming
                // "N-P".
                map.put(concat, map.get(concat) == null ? 1L : map.get(concat) + 1);
            }
            Optional<Map.Entry<String, Long>> first = map.entrySet().stream().filter(item -> item.getValue() > 1L).findFirst();
            // 获取重复的车队长, 给出提示
            if (first.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("不可重复勾选 %s ！"), first.get().getKey()));
                return new RedirectPage(this, "FrmCaptainManage.groupCaptainCheck");
            }
            // The plugin gets every parsed row together with the opera value from the clicked
            // button.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToOrderCorp_sync(this, list, opera);
            }
        }
        return new RedirectPage(this, "FrmCaptainManage.groupCaptainCheck");
    }

    /**
     * 其它资料
     */
    public IPage otherInformation() {
        // Edits the captain's fleet and settlement flag. The record's fleet code and name are
        // copied into dept_code_ and dept_code__name so the fleet picker shows them. On save they
        // are copied back into fleet_num_code_ and fleet_name_ before calling
        // saveCaptainCertificate. A successful save redirects to detail with a message in its
        // buffer.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmCaptainManage.detail"})) {
            String captainUserCode = page.getValue(buff, "captainUserCode");
            if (Utils.isEmpty(captainUserCode)) {
                return page.setMessage(Lang.as("车队长账号不允许为空"));
            }
            page.getHeader().addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), Lang.as("内容"));
            UIHeader header = page.getHeader();
            header.setPageTitle(Lang.as("车队长供应商资料"));
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("操作说明"));
            section.addLine(Lang.as("查看修改车队长其他资料"));
            ServiceSign captainSvr = FplServices.SvrCarCaptain.download.callLocal(this,
                    DataRow.of("captain_user_code_", captainUserCode));
            if (captainSvr.isFail()) {
                return page.setMessage(String.format(Lang.as("查询车队长数据失败 %s"), captainSvr.message()));
            }
            UIFormVertical form = page.createForm();
            form.setId("append");
            form.setAction("FrmCaptainManage.otherInformation");
            form.setCssClass("modify");
            DataRow current = captainSvr.dataOut().current();
            // CodeNameField pairs dept_code_ with dept_code__name, so both keys are filled from
            // the stored fleet values before the record is bound to the form.
            current.setValue("dept_code_" , current.getString("fleet_num_code_")).setValue("dept_code__name" , current.getString("fleet_num_name_"));
            form.setRecord(current);
            // Only ordinary captains get the fleet picker; settlement captains see only the type
            // option.
            if(current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                CodeNameField fdFleetNum = new CodeNameField(form, Lang.as("所属车队"), "dept_code_");
                fdFleetNum.setPlaceholder(Lang.as("请点击获取车队"));
                fdFleetNum.setDialog("showFleetDialog");
            }
            OptionField captainField = new OptionField(form, Lang.as("仅用于结算"), "captain_type_");
            captainField.put("0" , Lang.as("否"));
            captainField.put("1" , Lang.as("是"));

            // An empty readAll result means this is the first display, so the page returns before
            // saving. Child corps get no save button.
            String readAll = form.readAll();
            if(!(new CompanyGroupInfo(this).isChildCorp())) {
                page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            }
            if (Utils.isEmpty(readAll)) {
                return page;
            }
            DataRow row = form.current();
            // 同步车队名称
            row.setValue("fleet_name_", row.getString("dept_code__name")).setValue("fleet_num_code_" , row.getString("dept_code_"));
            // On failure the form is shown again with the service message and nothing is written
            // to the buffer.
            ServiceSign saveSvr = FplServices.SvrCarCaptain.saveCaptainCertificate.callLocal(this, row);
            if (saveSvr.isFail()) {
                return page.setMessage(saveSvr.message());
            }
            buff.setValue("msg", Lang.as("保存成功"));
            return new RedirectPage(this, "FrmCaptainManage.detail").put("captainUserCode" , captainUserCode);
        }
    }

    /**
     * syncToOrderCorp looks up an implementation through PluginFactory, and nothing is synced
     * without one. codeList entries are the immutable maps built from the report's checkbox
     * values.
     */
    public interface Plugin_FrmCaptainManage_syncToOrderCorp extends Plugin {
        /**
         * 同步车队长信息至其他帐套
         * @param handle
         * @param codeList corp_no_(帐套), captain_name_(车队长名称), captain_phone_(车队长手机号)
         * @param opera    同步的类型：0 同步车队长信息，1 仅同步附件
         */
        void syncToOrderCorp_sync(IHandle handle, List<Map<String, String>> codeList, String opera);
    }

    /**
     * Delegates function dispatch to the base class default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Shows the import page for settlement captains under this form's menu id, with importExcel as
     * the function code. Four columns are declared here, while importExecute also reads phone,
     * idAddr, beginIndate, endIndate and depositBank from each row.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("name",Lang.as("车队长姓名"));
        page.addColumn("idnum",Lang.as("身份证"));
        page.addColumn("bankName",Lang.as("银行"));
        page.addColumn("bankNo",Lang.as("银行卡号"));
        return page.show();
    }

    /**
     * Import hook called before rows are processed; it does nothing here.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {
        // 导入前钩子方法
    }

    /**
     * Imports one spreadsheet row as a settlement captain. An empty idnum fails the row, and so
     * does an identity card already present in the current corp. The captain code is reused from
     * an existing user with the same phone or newly generated. The inserted record is marked
     * authenticated, active and settlement type, then syncPayeeCaptain is called and the new
     * record's UID is returned.
     */
    @Override
    public ImportResult importExecute(IHandle iHandle, DataRow dataRow) {
        //新增车队长
        //个人身份证不可为空
        if(Utils.isEmpty(dataRow.getString("idnum"))){
            return new ImportResult(false, 0, Lang.as("结算型车队长身份证号为空"))
                    .fail();
        }

        // Looks up a user by the row's trimmed phone within a fixed corp code. phone must be
        // present in the row, since it is trimmed without a null check.
        DataSet svr = CspServer.target(ApiUserInfo.class).getUserInfoByCorpCodeAndPhone(iHandle,
                new DataRow().setValue("CorpNo_", "220701").setValue("Mobile_", dataRow.getString("phone").trim()).toDataSet());
        try {
            // An existing user's Code_ is used when the lookup succeeded and returned a record,
            // otherwise a new code is generated. Only a WorkingException from that generation is
            // caught and turned into a failed row.
            dataRow.setValue("userCode", svr.isOk() && !svr.eof() ? svr.getString("Code_") : SvrCarCaptain.createCaptainUserCode(iHandle));
        } catch (WorkingException e) {
            log.error(Lang.as("创建车队长编号错误: {}"), e.getMessage(), e);
            return new ImportResult(false, 0, Lang.as("创建车队长编号错误:")+e.getMessage()).fail();
        }

        // Opens the captain entity matching the current corp and the trimmed identity card number.
        // The import is rejected if a match exists, so each identity card is inserted at most once
        // per corp.
        EntityOne<CarCaptainInfoEntity> entity = EntityOne.open(iHandle, CarCaptainInfoEntity.class,
                (Consumer<SqlWhere>) where -> {
                    where.eq("corp_no_", iHandle.getCorpNo());
                    where.eq("identity_card_" , dataRow.getString("idnum").trim());
                });
        if ( entity.isPresent() ) {
            return new ImportResult(false, 0, Lang.as("结算型车队长身份证号已存在 ") + dataRow.getString("idnum").trim()).fail();
        }
        // orElseInsert fills a new record. Name, phone, address and bank fields are trimmed
        // strings, the validity dates come from beginIndate and endIndate, and the bank phone is
        // the same value as the captain phone.
        entity.orElseInsert(item -> {
            item.setCorp_no_(iHandle.getCorpNo());
            item.setCaptain_user_code_(dataRow.getString("userCode"));
            item.setCaptain_name_(dataRow.getString("name").trim());
            item.setCaptain_phone_(dataRow.getString("phone").trim());
            item.setIdentity_card_(dataRow.getString("idnum").trim());
            item.setIdentity_address_(dataRow.getString("idAddr").trim());
            item.setValid_start_(dataRow.getDatetime("beginIndate"));
            item.setValid_end_(dataRow.getDatetime("endIndate"));
            item.setBank_card_(dataRow.getString("bankNo").trim());
            item.setBank_name_(dataRow.getString("bankName").trim());
            item.setBank_gateways_(dataRow.getString("depositBank").trim());
            item.setBank_phone_(dataRow.getString("phone").trim());
            // Imported captains skip the certification flow: register status 已认证, status 生效,
            // register time now, payment method 系统转账, type 结算型车队长.
            item.setRegister_status_(CarCaptainInfoEntity.RegisterStatus.已认证.ordinal());
            item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
            item.setRegister_time_(new Datetime());
            item.setPayment_method_(CarCaptainInfoEntity.PaymentMethod.系统转账.ordinal());
            item.setCaptain_type_(CarCaptainInfoEntity.CaptainType.结算型车队长.ordinal());
            item.setRemark_(Lang.as("来源：结算型车队长Excel导入"));
        });

        // After the insert, the payee sync service is called with the code stored on the row.
        FplServices.SvrCarCaptain.syncPayeeCaptain.callLocal(iHandle,
                DataRow.of("captain_user_code_", dataRow.getString("userCode")));

        // A successful row reports the UID of the record just inserted.
        return new ImportResult(true, entity.get().getUID_().intValue(), Lang.as("导入成功"));
    }

    /**
     * Import hook called after all rows; it does nothing here.
     */
    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
        // 导入后钩子方法
    }
}
