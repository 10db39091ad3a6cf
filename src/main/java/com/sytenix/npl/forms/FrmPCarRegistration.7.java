package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import com.sytenix.npl.entity.TrailerBindingRecordEntity;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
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

    // 车头挂车绑定管理
    public IPage carHeadBodyBinding() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车头挂车绑定管理"));

        // On page load this rewrites each row's operation link text. Rows whose current-binding
        // cell reads the localized "是" get "解绑" and all others get "绑定". It depends on rows having
        // ids tr1..trN and on the cell text matching Lang.as("是") exactly. An index with no
        // matching row changes nothing.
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

        // Form state lives in a buffer scoped to this user and this method name. It is closed when
        // the try block ends, including on every early return.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPCarRegistration.carHeadBodyBinding")) {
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
            // Without a returnUrl, the back link goes to the car edit page.
            header.addLeftMenu(Utils.isEmpty(returnUrl) ? "FrmPCarRegistration.modify" : returnUrl, Lang.as("车辆内容"));
            header.setPageTitle(Lang.as("车头挂车绑定管理"));

            ServiceSign svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                    DataRow.of("car_num_", carNum));
            // A failed call and an empty result get separate messages. Past this point only the
            // first returned row is used.
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            } else if (svr.dataOut().eof()) {
                return page.setMessage(String.format(Lang.as("未查询到车辆 %s 的信息"), carNum));
            }

            DataRow current = svr.dataOut().current();
            //显示当前选择车辆
            section.addLine(String.format("当前选择车辆：<span style='font-weight: bold'>%s</span>", current.getString("car_num_")));
            // Only a truck head (货车头) gets the operation column and the Add button. For any other
            // structure the binding list is read-only.
            boolean carHead = current.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class) == BaseCarInfoEntity.VehicleFabric.货车头;
            // The whole car row, not just the plate, is sent as the search input.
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
                // The update link carries the row's current_binding_ value, so the update page can
                // tell binding from unbinding. The visible link text comes from the page script.
                opera.createUrl((ds, h) -> h.setSite("FrmPCarRegistration.carHeadBodyBindingUpdate")
                        .putParam("carNum", ds.getString("car_num_"))
                        .putParam("bindingNum", ds.getString("binding_num_"))
                        .putParam("currentBinding", ds.getString("current_binding_")));
                footer.addButton(Lang.as("增加"), String.format("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=%s", carNum));

                // The phone layout groups fields into lines. On desktop the columns appear in the
                // order they are created.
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

            // The message is shown once and then cleared in the buffer, so it does not come back
            // on the next load.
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
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("车头挂车绑定历史"));
        // carNum is taken only from the request here and is not checked for empty before it is
        // used in the link and the query.
        String carNum = getRequest().getParameter("carNum");
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPCarRegistration.carHeadBodyBinding?carNum="+carNum, Lang.as("车头挂车绑定管理"));
        header.setPageTitle(Lang.as("车头挂车绑定历史"));
        ServiceSign bindSet = FplServices.SvrCarHeadBodyBinding.searchRecord.callLocal(this, DataRow.of("car_num_", carNum));
        if (bindSet.isFail()){
            return page.setMessage(bindSet.message());
        }
        // Phones get block-based cards, other clients get a grid. Both render action_ as a
        // TrailerAction label.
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
        // Only 挂车厢 switches to head binding, so the title, help text and service call all follow
        // ifHead.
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
            UIFormHorizontal search = page.createSearch(buffer);
            // The 500-record default is set before readAll, so a value the user submits replaces
            // it.
            search.current().setValue("maxRecord", 500);
            new StringField(search, Lang.as("车牌号"), "car_num_");
            new StringField(search, Lang.as("载入笔数"), "maxRecord");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // This empty set is always replaced by one of the two service results below.
            DataSet dataSet = new DataSet();
            if (ifHead) {
                // The single plate search box is copied into the filter field the chosen service
                // expects: car_head_num_ for heads, car_body_num_ for trailers.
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
            // Each row links to the middle step with the candidate's plate as bindingNum and the
            // car from this page as carNum.
            operaField.createUrl((ds, url) -> {
                url.setSite("FrmPCarRegistration.carHeadBodyBindingAppendMiddle")
                        .putParam("bindingNum", ds.getString("car_num_"))
                        .putParam("carNum", carNum);
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(carNumField, vehicleField).setTable(true);
            }
            // The message is read from this page's own buffer and cleared after it is shown.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
        }
        return page;
    }


}
