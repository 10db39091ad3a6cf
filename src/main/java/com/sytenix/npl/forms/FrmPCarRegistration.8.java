package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.TrailerBindingRecordEntity;
import com.sytenix.npl.services.SvrPCarRegistration;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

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

        // This per-user buffer is keyed to this page; it carries an optional return link in
        // "source" and a one-shot "msg" across redirects.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carHeadBodyBindingModify")) {
            String source = page.getValue(buff, "source");
            UIHeader header = page.getHeader();
            // With no stored source, the back link points to the binding list of this car.
            if (Utils.isEmpty(source)) {
                header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum),
                        Lang.as("车头挂车绑定管理"));
            } else {
                header.addLeftMenu(source, Lang.as("上级页面"));
            }
            header.setPageTitle(Lang.as("修改车辆绑定记录"));

            ServiceSign downloadResult = FplServices.SvrCarHeadBodyBinding.download.callLocal(this,
                    DataRow.of("car_num_", carNum, "binding_num_", bindingNum));
            if (downloadResult.isFail()) {
                return page.setMessage(downloadResult.message());
            }

            UIFormVertical form = page.createForm();

            form.setCssClass("modify");
            form.setRecord(downloadResult.dataOut().head());

            new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);

            // With no record returned, only the plate, remark and current-use fields are drawn and
            // no binding picker appears.
            if (!downloadResult.dataOut().eof()) {
                // Truck heads are bound to a trailer and every other structure to a truck head, so
                // the picker dialog and hint depend on this flag.
                boolean ifHead = downloadResult.dataOut().getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class) == BaseCarInfoEntity.VehicleFabric.货车头;
                // The code/name field shows its name from binding_no__name, so the currently bound
                // plate is copied there to show up before the user picks another one.
                form.current().setValue("binding_no__name", form.current().getString("binding_num_"));
                new OptionField(form, Lang.as("车辆结构"), "vehicle_fabric_")
                        .copyValues(BaseCarInfoEntity.VehicleFabric.values())
                        .setReadonly(true);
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
            // Posted values are merged into the downloaded record here, before the save branch
            // below reads form.current().
            form.readAll();

            UIFooter footer = page.getFooter();
            // 'modify' matches the opera value checked below, so the same action both draws and
            // saves the form.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            if ("modify".equals(getRequest().getParameter("opera"))) {
                DataRow row = form.current();
                // The dialog fills binding_no_ and binding_no__name; the service expects them as
                // binding_car_no_ and binding_car_num_.
                row.setValue("binding_car_num_", row.getString("binding_no__name"));
                row.setValue("binding_car_no_", row.getString("binding_no_"));
                // binding_num_ is reset to the request value, since it is the key the service uses
                // to find the record being changed.
                row.setValue("binding_num_", bindingNum);
                row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
                ServiceSign modifyResult = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, form.current());
                if (modifyResult.isFail()) {
                    buff.setValue("msg", modifyResult.message());
                    // On failure the page reloads with the original binding number so the same
                    // record is shown again along with the error.
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", bindingNum);
                }
                buff.setValue("msg", Lang.as("修改成功"));
                // On success the page reloads under the newly picked plate, because the record's
                // binding number has just changed; reloading with the old one would no longer find
                // it.
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                        .put("carNum", carNum)
                        .put("bindingNum", row.getString("binding_no__name"));
            }

            // The message is cleared after it is shown, so it appears only once after a redirect.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            return page;
        }
    }

    /**
     * Only posts the new binding, always marked as current, and redirects. Each target page reads
     * messages from its own buffer key, so the success message goes to the list page and an error
     * goes to the append page.
     */
    public IPage carHeadBodyBindingAppendMiddle() {
        DataRow row = new DataRow();
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
        row.setValue("car_num_", carNum);
        row.setValue("binding_num_", bindingNum);
        row.setValue("current_binding_", true);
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
            // A missing or unrecognised value parses as false, so the toggle then sets the binding
            // as current.
            boolean currentBinding = Boolean.valueOf(getRequest().getParameter("currentBinding"));
            // toggle the current-use flag of the binding
            DataRow row = new DataRow()
                    .setValue("car_num_", carNum)
                    .setValue("binding_num_", bindingNum)
                    .setValue("current_binding_", !currentBinding)
                    .setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
            ServiceSign updateResult = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, row);
            if (updateResult.isFail()) {
                buff.setValue("msg", updateResult.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功"));
            }
            // Success or failure, control always returns to the binding list, which shows the
            // stored message.
            return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                    .put("carNum", carNum);
        }
    }

    /**
     * Lists the driver bindings of one car. The car is looked up by its number, but bindings are
     * searched by its plate.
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
        section1.addUrl()
                .setName(Lang.as("司机绑定历史"))
                .setSite("FrmPCarRegistration.carDriverBindingHistory")
                .putParam("car_no_", carNo);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("增加"), String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));

            ServiceSign downloadResult = FplServices.SvrPCarRegistration.download.callLocal(this,
                    DataRow.of("car_no_", carNo));
            if (downloadResult.isFail()) {
                // The download both failing and returning no rows stops the page here; all later
                // steps assume a current car row.
                return page.setMessage(downloadResult.dataOut().message());
            }
            if (downloadResult.dataOut().eof()) {
                return page.setMessage(Lang.as("未查询到车辆信息"));
            }
            DataSet carSet = downloadResult.dataOut();
            // The plate is taken from the first returned row, and the driver search and row links
            // all use it.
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
            ServiceSign searchResult = FplServices.SvrDriverCarBindingBase.search.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (searchResult.isFail(page::setMessage)) {
                return page;
            }
            DataSet bindingSet = searchResult.dataOut();
            DataSet driverSet = FplServices.SvrDriverInfoBase.search
                    .callLocal(this)
                    .dataOut();
            // keep only bindings of known drivers, filling in their name and phone
            while (bindingSet.fetch()) {
                if (driverSet.locate("driver_user_code_", bindingSet.getString("driver_user_code_"))) {
                    bindingSet.setValue("name_", driverSet.getString("name_"));
                    bindingSet.setValue("phone_num_", driverSet.getString("phone_num_"));
                } else {
                    bindingSet.delete();
                }
            }
            // Phone clients get stacked blocks; other clients get a grid with the same fields.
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
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPCarRegistration.carDriverBindingModify");
                    // The link is built while each row is rendered, so it reads the car and driver
                    // numbers of that row.
                    url.putParam("carNo", bindingSet.getString("car_no_"));
                    url.putParam("carNum", carNum);
                    url.putParam("driverNo", bindingSet.getString("driver_no_"));
                    return url.getUrl();
                }));

                block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString(Lang.as("电话"), "phone_num_"));
                block1.slot1(chunkStyle.getNumber(Lang.as("绑定状态"), "binding_status_").toList(BindingStatus.values()));
                block1.slot2(chunkStyle.getBoolean(Lang.as("当前使用"), "current_binding_"));

                block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("绑定日期"), "binding_date_"));
                // Reusing block2 keeps the first block, which was already attached to the chunk
                // when it was constructed.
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
                // Saved grid settings are loaded after all columns have been added, under the
                // template id set above.
                grid.loadConfig(this);
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

}
