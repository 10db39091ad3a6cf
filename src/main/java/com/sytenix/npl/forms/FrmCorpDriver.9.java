package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.DriverStatusTypeEnum;
import com.sytenix.npl.entity.DriverTypeEnum;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.queue.QueueDriverSyncOrderCorpData;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.enums.DriverStatus;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {
    //差异对比 ---详情

    public void getDifferentFields(UICustomPage jspPage, DataRow headIn) {
        // Difference view: the service returns one row per driver per account set, and
        // diff_fields_ lists the fields that differ.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchDifferences.callLocal(this, headIn);
        // On failure only the message is shown and nothing is written to the buffer, so data
        // cached by an earlier call stays as it was.
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
        // The checkbox value joins corp_no_ and driver_user_code_ with a backtick, so submitted
        // items arrive as "corp`driver" pairs.
        fdSelect.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                escapeHtml(rs.getString("corp_no_")), escapeHtml(rs.getString("driver_user_code_"))));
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
        // Builds one centered column per entry of columnRow. A cell turns red when diff_fields_
        // mentions its key, and an empty differing value shows a placeholder instead of a blank.
        for (Map.Entry<String, Object> field : columnRow.items().entrySet()) {
            new StringField(grid, (String) field.getValue(), field.getKey(), 9).setAlign("center").createText(
                    (rs, html) -> {
                        String row = rs.getString("diff_fields_");
                        if (row.contains(field.getKey())) {
                            html.print("<span class='redColor'>%s</span>", Utils.isEmpty(rs.getString(field.getKey())) ? "(检测)缺少该值" : escapeHtml(rs.getString(field.getKey())));
                        } else {
                            html.print("<span>%s</span>", escapeHtml(rs.getString(field.getKey())));
                        }
                    }
            );
        }
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("status_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("status_", DriverStatus.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("status_", DriverStatus.class).name());
                    }
                }
        );
        new StringField(grid, Lang.as("员工类型"), "type_", 4).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("type_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("type_", DriverTypeEnum.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("type_", DriverTypeEnum.class).name());
                    }
                }
        );
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 4).setAlign("center").createText(
                (rs, html) -> {
                    String row = rs.getString("diff_fields_");
                    if (row.contains("driver_status_")) {
                        html.print("<span class='redColor'>%s</span>", rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                    } else {
                        html.print("<span>%s</span>", rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name());
                    }
                }
        );
        // These three keys are added only after the generic loop above has run, so they get just
        // their own enum columns but still appear in the header row saved to the buffer.
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        //附件类型
        for (PAccessorysEntity.ObjType tpItem : QueueDriverSyncOrderCorpData.objTypeList) {
            String objField = tpItem.getobjTypeName();
            new StringField(grid, tpItem.name().concat(Lang.as("附件")), objField, 5).createText(
                    (rs, html) -> {
                        if (rs.hasValue(objField)) {
                            String fields = rs.getString("diff_fields_");
                            if (fields.contains(objField)) {
                                html.print("<span class='redColor'>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            } else {
                                html.print("<span>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            }
                        }
                    }
            );
            // Each attachment key is added to the cached header row after its column is built.
            // Rows without a value for it leave the cell empty.
            columnRow.setValue(objField, tpItem.name().concat(Lang.as("附件")));
        }
        // 将列标题与数据存入用户缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        // Runs after the grid is added so the page can restore the scroll position of the content
        // area.
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    // 查询缺失数据
    public void getSubAbsences(UICustomPage jspPage, DataRow headIn) {
        ServiceSign svr = FplServices.SvrDriverDetalis.searchSubAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // The raw result is stored under "dataOut" before the grid is built. The header row and a
        // second copy of the data are stored under the usual keys at the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("dataOut", dataOut.json());
        }
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
        fdSelect.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                escapeHtml(rs.getString("corp_no_")), escapeHtml(rs.getString("driver_user_code_"))));
        new ItField(grid);
        new StringField(grid, Lang.as("账套名称"), "corp_name_", 10).setAlign("center");
        new StringField(grid, Lang.as("司机姓名"), "name_", 10).setAlign("center").createText((rs, html) -> {
            // Rows whose corp_no_ differs from "222018" show a red marker in place of the name.
            // Only rows for that account set show the actual name.
            if (!"222018".equals(rs.getString("corp_no_"))) {
                html.print("<span class='redColor'>%s</span>", Lang.as("缺少该司机"));
            } else {
                html.print("<span>%s</span>", escapeHtml(rs.getString("name_")));
            }
        });
        DataRow columnRow = new DataRow();
        columnRow.setValue("corp_name_", Lang.as("账套名称"));
        columnRow.setValue("name_", Lang.as("司机姓名"));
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
        // corp_name_ and name_ are skipped here because they already have their own columns above.
        // They stay in columnRow so the cached header row still includes them.
        for (Map.Entry<String, Object> key : columnRow.items().entrySet()) {
            if (!"corp_name_".equals(key.getKey()) && !"name_".equals(key.getKey())) {
                new StringField(grid, (String) key.getValue(), key.getKey(), 9).setAlign("center")
                        .createText((rs, html) -> html.print(escapeHtml(rs.getString(key.getKey()))));
            }
        }
        // Enum cells print the constant's name() as-is, with no translation through Lang.
        new StringField(grid, Lang.as("认证状态"), "status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("status_", DriverStatus.class).name()));
        new StringField(grid, Lang.as("员工类型"), "type_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("type_", DriverTypeEnum.class).name()));
        new StringField(grid, Lang.as("司机状态"), "driver_status_", 6).setAlign("center")
                .createText((rs, html) -> html.print(rs.getEnum("driver_status_", DriverStatusTypeEnum.class).name()));
        columnRow.setValue("status_", Lang.as("认证状态"));
        columnRow.setValue("type_", Lang.as("员工类型"));
        columnRow.setValue("driver_status_", Lang.as("司机状态"));
        for (PAccessorysEntity.ObjType tpItem : QueueDriverSyncOrderCorpData.objTypeList) {
            String objField = tpItem.getobjTypeName();
            new StringField(grid, tpItem.name().concat(Lang.as("附件")), objField, 5).createText(
                    (rs, html) -> {
                        if (rs.hasValue(objField)) {
                            String fields = rs.getString("diff_fields_");
                            if (fields.contains(objField)) {
                                html.print("<span class='redColor'>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            } else {
                                html.print("<span>%s</span>", rs.getBoolean(objField) ? Lang.as("存在") : Lang.as("不存在"));
                            }
                        }
                    }
            );
            columnRow.setValue(objField, tpItem.name().concat(Lang.as("附件")));
        }
        // 将列标题与数据存入用户缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    /**
     * Converts the five HTML-special characters plus '%' into entities and returns null for null
     * input. '%' is also encoded so escaped text never carries a percent sign into html.print,
     * which the missing-data grid calls with the escaped value as its only argument.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            case '%' -> sb.append("&#37;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
