package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.BindingStatus;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.options.corp.MyGroupCorpNo;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiOurInfo;
import site.obvoro.csp.api.CspServer;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    /**
     * 车绑定司机
     */
    public IPage carDriverBindingAppend() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 验证车辆编号
        String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage(Lang.as("车辆编号 不允许为空"));
        }

        // This buffer key is shared with the binding-record page and the history page (267), so a
        // message stored here is shown once by whichever of them reads it next.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBinding")) {
            MyGroupCorpNo service = Application.getBean(MyGroupCorpNo.class);
            String myGroup = service.getValue(this);
            String corpNo = getCorpNo();

            // 当前帐套不是集团帐套时，提示后跳转回司机绑定记录页面
            if (!Utils.isEmpty(myGroup)) {
                if (!corpNo.equals(myGroup)) {
                    buff.setValue("msg", String
                            .format(Lang.as("当前帐套 %s 不是集团公司，请前往集团公司 %s 进行绑定。"), corpNo, myGroup));
                    // carNo is passed on so the redirect opens the binding records of the same
                    // car.
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBinding").put("carNo", carNo);
                }
            }
        }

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

        // The car must exist before the form is built; a failed call or an empty result stops here
        // with a message.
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
        // The form posts back to this same method with carNo, so a submit passes the carNo check
        // and the car lookup again.
        form.setAction(String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));

        UIFooter footer = page.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
        StringField fleetNumField = new StringField(form, Lang.as("车队编号"), "fleet_num_");
        fleetNumField.setHidden(true);
        // The hidden fleet number is filled from the car record so that it is sent with the
        // appended binding.
        form.current().setValue(fleetNumField.getField(), dataOut.getString("fleet_num_"));
        StringField carNoField = new StringField(form, Lang.as("车牌号"), "car_num_");
        carNoField.setReadonly(true);
        form.current().setValue(carNoField.getField(), dataOut.getString("car_num_"));

        CodeNameField fdDriverNo = new CodeNameField(form, Lang.as("司机"), "driver_no_");
        fdDriverNo.setRequired(true);
        // The driver is read-only and can be filled only through the dialog.
        fdDriverNo.setReadonly(true);
        fdDriverNo.setPlaceholder(Lang.as("请点击获取司机"));
        fdDriverNo.setDialog("showDriverInfoDialog");
        new BooleanField(form, Lang.as("当前使用"), "current_binding_");
        new TextAreaField(form, Lang.as("备注"), "remark_").setPlaceholder(Lang.as("请输入备注"));

        // readAll returns data only when the form was submitted; on a first visit the page is only
        // rendered.
        if (!Utils.isEmpty(form.readAll())) {
            DataRow headIn = form.current();
            // An unchecked box sends no value, so current_binding_ is set to false explicitly
            // rather than left missing.
            if (!headIn.hasValue("current_binding_")) {
                headIn.setValue("current_binding_", false);
            }
            // headIn carries fleet_num_, car_num_, driver_no_, current_binding_ and remark_ from
            // the form.
            ServiceSign svrAppend = FplServices.SvrDriverCarBindingBase.append.callLocal(this, headIn);
            if (svrAppend.isFail()) {
                return page.setMessage(svrAppend.dataOut().message());
            }
            page.setMessage(Lang.as("新增成功"));
        }
        return page;
    }

    /**
     * 修改司机绑定
     */
    public IPage carDriverBindingModify() {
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
            ServiceSign svrSearch = FplServices.SvrDriverCarBindingBase.search.callLocal(this,
                    DataRow.of("car_num_", carNum, "driver_no_", driverNo));
            // On failure the service message is written onto the page, which is then returned as
            // it is.
            if (svrSearch.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svrSearch.dataOut();
            // The driver name is looked up only when a binding row was found, and it is taken from
            // the first row of the driver search.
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
            form.setAction(urlRecord.getUrl());
            // The fields created below take their initial values from this binding row.
            form.setRecord(svrSearch.dataOut().current());

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            StringField carNoField = new StringField(form, Lang.as("车牌号"), "car_num_");
            carNoField.setReadonly(true);
            // The plate shown comes from the request parameter, not from the binding row.
            form.current().setValue(carNoField.getField(), carNum);

            StringField fdDriverName = new StringField(form, Lang.as("司机"), "driver_name_");
            fdDriverName.setReadonly(true);

            OptionField opStatus = new OptionField(form, Lang.as("绑定状态"), "binding_status_");
            opStatus.setRequired(true);
            opStatus.setPlaceholder(Lang.as("请选择绑定状态"));
            opStatus.copyValues(BindingStatus.values());

            new BooleanField(form, Lang.as("当前使用"), "current_binding_");
            new TextAreaField(form, Lang.as("备注"), "remark_").setPlaceholder(Lang.as("请输入备注"));
            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();
                // As in the append page, an unchecked box is stored as false so the modify call
                // always receives the field.
                if (!headIn.hasValue("current_binding_")) {
                    headIn.setValue("current_binding_", false);
                }
                ServiceSign svrModify = FplServices.SvrDriverCarBindingBase.modify.callLocal(this, form.current());
                if (svrModify.isFail(page::setMessage)) {
                    return page;
                }
                // After a successful save the message goes to the buffer, and the browser is
                // redirected to a GET of the same page with the same three parameters, so
                // reloading does not submit again.
                buff.setValue("msg", Lang.as("修改成功"));
                RedirectPage target = new RedirectPage(this, "FrmPCarRegistration.carDriverBindingModify");
                target.put("carNo", carNo);
                target.put("carNum", carNum);
                target.put("driverNo", driverNo);
                return target;
            } else {
                // The stored message is shown once and then cleared, so it does not appear on
                // later visits.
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
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        // 验证车辆编号
        String carNo = getRequest().getParameter("car_no_");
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

            // The car is checked before the history is queried, so an unknown car number shows a
            // message instead of an empty grid.
            ServiceSign svrDownload = FplServices.SvrPCarRegistration.download.callLocal(this,
                    new DataRow().setValue("car_no_", carNo));
            if (svrDownload.isFail()) {
                return page.setMessage(svrDownload.dataOut().message());
            }
            if (svrDownload.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到车辆信息"));
            }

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

            // The operation column, which links to the record detail, is added only when
            // queryIsGroup returns at least one row.
            DataSet ds = CspServer
                    .target(ApiOurInfo.class).queryIsGroup(this, new DataSet());
            if (!ds.eof()) {
                OperaField operaField = new OperaField(grid, Lang.as("操作"), 3);
                operaField.setValue(Lang.as("内容"));
                operaField.setShortName("");
                operaField.createUrl((record, url) -> {
                    url.setSite("FrmPCarRegistration.carDriverBindingRecordDetail");
                    url.putParam("driverNo", record.getString("driver_no_"));
                    // carNo is the request value captured by the lambda, so every row links back
                    // to the same car.
                    url.putParam("carNo", carNo);
                    url.putParam("UID_", record.getString("UID_"));
                });
            }
            // On phones the columns are regrouped into lines, and the binding and unbinding dates
            // share one line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            // This shows and clears any message stored under the shared carDriverBinding key.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }
}
