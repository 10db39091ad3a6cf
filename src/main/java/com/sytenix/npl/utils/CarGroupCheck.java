/*
 * Adds the group vehicle check to the vehicle page. groupCarCheck shows the result of one of three
 * services as tabs. The rows checked there are posted to syncToOrderCorp, which copies each chosen
 * vehicle and its pictures into every sub corp that lacks it, leaves a count in the user's buffer
 * and redirects back, where the count is shown once. batchAllowToTrafficBureau, together with the
 * list's grid and footer hooks, adds a box per vehicle and a button that sends the chosen plates
 * to the traffic bureau service. The other hooks are empty.
 */
package com.sytenix.npl.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.forms.FrmPCarRegistration;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.forms.ui.UIFilesUpload;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UISheetExportUrl;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.style.SsrFormStyleExtends;
import site.obvoro.common.sign.FplServices;

/**
 * The vehicle page's plug-in of this program: the group's vehicle check (the vehicles that differ between the group
 * and its corps, and those that only one side has), copying the group's vehicles chosen there with their pictures into
 * the group's other corps (SvrPCarRegistrationSyncAppendVehicle, run under each of them), and allowing the vehicles chosen in the list
 * to be uploaded to the traffic bureau's system. It adds nothing else to the pages.
 */
@Component
public class CarGroupCheck implements FrmPCarRegistration.Plugin_FrmPCarRegistration_execute {
    /**
     * Called under each sub corp through callRemote to add the copied vehicle there.
     */
    private static final ServiceSign syncAppend = new ServiceSign("SvrPCarRegistrationSyncAppendVehicle");
    private static final ServiceSign toTrafficBureau = new ServiceSign("SvrPCarRegistration.batchUpdateToTrafficBureau");
    /**
     * The three tab services are called locally with the search row, which holds tabs and
     * car_num_.
     */
    private static final ServiceSign searchDifferences = new ServiceSign("SvrPCarRegistration.searchDifferences");
    private static final ServiceSign groupCheckSub = new ServiceSign("SvrPCarRegistration.groupCheckSub");
    private static final ServiceSign subCheckGroup = new ServiceSign("SvrPCarRegistration.subCheckGroup");
    /**
     * Maps each field code to its caption in insertion order, which is also the order of the names
     * in the 不一致项 column.
     */
    private static final Map<String, String> captions = new LinkedHashMap<>();

    static {
        // Holds pairs of field code and caption.
        String[] items = { "nature_of_use_", "使用性质", "plate_name_", "所有人", "car_id_code_", "识别代码", "registration_date_",
                "注册日期", "date_of_issue_", "发证日期", "engine_no_", "发动机号", "mandatory_scrap_date_", "报废期止",
                "issuing_authority_", "发证机关", "chip_no_", "证芯编号", "approved_load_", "核定载重", "car_brand_", "车辆品牌",
                "preparation_quality_", "装备质量", "total_mass_", "总质量", "car_length_", "车长", "car_height_", "车高",
                "car_width_", "车宽", "certificate_organ_", "核发机关", "license_no_", "运输证号", "certificate_date_",
                "运输证发证日期", "owner_", "所属人", "cartoon_no_", "闽卡通号", "vehicle_fabric_", "车辆结构", "status_", "状态",
                "acquisition_status_", "购置状态", "cost_type_", "成本类型", "affiliated_type_", "经营类型", "car_type_", "车辆类型" };
        // Steps by two: even entries are codes, and odd entries are captions passed through
        // Lang.as.
        for (int i = 0; i < items.length; i += 2)
            captions.put(items[i], Lang.as(items[i + 1]));
        // Each picture kind of a vehicle is keyed by getobjTypeName and shown by its enum name.
        for (PAccessorysEntity.ObjType item : PCarRegistrationEntity.objTypeList)
            captions.put(item.getobjTypeName(), item.name());
    }

    /** The tabs: the vehicles that differ, those of the group that a corp lacks, those of a corp the group lacks. */
    @Override
    public IPage groupCarCheck(CustomForm form) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
        page.getHeader().setPageTitle(Lang.as("集团车辆数据检查"));
        UISheetHelp section = new UISheetHelp(page.getToolBar(form));
        section.addLine(Lang.as("1. 查询集团与子公司数据不一致的车辆"));
        section.addLine(Lang.as("2. 查询集团存在但是子公司不存在的车辆，可勾选后同步到子公司"));
        section.addLine(Lang.as("3. 查询子公司存在但是集团不存在的车辆"));
        // This buffer key is shared with syncToOrderCorp, which leaves its result message here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), "FrmPCarRegistration.groupCarCheck")) {
            Map<String, String> tabs = new LinkedHashMap<>();
            tabs.put("0", Lang.as("数据不一致"));
            tabs.put("1", Lang.as("集团存在但是子公司不存在"));
            tabs.put("2", Lang.as("子公司存在但是集团不存在"));
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(new DataRow());
            search.action("FrmPCarRegistration.groupCarCheck");
            search.addBlock(new SsrFormStyleExtends().getTabs("tabs")).toMap(tabs);
            search.addBlock(search.defaultStyle().getString(Lang.as("车牌号"), "car_num_"));
            // Reads the submitted tab and plate into the search row and the buffer.
            search.readAll(form.getRequest(), "submit");
            String tab = page.getValue(buff, "tabs");
            // When no tab has been saved yet, tab 0 (the differences) is used.
            search.dataRow().setValue("tabs", Utils.isEmpty(tab) ? "0" : tab);
            // Tab 1 lists group vehicles that a sub corp lacks, tab 2 the reverse, and anything
            // else the differences.
            ServiceSign svr = switch (search.dataRow().getString("tabs")) {
                case "1" -> groupCheckSub.callLocal(form, search.dataRow());
                case "2" -> subCheckGroup.callLocal(form, search.dataRow());
                default -> searchDifferences.callLocal(form, search.dataRow());
            };
            // When the service fails, its message is shown instead of a grid.
            if (svr.isFail())
                return page.setMessage(svr.message());
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            DataGrid grid = page.createGrid(form2, svr.dataOut());
            // The box value is corp`plate; syncToOrderCorp reads only the plate after the
            // backtick.
            new CustomField(grid, Lang.as("选择"), 2).setShortName("").createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", record.getString("corp_no_"), record.getString("car_num_")));
            new ItField(grid);
            new StringField(grid, Lang.as("帐套名称"), "corp_name_", 5);
            new StringField(grid, Lang.as("车牌号"), "car_num_", 5);
            new StringField(grid, Lang.as("所有人"), "plate_name_", 5);
            new StringField(grid, Lang.as("车辆结构"), "vehicle_fabric_", 4);
            new StringField(grid, Lang.as("经营类型"), "affiliated_type_", 4);
            new StringField(grid, Lang.as("状态"), "status_", 4);
            // Lists the caption of each field whose diff_ value is set, joined by 、. For example,
            // a record with diff_engine_no_ and diff_car_length_ shows 发动机号、车长.
            new StringField(grid, Lang.as("不一致项"), "diff_", 10).createText((record, html) -> {
                StringBuilder text = new StringBuilder();
                captions.forEach((field, caption) -> {
                    if (record.hasValue("diff_" + field))
                        text.append(text.length() > 0 ? "、" : "").append(caption);
                });
                html.print("<span class='redColor'>%s</span>", text);
            });
            UIFooter footer = page.getFooter();
            // Check-all acts on the boxes named items.
            footer.setCheckAllTargetId("items");
            // Posts form2 with the checked items to syncToOrderCorp.
            footer.addButton(Lang.as("同步到其他帐套"), "javascript:submitForm('form2','0','FrmPCarRegistration.syncToOrderCorp')");
            // The export reuses this result through the service id and the export key.
            new UISheetExportUrl(page.getToolBar()).addUrl().setName(Lang.as("差异数据导出")).setSite("FrmPCarRegistration.exportDiff")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // A message left by syncToOrderCorp is shown once and then cleared.
            String msg = page.getValue(buff, "msg");
            if (!msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /** Adds the group's vehicles chosen (items: corp`plate) to each other corp of the group that lacks them. */
    @Override
    public IPage syncToOrderCorp(CustomForm form) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), "FrmPCarRegistration.groupCarCheck")) {
            String[] items = form.getRequest().getParameterValues("items");
            // Only a group corp may copy; otherwise the message says so and nothing is copied.
            if (!new CompanyGroupInfo(form).isGroupCorp())
                buff.setValue("msg", String.format(Lang.as("当前帐套 %s 不是集团帐套"), form.getCorpNo()));
            else if (items == null || items.length == 0)
                buff.setValue("msg", Lang.as("请选择需要同步的车辆！"));
            else {
                int done = 0;
                for (String item : items) {
                    // Takes the text after the first backtick. An item without a backtick gives
                    // indexOf −1, so the whole item is taken as the plate.
                    String carNum = item.substring(item.indexOf('`') + 1);
                    MysqlQuery car = new MysqlQuery(form);
                    car.add("select * from %s", "p_car_registration");
                    // The vehicle is read from the group's own corp, whatever corp the item named;
                    // a plate not found there is skipped.
                    car.addWhere().eq("corp_no_", form.getCorpNo()).eq("car_num_", carNum).build();
                    if (car.openReadonly().eof())
                        continue;
                    // Iterates over the sub corps of the current corp.
                    for (String corpNo : ObvoroCommon.getSubCorpMap(form).keySet()) {
                        RemoteToken token = new RemoteToken(form, corpNo);
                        // A failed check, or a plate that already exists in that corp, skips the
                        // corp, so nothing is copied twice.
                        ServiceSign exists = FplServices.SvrPCarRegistrationBase.search.callRemote(token, DataRow.of("car_num_", carNum));
                        if (exists.isFail() || !exists.dataOut().eof())
                            continue;
                        DataSet dataIn = new DataSet();
                        // The copy drops car_no_, corp_no_ and UID_ so that the target corp
                        // assigns its own, and it records the group corp as old_corp_no_.
                        dataIn.head().copyValues(car.current()).setValue("old_corp_no_", form.getCorpNo()).delete("car_no_")
                                .delete("corp_no_").delete("UID_");
                        // Its result is not read; the search that follows decides whether the copy
                        // exists.
                        syncAppend.callRemote(token, dataIn);
                        DataSet copy = FplServices.SvrPCarRegistrationBase.search.callRemote(token, DataRow.of("car_num_", carNum)).dataOut();
                        if (copy.eof())
                            continue;
                        // Copies the pictures from the group's car_no_ to the copy's car_no_ found
                        // just above.
                        SyncUtils.syncEnclosure(form, form.getCorpNo(), car.getString("car_no_"), corpNo, copy.getString("car_no_"));
                        // Counts once per vehicle and corp: two vehicles copied into three corps
                        // count 6.
                        done++;
                    }
                }
                buff.setValue("msg", String.format(Lang.as("同步成功 %s 辆"), done));
            }
        }
        // Returns to the check page, where the buffered message is shown.
        return new RedirectPage(form, "FrmPCarRegistration.groupCarCheck");
    }

    /** Allows the vehicles chosen in the list (items: their plates) to be uploaded to the traffic bureau's system. */
    @Override
    public IPage batchAllowToTrafficBureau(CustomForm form) {
        // This buffer key belongs to the vehicle list, so the message shows there after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), "FrmPCarRegistration")) {
            String[] items = form.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择车辆！"));
            } else {
                DataSet dataIn = new DataSet();
                // The service gets the flag once in the head and one row for each chosen plate.
                dataIn.head().setValue("to_traffic_bureau_", true);
                for (String carNum : items)
                    dataIn.append().setValue("car_num_", carNum);
                ServiceSign svr = toTrafficBureau.callLocal(form, dataIn);
                // On success the count shown is items.length, the number of plates sent.
                buff.setValue("msg", svr.isFail() ? svr.message() : String.format(Lang.as("已允许 %s 辆车辆上传至交管系统"), items.length));
            }
        }
        return new RedirectPage(form, "FrmPCarRegistration");
    }

    /** A box to choose each vehicle of the list (for the traffic bureau). */
    @Override
    public void execute_addGrid(DataGrid grid, UIForm form, DataRow headIn) {
        // The value is the plate alone, which is what batchAllowToTrafficBureau reads.
        new CustomField(grid, Lang.as("选择"), 2).setShortName("").createText((record, html) -> html.print(
                "<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("car_num_")));
    }

    @Override
    public void execute_addFooter(UIFooter footer, UIForm form, DataRow headIn) {
        // Submits the list form with the checked plates to batchAllowToTrafficBureau.
        footer.addButton(Lang.as("允许上传至交管系统"), "javascript:submitForm('form','allow','FrmPCarRegistration.batchAllowToTrafficBureau')");
    }

    /**
     * This hook and every hook below add nothing.
     */
    @Override
    public void execute_addSearch(UICustomPage page, VuiForm search) {
    }

    @Override
    public void execute_addSection(DataRow headIn, UISheetHelp section) {
    }

    @Override
    public void append_fleetNum(UIFormVertical form, DataRow dataRow) {
    }

    @Override
    public void append_capitalInfo(UIFormVertical form, DataRow dataRow) {
    }

    @Override
    public void append_cartoonNo(UIFormVertical form, DataRow dataRow) {
    }

    @Override
    public void modify_Fotter(UIFooter footer, DataRow dataRow) {
    }

    @Override
    public void modify_FooterBegin(UIFooter footer, String carNum, boolean bol) {
    }

    @Override
    public void modify_FooterEnd(UIFooter footer) {
    }

    @Override
    public void otherLicense_license(UIEnclosureDom dom, UIDiv checkbox) {
    }

    @Override
    public void modify_wayLicense(UIFilesUpload sender) {
    }

    @Override
    public void modify_otherLicense(UIFilesUpload sender) {
    }

    @Override
    public void modify_license(CustomForm form, UIForm uiForm, UrlRecord url, String code, boolean readonly) {
    }
}
