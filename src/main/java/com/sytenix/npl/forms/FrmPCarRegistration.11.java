package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.npl.entity.ImportLogEntity;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.forms.ui.UIFilesUpload;
import com.sytenix.npl.services.SvrPCarRegistration;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.excel.ImportExcelPage;
import site.obvoro.common.admin.other.excel.ImportResult;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.utils.BuildTBNo;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFooter;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.sign.FplServices;
import site.obvoro.csp.api.ApiCategoryCommon;
import site.obvoro.csp.api.CspServer;

/**
 * Prototype scope gives each retrieval from the container its own instance, so the two caches
 * belong to that instance alone.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    //车辆类型缓存Map(key=车辆类型名称,value=车辆类型代码)
    public Map<String, String> carTypeMap = new HashMap<>();
    //车辆能源类型缓存Map(key=车辆能源类型名称,value=车辆能源代码)
    public Map<String, String> energyMap = new HashMap<>();

    /******************************************************Excel导入******************************************************************/

    //车辆资料Excel导入
    public IPage importExcel2() throws Exception {
        // Column keys must match the fields that importExecute reads, for example car_type_ and
        // car_energy_type_. Headings ending in "*" mark the columns shown as required.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("fleet_name_", Lang.as("车队名称*"));
        page.addColumn("car_num_", Lang.as("车牌号*"));
        page.addColumn("color_code_", Lang.as("车牌颜色"));
        page.addColumn("license_no_", Lang.as("道路运输证字号"));
        page.addColumn("car_type_", Lang.as("车辆类型"));
        page.addColumn("vehicle_fabric_", Lang.as("车辆结构"));
        page.addColumn("owner_", Lang.as("所有人"));
        page.addColumn("nature_of_use_", Lang.as("使用性质"));
        page.addColumn("issuing_authority_", Lang.as("发证机关"));
        page.addColumn("registration_date_", Lang.as("注册日期"));
        page.addColumn("date_of_issue_", Lang.as("发证日期"));
        page.addColumn("car_energy_type_", Lang.as("车辆能源类型"));
        page.addColumn("approved_load_", Lang.as("核定载重"));
        page.addColumn("total_mass_", Lang.as("总质量"));
        page.addColumn("car_length_", Lang.as("车长"));
        page.addColumn("car_height_", Lang.as("车高"));
        page.addColumn("car_width_", Lang.as("车宽"));
        page.addColumn("car_color_", Lang.as("车辆颜色"));
        page.addColumn("affiliated_type_", Lang.as("经营类型"));
        page.addColumn("gps_platform_", Lang.as("所属GPS平台"));
        page.addColumn("name_", Lang.as("绑定司机姓名"));
        page.addColumn("phone_num_", Lang.as("联系电话"));
        page.addColumn("acquisition_status_", Lang.as("购置信息"));
        page.addColumn("car_brand_", Lang.as("车辆品牌"));
        page.addColumn("engine_no_", Lang.as("发动机编号"));
        page.addColumn("mandatory_scrap_date_", Lang.as("强制报费时间"));
        page.addColumn("preparation_quality_", Lang.as("装备质量"));
        page.addColumn("model_number_", Lang.as("品牌型号"));
        page.addColumn("certificate_organ_", Lang.as("核发机关"));
        page.addColumn("cartoon_no_", Lang.as("闽卡通号"));
        return page.show();
    }

    /**
     * Loads the car type and energy type name-to-code caches once, before the rows are imported. A
     * failed lookup does not throw; its message is stored under the "msg" key so that
     * importExecute can report it for each row.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {
        //可用的车辆类型名称-代码集合
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(iHandle);
        if (getCarTypeName.isFail()) {
            carTypeMap.put("msg", getCarTypeName.dataOut().message());
        }
        getCarTypeName.dataOut().forEach(dataRow1 -> carTypeMap.put(dataRow1.getString("name_"), dataRow1.getString("code_")));
        //可用的车辆能源类型名称-代码集合
        DataSet getEnergyName = ((ApiCategoryCommon) CspServer.target(ApiCategoryCommon.class)).search(iHandle, DataRow.of(
                "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                "corp_no_", "000000"
        ).toDataSet());
        if (getEnergyName.isFail()) {
            energyMap.put("msg", getEnergyName.message());
        }
        getEnergyName.forEach(dataRow2 -> energyMap.put(dataRow2.getString("name_"), dataRow2.getString("code_")));
    }

    @Override
    public ImportResult importExecute(IHandle iHandle, DataRow importTB) {
        // A "msg" key in either cache holds the failure message left by importBefore. While it is
        // present, every row is rejected with that message before any lookup is made.
        if (carTypeMap.containsKey("msg")) {
            return new ImportResult(false, 0, carTypeMap.get("msg")).fail();
        }
        if (energyMap.containsKey("msg")) {
            return new ImportResult(false, 0, energyMap.get("msg")).fail();
        }
        String carType;
        // The name is trimmed before the lookup, so " Truck " and "Truck" resolve to the same
        // cached code.
        String typeName = importTB.getString("car_type_").trim();
        //取车辆类型代码
        if (!Utils.isEmpty(typeName)) {
            if (!carTypeMap.containsKey(typeName)) {
                //车辆类型代码不存在则新增
                ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(iHandle, DataRow.of(
                        "name_", typeName
                ));
                if (carTypeSvr.isFail()) {
                    //新增车辆类型报错
                    return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
                }
                // The new code is cached, so later rows with the same type name reuse it instead
                // of appending the type again.
                carTypeMap.put(typeName, carTypeSvr.dataOut().current().getString("code_"));
                carType = carTypeMap.get(typeName);
            } else {
                carType = carTypeMap.get(typeName);
            }
        } else {
            //设置默认车辆类型
            ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(iHandle, DataRow.of(
                    "name_", Lang.as("默认车辆类型")
            ));
            if (carTypeSvr.isFail()) {
                //新增车辆类型报错
                return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
            }
            // An empty type name appends a type under the default label. Its code is read from the
            // current record of the reply and is not put in the cache.
            carType = carTypeSvr.dataOut().getString("code_");
        }
        //取车辆能源代码
        String energyType;
        String name = importTB.getString("car_energy_type_");
        if (!Utils.isEmpty(name)) {
            if (!energyMap.containsKey(name)) {
                //车辆能源类型代码不存在则新增
                ServiceSign energySvr;
                // In business-center mode on a service center the category is added through
                // syncAppend. Every other setup uses the plain append.
                if (EnableBusiCenterMode.isOn(iHandle) && ObvoroCommon.isServiceCenter(iHandle)) {
                    energySvr = FplServices.SvrCategory.syncAppend.callLocal(iHandle, DataRow.of(
                            "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                            "name_", name
                    ));
                } else {
                    energySvr = FplServices.SvrCategory.append.callLocal(iHandle, DataRow.of(
                            "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                            "name_", name
                    ));
                }
                if (energySvr.isFail()) {
                    //新增车辆能源类型报错
                    return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
                }
                // As with car types, the new code is cached, so later rows with this energy name
                // reuse it instead of adding the category again.
                energyMap.put(name, energySvr.dataOut().current().getString("code_"));
                energyType = energyMap.get(name);
            } else {
                energyType = energyMap.get(name);
            }
        } else {
            //取默认车辆能源类型代码
            DataSet energySvr = ((ApiCategoryCommon) CspServer.target(ApiCategoryCommon.class)).search(iHandle, DataRow.of(
                    "parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                    "corp_no_", "000000"
            ).toDataSet());
            if (energySvr.isFail()) {
                //取默认车辆能源类型代码报错
                return new ImportResult(false, 0, energySvr.message()).fail();
            }
            // With no energy name given, the code is taken from the current record of the energy
            // category search result.
            energyType = energySvr.getString("code_");
        }
        // The resolved codes travel with the row under new keys, alongside the raw names read from
        // the sheet.
        importTB.setValue("carType", carType);
        importTB.setValue("energyType", energyType);


        ServiceSign svr = FplServices.SvrPCarRegistration.importExcelCarForRow.callLocal(iHandle, importTB);
        String msg = "";
        boolean ok = true;
        if (svr.isFail()) {
            msg = Lang.as("导入失败：") + svr.dataOut().message();
            ok = false;
        } else {
            if (!svr.dataOut().eof()) {
                //有提示信息
                msg = Lang.as("导入成功：");
                // Each returned message is appended in order, with no separator between them.
                while (svr.dataOut().fetch()) {
                    msg += svr.dataOut().getString("msg");
                }
            } else {
                msg = Lang.as("导入成功");
            }
        }
        // The reply's UID_ is reported only when the row succeeded. Failed rows report 0.
        return new ImportResult(ok, ok ? svr.dataOut().getInt("UID_") : 0, msg, ok ? ImportResult.ImportRowStatusEnum.成功 : ImportResult.ImportRowStatusEnum.失败);
    }

    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
        //Excel导入记录单据
        String logTBNo = BuildTBNo.CreateOfTB(iHandle, TBType.IM);
        // If the newly built log number already exists, WorkingException aborts the step instead
        // of overwriting the existing log.
        EntityOne.open(iHandle, ImportLogEntity.class, logTBNo).isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】此单号已存在！！"), logTBNo)
        )).orElseInsert(entity -> {
            entity.setFileName_(importFileEntity.getFile_name_());
            entity.setTbNo_(logTBNo);
            // Both amount fields are set to zero for a car import log.
            entity.setAmount_(0.0D);
            entity.setInvoiceAmount_(0.0D);
            entity.setImportTotal_(importFileEntity.getImport_total_row_());
            entity.setImportType_(ImportLogEntity.ImportType.车辆);
        });
    }

    /***************************************************Excel导入end******************************************************************/
    @Override
    public String _call(String funcName) throws Exception {
        return super.callDefault(funcName);
    }

    /**
     * Extension points that a plugin implements to add search fields, grid columns, sections,
     * footer items and extra pages to this form.
     */
    public interface Plugin_FrmPCarRegistration_execute extends Plugin {
        void execute_addSearch(UICustomPage uiCustomPage, VuiForm vuiForm);

        void execute_addGrid(DataGrid dataGrid, UIForm uiForm, DataRow dataRow);

        void execute_addSection(DataRow headIn, UISheetHelp uiSheetHelp);

        void execute_addFooter(UIFooter uiFooter, UIForm uiForm, DataRow dataRow);

        void append_fleetNum(UIFormVertical uiFormVertical, DataRow dataRow);

        void append_capitalInfo(UIFormVertical uiFormVertical, DataRow dataRow);

        void append_cartoonNo(UIFormVertical uiFormVertical, DataRow dataRow);

        void modify_Fotter(UIFooter uiFooter, DataRow dataRow);

        void modify_FooterBegin(UIFooter sender, String carNum, boolean bol);

        void modify_FooterEnd(UIFooter sender);

        void otherLicense_license(UIEnclosureDom uiEnclosureDom, UIDiv uiCheckbox);

        void modify_wayLicense(UIFilesUpload Sender);

        // 其他许可证上传
        void modify_otherLicense(UIFilesUpload Sender);

        void modify_license(CustomForm partForm, UIForm form, UrlRecord urlRecord, String code, boolean readonly);

        IPage groupCarCheck(CustomForm form);

        IPage syncToOrderCorp(CustomForm partForm);

        IPage batchAllowToTrafficBureau(CustomForm partForm);
    }
}
