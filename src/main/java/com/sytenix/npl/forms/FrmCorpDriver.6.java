package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainDriverBindingEntity;
import com.sytenix.npl.entity.DriverTypeEnum;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 司机其他信息
     */
    public IPage otherInformation() {
        var page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改车队长，车队和其他资料信息"));
        // buff holds this page's own values; buff2 is keyed to FrmCorpDriver.modify so that a
        // message written here shows up after the redirect to that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.otherInformation")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(
                    BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                String phoneNum = page.getValue(buff, "phoneNum");
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage(Lang.as("司机手机号不能为空"));
                }

                UISheetUrl section1 = new UISheetUrl(toolbar);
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
                form.setRecord(row);

                // 所属车队
                CodeNameField fdFleetNum =
                        new CodeNameField(form, Lang.as("所属车队"), "dept_code_");
                fdFleetNum.setPlaceholder(Lang.as("请点击获取车队"));
                fdFleetNum.setDialog("showFleetDialog");
                // 企业提供开关
                new BooleanField(form, Lang.as("是否企业提供"), "is_work_phone_");

                // A non-empty result means the form was posted back, which sends the code into the
                // save branch below instead of rendering the binding grid.
                String readAll = form.readAll();

                // The Save button is hidden for child companies, but the Add Binding button is
                // shown to every company.
                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                // 保存按钮
                if (!companyGroupInfo.isChildCorp()) {
                    page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                }
                // 增加绑定按钮
                page.getFooter().addButton(Lang.as("增加绑定"), "FrmCorpDriver.addBindCaptain?phoneNum=" + phoneNum);

                if (!Utils.isEmpty(readAll)) {
                    DataRow current = form.current();
                    // An unchecked BooleanField may post nothing, so a missing is_work_phone_ is
                    // stored as false rather than left absent.
                    if (!current.hasValue("is_work_phone_")) {
                        current.setValue("is_work_phone_", false);
                    }
                    // 获取车队名称
                    current.setValue("fleet_name_", current.getString("dept_code__name"));
                    ServiceSign saveSvr = FplServices.SvrDriverDetalis.saveDrivercertificateNew
                            .callLocal(this, current);
                    if (saveSvr.isFail()) {
                        return page.setMessage(saveSvr.message());
                    }
                    // The message goes into buff2, the modify page's buffer, because this page
                    // redirects and is not rendered again.
                    buff2.setValue("msg", Lang.as("保存成功"));
                    return new RedirectPage(this, "FrmCorpDriver.modify")
                            .put("phoneNum", phoneNum);
                }

                // 绑定的车队长
                ServiceSign svr = FplServices.SvrCaptainDriver.search
                        .callLocal(this, DataRow.of("driver_user_code_", row.getString("driver_user_code_"),
                                "binding_status_", BindingStatus.已绑定));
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
                // The unbind link sends the numeric ordinal of BindingStatus.未绑定 as text, so
                // reordering that enum changes the value the target page receives.
                operaField.createUrl((ds, url) -> {
                    // 解绑司机
                    url.setSite("FrmCorpDriver.bindCaptainMiddle")
                            .putParam("driverUserCode", row.getString("driver_user_code_"))
                            .putParam("driverNo", row.getString("driver_no_"))
                            .putParam("phoneNum", phoneNum)
                            .putParam("captainUserCode", ds.getString("captain_user_code_"))
                            .putParam("bindingStatus", String.valueOf(BindingStatus.未绑定.ordinal()));
                });

                // On phones the grid is laid out as stacked lines: the index, then name and phone,
                // then binding type.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                // The message is cleared once shown, so it appears on a single load only.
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
        var page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // When a type selector changes, its enclosing row (li on phones, tr otherwise) gets role
        // 'edit'.
        page.addScriptCode(html -> {
            html.print("let dom = isPhone() ? 'li' : 'tr';\n");
            html.print("$(\"select[name='type_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n");
        });

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改子公司司机类型"));

        // Both phoneNum and driverUserCode are required; either one missing ends the page with a
        // message before any service call.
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
        if (optionalOurInfo.isEmpty()) {
            return page.setMessage(Lang.as("未查询到当前帐套信息"));
        }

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

        // group_name_ is not returned by the driver search, so the account's short name is added
        // to the row before the form binds to it.
        carRow.setValue("group_name_", optionalOurInfo.get().getShortName_());

        // 创建form组件 | 中部
        UIFormVertical createForm = page.createForm();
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


        try {
            ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverType
                    .callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            // 创建gird组件 | 底部
            var form = new UIForm(page.getContent());
            form.setId("form1").setRole("modify");
            var grid = page.createGrid(form, svr.dataOut());
            // 公司代码
            var field1 = new StringField(grid, Lang.as("所属公司"), "corp_no_");
            // 用户代码
            new StringField(grid, Lang.as("司机用户代码"), "driver_user_code_");
            // field1 (corp_no_) and field2 (corp_name_) share the caption "所属公司"; only field2 is
            // visible as a labelled column on phones.
            var field2 = new StringField(grid, Lang.as("所属公司"), "corp_name_", 3);
            // 名称
            new StringField(grid, Lang.as("司机姓名"), "name_", 3);
            // 类型
            var field3 = new OptionField(grid, Lang.as("司机类型"), "type_", 3)
                    .createText((record, html) -> {
                        // Each option's value is the DriverTypeEnum ordinal and its label is the
                        // constant name, so type_ is stored and compared as the ordinal in text
                        // form.
                        html.println("<select id='type_' name='type_'>");
                        var values = DriverTypeEnum.values();
                        for (var value : values) {
                            html.println("<option value='%s'", value.ordinal());
                            // The record's type_ is compared as a string with the ordinal, so an
                            // unknown or empty type_ leaves no option selected.
                            if (String.valueOf(value.ordinal()).equals(record.getString("type_"))) {
                                html.println(" selected");
                            }
                            html.println(">%s</option>", value.name());
                        }
                        html.println("</select>");
                    });

            UIFooter footer = page.getFooter();

            if (getClient().isPhone()) {
                // On phones the company code is rendered as a hidden input with an empty caption,
                // so corp_no_ is still posted with the row without being shown.
                field1.createText((record, html) -> {
                    html.println("<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", record.getString("corp_no_"));
                }).setName("");
                grid.addLine().addItem(field1).setTable(true);
                grid.addLine().addItem(field2).setTable(true);
                grid.addLine().addItem(field3).setTable(true);
                // Phones and desktops use different save scripts, but both post to
                // FrmCorpDriver.saveData.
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
            String val = getRequest().getParameter("data");

            DataSet dataSet = new DataSet();
            // The "data" request parameter is expected to be a DataSet in JSON form; it is passed
            // to modifyDriverType as a whole.
            dataSet.setJson(val);
            ServiceSign svr = FplServices.SvrDriverDetalis.modifyDriverType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            // On success the reply carries a fixed success text; on failure it carries the
            // service's own message.
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? Lang.as("保存成功") : svr.message());
        }
    }

}
