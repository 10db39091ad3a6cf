package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.BindingStatus;
import com.sytenix.npl.entity.CaptainDriverBindHistoryEntity;
import com.sytenix.npl.entity.CarCaptainInfoEntity;
import com.sytenix.npl.entity.DriverStatusTypeEnum;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description(value = "维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    public void getGroupAbsences(UICustomPage jspPage, DataRow headIn) {
        ServiceSign svr = FplServices.SvrDriverDetalis.searchGroupAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // Holds the raw search result under the same buffer key that line 140 later writes the
        // export columns and values to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("dataOut", dataOut.json());
        }

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);

        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3)
                .setAlign("center").setShortName("");
        // The checkbox value is corp_no_ and driver_user_code_ joined by a backtick, for example
        // "C01`U99", so both keys come back in one posted "items" value.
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
        // One centred text column is made per caption, in the order columnRow.items() yields them.
        // The export uses the same order.
        for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
            new StringField(grid, (String) entry.getValue(), entry.getKey(), 9)
                    .setAlign("center").createText((rs, html) -> html.print(rs.getString(entry.getKey())));
        }
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("status_", DriverStatus.class).name()));
        new StringField(grid, Lang.as("员工类型"), "type_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("type_", DriverTypeEnum.class).name()));
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name()));
        // These captions are added only after the generic column loop has run. Adding them earlier
        // would give the grid a second, plain-text column for each of these fields, while the
        // export still needs them in columnRow.
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String fieldName = item.getobjTypeName();
            new StringField(grid, item.name().concat(Lang.as("附件")), fieldName, 5).createText((rs, html) -> {
                // A cell stays empty when the row has no value for this attachment. The value is
                // shown in red when its field name appears anywhere in the diff_fields_ text.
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
        // Stores the column captions and the raw rows that exportReportExcel reads back, so an
        // export only works after this page has been built in the same user session.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode(html -> html.println("initScrollBarHistory('content');"));
    }

    /**
     * This writes the .xls straight into the servlet response and returns null, so no page is
     * rendered afterwards. It reads columnRow and columnValue from the buffer that
     * getGroupAbsences fills.
     */
    public IPage exportReportExcel() throws IOException, WriteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),"FrmCorpDriver.groupDriverCheck"})) {
            DataRow columnRow = new DataRow().setJson(buff.getString("columnRow"));
            DataSet columnValue = new DataSet().setJson(buff.getString("columnValue"));
            //枚举转字符串
            List<PAccessorysEntity.ObjType> list = QueueDriverSyncOrderCorpData.objTypeList;
            // Rewrites each row in place so the sheet shows enum names and 存在/不存在 text instead of
            // codes and booleans.
            while (columnValue.fetch()) {
                columnValue.setValue("status_", columnValue.getEnum("status_", DriverStatus.class).name());
                columnValue.setValue("type_", columnValue.getEnum("type_", DriverTypeEnum.class).name());
                columnValue.setValue("driver_status_", columnValue.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                for (PAccessorysEntity.ObjType item : list) {
                    columnValue.setValue(item.getobjTypeName(), columnValue.getBoolean(item.getobjTypeName()) ? Lang.as("存在") : Lang.as("不存在"));
                }
            }
            // The fetch loop leaves the cursor past the last row, so it is moved back to the start
            // before the template reads the data set.
            columnValue.first();
            String fileName = new Datetime().format(Lang.as("yyyy年MM月dd日HH点mm分ss秒")).toString() + Lang.as("_司机差异报表导出.xls");
            // The name holds non-ASCII text, so it is URL-encoded before it goes into the
            // Content-Disposition header.
            String fname = URLEncoder.encode(fileName, "UTF-8");
            HttpServletResponse response = getResponse();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + fname);
            response.setContentType("application/msexcel");
            ServletOutputStream os = response.getOutputStream();
            ExcelTemplate template = new ExcelTemplate();
            // The template starts with no columns, so the check below always passes, and the sheet
            // columns come only from columnRow, captions included.
            template.setColumns(new ArrayList<>());
            template.setFileName(fileName);
            template.setDataSet(columnValue);
            if (template.getColumns().size() == 0) {
                for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
                    StringColumn column = new StringColumn();
                    column.setCode(entry.getKey());
                    column.setName((String) entry.getValue());
                    template.addColumn(column);
                }
            }
            // The workbook must be written and closed before the stream is closed, or the file
            // sent to the client is incomplete.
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
     * Requires phoneNum. The page lists captains for binding to the driver with that number and
     * stops with a message when the driver is not found.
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
            // By default the search lists only captains whose status is 生效.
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
            operaField.createUrl(((ds, url) -> {
                url.setSite("FrmCorpDriver.bindCaptainMiddle")
                        .putParam("driverUserCode", row.getString("driver_user_code_"))
                        .putParam("driverNo", row.getString("driver_no_"))
                        .putParam("phoneNum", phoneNum)
                        .putParam("captainUserCode", ds.getString("captain_user_code_"))
                        .putParam("bindingStatus", String.valueOf(BindingStatus.已绑定.ordinal()));
            }));

            // The compact three-line layout is used on phones only. Other clients keep the grid's
            // default columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(nameField, phoneField).setTable(true);
                grid.addLine().addItem(typeField).setTable(true);
            }

            // Shows a message left by bindCaptainMiddle once, then clears it so a refresh does not
            // show it again.
            String msg = buff.getString("msg");
            if(!Utils.isEmpty(msg)){
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * The outcome is passed through the user-form buffers, not the redirect. Errors go to the
     * addBindCaptain buffer and success goes to the otherInformation buffer, so each target page
     * shows its own message.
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
            String msg = "";
            // Each check overwrites msg, so when several parameters are missing only the last
            // failing check's message is shown. A missing phone number wins.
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
            if(!Utils.isEmpty(msg)){
                buff.setValue("msg", msg);
                // Returns to captain selection for the same driver, where the message stored just
                // above is shown.
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }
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
            // A status of "0" is reported as a bind. Any other value is reported as an unbind.
            if("0".equals(bindStatus)){
                buff2.setValue("msg", Lang.as("绑定成功"));
            }
            else {
                buff2.setValue("msg", Lang.as("解绑成功"));
            }
            return new RedirectPage(this, "FrmCorpDriver.otherInformation").put("phoneNum", phoneNum);
        }
    }

}
