package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import com.sytenix.npl.services.SvrPCarRegistration;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.other.excel.ExportExcelQueue;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.Vine012Upload;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiCategoryCommon;
import site.obvoro.csp.api.CspServer;

@Description("车辆管理基本信息")
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Permission("logistics.data.car")
@Component
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    @Autowired
    private ImageConfig imageConfig;

    public IPage batchAllowToTrafficBureau() {
        Optional<Plugin_FrmPCarRegistration_execute> result = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);
        if (result.isPresent()) {
            return result.get().batchAllowToTrafficBureau(this);
        } else {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
                buff.setValue("msg", Lang.as("功能还在开发中！"));
            }
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    @Permission("logistics.data.car")
    @Operators("export")
    public IPage export() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, getSession().getUserName() + Lang.as(" 执行了车辆导出"));
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.export");
    }

    @Permission("logistics.data.car")
    @Operators("export")
    public IPage exportDiff() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, getSession().getUserName() + Lang.as(" 执行了车辆差异数据导出"));
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.exportDiff");
    }

    public IPage append2() throws DataQueryException, ServiceExecuteException {
        Vine012Upload page = new Vine012Upload(this);
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传车辆资料信息"));

        //创建表单
        UIForm form = new UIForm(page.getContent());

        //设置一些默认值
        DataRow dataRow = new DataRow();
        dataRow.setValue("color_code_", BaseCarInfoEntity.ColorCode.黄色.getCode());
        dataRow.setValue("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.普通车辆);
        dataRow.setValue("preparation_quality_", "0");
        dataRow.setValue("approved_load_", "0");
        dataRow.setValue("total_mass_", "0");

        //查询 默认车辆能源类型
        DataSet categoryDs = CspServer.target(ApiCategoryCommon.class).search(this, DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", Lang.as("柴油"), "corp_no_", "000000").toDataSet());
        if (categoryDs.isFail())
            throw new RuntimeException(categoryDs.message());

        if (!categoryDs.eof()) {
            dataRow.setValue("car_energy_type_", categoryDs.getString("code_"));
            dataRow.setValue("car_energy_type__name", categoryDs.getString("name_"));
        }

        //行驶证正面
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, imageConfig.FrmAuthList_Vehicle_obverse());
        idCard.setDataRow(dataRow);
        form.addHidden("isAppend", "1");
        new StringField(idCard, Lang.as("车牌号"), "car_num_").setShowStar(true);
        new OptionField(idCard, Lang.as("车牌颜色"), "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, Lang.as("使用性质"), "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, Lang.as("车辆结构"), "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, Lang.as("车辆类型"), "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, Lang.as("所有人"), "plate_name_");
        new StringField(idCard, Lang.as("车辆识别代码"), "car_id_code_");

        new DateField(idCard, Lang.as("注册日期"), "registration_date_");
        new DateField(idCard, Lang.as("发证日期"), "date_of_issue_");
        new StringField(idCard, Lang.as("发动机号码"), "engine_no_");
        new StringField(idCard, Lang.as("发证机关"), "issuing_authority_");
        new StringField(idCard, Lang.as("车辆品牌"), "car_brand_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        String carNo = SvrPCarRegistration.getCarNo(this);
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());

        //行驶证背面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, imageConfig.FrmAuthList_Vehicle_reverse());
        new DateField(idCardReverse, Lang.as("强制报废期止"), "mandatory_scrap_date_");
        new StringField(idCardReverse, Lang.as("证芯编号"), "chip_no_");
        new StringField(idCardReverse, Lang.as("装备质量"), "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, Lang.as("车辆能源类型"), "car_energy_type_").setDialog("showCenterCategoryDialog", new String[]{String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000"});
        new StringField(idCardReverse, Lang.as("车辆颜色"), "car_color_");

        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setDataRow(dataRow);

        // 批量保存
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\")", carNo)).setCssClass("filesButton disabled");
        return page;
    }

    public IPage driveLicense() throws DataQueryException {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("上传修改车辆行驶证相关资料信息"));

        //创建表头
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        //创建表单
        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = getRequest().getParameter("backUrl");
        String backUrlName = getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), Lang.as("车辆内容"));
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle(Lang.as("车辆行驶证资料"));

        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
        if (carSvr.isFail()) {
            return page.setMessage(carSvr.message());
        }
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format(Lang.as("未查询到车牌号为 %s 的车辆信息"), carNum));
        }
        DataRow carRow = carSvr.dataOut().current();

        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
        boolean isChild = companyGroupInfo.isChildCorp();
        //上传行驶证正面
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, imageConfig.FrmAuthList_Vehicle_obverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证))
                .dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, Lang.as("车牌号"), "car_num_").setReadonly(true);
        new OptionField(idCard, Lang.as("车牌颜色"), "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, Lang.as("使用性质"), "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, Lang.as("车辆结构"), "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, Lang.as("车辆类型"), "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, Lang.as("所有人"), "plate_name_");
        new StringField(idCard, Lang.as("车辆识别代码"), "car_id_code_");

        new DateField(idCard, Lang.as("注册日期"), "registration_date_");
        new DateField(idCard, Lang.as("发证日期"), "date_of_issue_");
        new StringField(idCard, Lang.as("发动机号码"), "engine_no_");
        new StringField(idCard, Lang.as("发证机关"), "issuing_authority_");
        new StringField(idCard, Lang.as("车辆品牌"), "car_brand_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        //上传行驶证背面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, imageConfig.FrmAuthList_Vehicle_reverse());
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证反面))
                .dataOut();
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCardReverse.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCardReverse.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCardReverse.setEnableSetMainImage(true);
        new DateField(idCardReverse, Lang.as("强制报废期止"), "mandatory_scrap_date_");
        new StringField(idCardReverse, Lang.as("证芯编号"), "chip_no_");
        new StringField(idCardReverse, Lang.as("装备质量"), "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, Lang.as("车辆能源类型"), "car_energy_type_").setDialog("showCenterCategoryDialog", new String[]{String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000"});
        new StringField(idCardReverse, Lang.as("车辆颜色"), "car_color_");

        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCardReverse.setDataRow(carRow);
        idCardReverse.setReadonly(isChild);

        // 批量保存
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText(Lang.as("保存")).setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsText(carNo), jsText(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl))).setCssClass("filesButton disabled");
        return page;
    }

    private static String jsText(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || c == '/')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
