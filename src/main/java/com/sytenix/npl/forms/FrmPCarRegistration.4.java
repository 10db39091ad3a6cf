package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import com.sytenix.npl.services.SvrPCarRegistration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.sign.FplServices;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private ImageConfig imageConfig;

    /**
     * 车辆道路运输证信息
     *
     * @return 车辆道路运输证
     */
    public IPage wayLicense() {
        Vine012Upload page = new Vine012Upload(this);
        // 引用图片识别前台js
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆道路运输证相关资料信息"));
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        String backUrl = getRequest().getParameter("backUrl");
        String backUrlName = getRequest().getParameter("backUrlName");

        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName))
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        else header.addLeftMenu(backUrl, backUrlName);
        header.setPageTitle(Lang.as("车辆道路运输证资料"));

        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        //  查询车辆信息
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of(
                "car_num_", carNum
        ));

        if (carSvr.isFail()) return page.setMessage(carSvr.message());

        if (carSvr.dataOut().eof()) return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));

        DataRow carRow = carSvr.dataOut().current();

        // 检查集团公司
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();

        // 填写构建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        {
            // 汽车道路运输证【正面】
            UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.道路运输证, imageConfig.FrmAuthList_RoadTransport_obverse());
            //查询显示上传资料信息
            DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                    "obj_code_", carNo,
                    "type_", PAccessorysEntity.Type.车辆,
                    "obj_type_", PAccessorysEntity.ObjType.道路运输证
            )).dataOut();
            while (accessorySet.fetch()) {
                if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
                idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
            }
            idCard.setEnableSetMainImage(true);
            idCard.setReadonly(isChild);

            Map<String, String> map = new HashMap<>();
            map.put("1", Lang.as("一年"));
            map.put("2", Lang.as("两年"));
            map.put("3", Lang.as("三年"));
            map.put("4", Lang.as("四年"));
            map.put("5", Lang.as("五年"));
            map.put("6", Lang.as("六年"));

            idCard.setDataRow(carRow);
            // 查询成功填充表单
            new StringField(idCard, Lang.as("车牌号"), "car_num_").setReadonly(true);
            new DoubleField(idCard, "车长(米)", "car_length_");
            new DoubleField(idCard, "车高(米)", "car_height_");
            new DoubleField(idCard, "车宽(米)", "car_width_");
            new StringField(idCard, Lang.as("核发机关"), "certificate_organ_");
            new StringField(idCard, Lang.as("道路运输证号"), "license_no_");
            new DateField(idCard, Lang.as("发证日期"), "certificate_date_");
            new OptionField(idCard, Lang.as("证件有效年限"), "trans_lic_years_").copyValues(map);
            plugins.ifPresent(item -> item.modify_wayLicense(idCard));

            UrlRecord url = new UrlRecord();
            url.setSite("FrmVehicleEnclosure.ocrScan_new");
            url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
            url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
            url.putParam("upType", "add");
            url.putParam("objCode", carNo);
            String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
            url.putParam("corpNoWant", corpNoWant);
            idCard.setUploadUrl(url.getUrl());
            idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        }

        // 上传附带保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo), jsString(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 车辆其他信息
     */
    public IPage otherLicense() {
        Vine012Upload page = new Vine012Upload(this);
        // 引用CSS/JS文件
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆其他资料信息"));
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        header.setPageTitle(Lang.as("车辆其他信息"));

        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

        // 填写构建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of(
                "car_num_", carNum
        ));

        if (carSvr.isFail()) return page.setMessage(carSvr.message());

        if (carSvr.dataOut().eof()) return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));
        DataRow carRow = carSvr.dataOut().current();

        // 检查集团公司
        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();

        // 人货车合影
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.人车合影, imageConfig.FrmAuthList_RoadTransport_reverse());
        //查询显示上传资料信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this, DataRow.of(
                "obj_code_", carNo,
                "type_", PAccessorysEntity.Type.车辆,
                "obj_type_", PAccessorysEntity.ObjType.人车合影
        )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);

        form.addHidden("car_num_", carNum);

        // 车辆其他信息字段
        new CodeNameField(idCard, Lang.as("车队"), "fleet_num_").setDialog("showFleetDialog");
        new OptionField(idCard, Lang.as("车辆状态"), "status_").copyValues(PCarRegistrationEntity.CarStatus.values());
        new OptionField(idCard, Lang.as("经营类型"), "affiliated_type_").copyValues(PCarRegistrationEntity.AffiliatedType.values());
        new OptionField(idCard, Lang.as("装载状态"), "load_status_").copyValues(PCarRegistrationEntity.LoadStatus.values());
        new OptionField(idCard, Lang.as("购置信息"), "acquisition_status_").copyValues(PCarRegistrationEntity.AcquisitionStatus.values());
        new OptionField(idCard, Lang.as("成本类型"), "cost_type_").copyValues(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true);

        plugins.ifPresent(item -> item.modify_otherLicense(idCard));
        new StringField(idCard, Lang.as("备注"), "remark_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.人车合影.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");

        idCard.setReadonly(isChild);

        plugins.ifPresent(item -> item.modify_license(this, form, url, carNo, isChild));

        // 上传附带保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo), "FrmPCarRegistration.modify")).setCssClass("filesButton disabled");
        return page;
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 子公司车辆购置信息
     */
    public IPage acquisitionInformation() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptCode(html -> html.print("""
                let dom = isPhone() ? 'li' : 'tr';
                $("select[name='affiliated_type_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                $("select[name='acquisition_status_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                """));

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("修改子公司车辆购置信息"));
        UIHeader header = page.getHeader();

        String carNum = getRequest().getParameter("carNum"); // 车牌号
        String carNo = getRequest().getParameter("carNo"); // 车辆编号
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        header.setPageTitle(Lang.as("车辆购置信息"));

        String shortName = ourInfoList.getShortName(getCorpNo());
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum)).dataOut();

        if (carSet.eof()) return page.setMessage(Lang.as("为查询到当前车辆信息"));

        DataRow carRow = carSet.current();
        carRow.setValue("group_name_", shortName);

        UIFormVertical createForm = page.createForm();
        createForm.setRecord(carRow);
        new StringField(createForm, Lang.as("集团公司"), "group_name_").setReadonly(true);
        new StringField(createForm, Lang.as("车牌号"), "car_num_").setReadonly(true);
        if (!UIEnclosureDom.isNetVersion)
            new OptionField(createForm, Lang.as("经营类型"), "affiliated_type_").copyValues(PCarRegistrationEntity.AffiliatedType.values()).setReadonly(true);
        new OptionField(createForm, Lang.as("购置状态"), "acquisition_status_").copyValues(PCarRegistrationEntity.AcquisitionStatus.values()).setReadonly(true);

        UIForm form = new UIForm(page.getContent());
        form.setId("form1").setRole("modify");

        try {
            ServiceSign svr = FplServices.SvrPCarRegistration.searchCarAffiliatedType.callLocal(this, DataRow.of("car_num_", carNum));
            if (svr.isFail()) return page.setMessage(svr.message());

            DataGrid grid = page.createGrid(form, svr.dataOut());

            AbstractField corpNoField = new StringField(grid, Lang.as("所属公司"), "corp_no_");
            StringField corpNameField = new StringField(grid, Lang.as("子公司"), "corp_name_", 3);
            new StringField(grid, Lang.as("车牌号"), "car_num_", 3);
            AbstractField affiliatedTypeField = new OptionField(grid, Lang.as("经营类型"), "affiliated_type_", 3).createText((ds, html) -> {
                html.println("<select id='affiliated_type_' name='affiliated_type_'>");
                for (PCarRegistrationEntity.AffiliatedType affiliatedType : PCarRegistrationEntity.AffiliatedType.values()) {
                    html.println("<option value='%s'", affiliatedType.ordinal());
                    if (String.valueOf(affiliatedType.ordinal()).equals(ds.getString("affiliated_type_")))
                        html.println(" selected");
                    html.println(">%s</option>", affiliatedType.name());
                }
                html.println("</select>");
            });


            AbstractField acquisitionStatusField = new OptionField(grid, Lang.as("购置状态"), "acquisition_status_", 3).createText((ds, html) -> {
                html.println("<select id='affiliated_type_' name='acquisition_status_'>");
                for (PCarRegistrationEntity.AcquisitionStatus acquisitionStatus : PCarRegistrationEntity.AcquisitionStatus.values()) {
                    html.println("<option value='%s'", acquisitionStatus.ordinal());
                    if (String.valueOf(acquisitionStatus.ordinal()).equals(ds.getString("acquisition_status_")))
                        html.println(" selected");
                    html.println(">%s</option>", acquisitionStatus.name());
                }
                html.println("</select>");
            });

            UIFooter footer = page.getFooter();
            if (getClient().isPhone()) {
                corpNoField.createText((dataRow, html) -> html.println("<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", dataRow.getString("corp_no_"))).setName("");
                grid.addLine().addItem(corpNoField).setTable(true);
                grid.addLine().addItem(corpNameField).setTable(true);
                grid.addLine().addItem(affiliatedTypeField).setTable(true);
                grid.addLine().addItem(acquisitionStatusField).setTable(true);
                footer.addButton(Lang.as("保存"), "javascript:saveTran_phone('FrmPCarRegistration.saveData', this);");
            } else footer.addButton(Lang.as("保存"), "javascript:saveTran('FrmPCarRegistration.saveData', this);");

            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
    }

    /**
     * 保存子公司车辆经营类型与购置状态
     */
    public Object saveData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.acquisitionInformation")) {
            String val = getRequest().getParameter("data");

            DataSet dataSet = new DataSet();
            dataSet.setJson(val);

            ServiceSign svr = FplServices.SvrPCarRegistration.modifyAffiliatedType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? Lang.as("保存成功") : svr.message());
        }
    }
}
