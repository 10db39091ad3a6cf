package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.forms.ui.UIEnclosureDom;
import com.sytenix.npl.utils.LicenseExpirationCheckUtils;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.config.StdCommon;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.UIInfoTableCard;
import site.obvoro.common.my.forms.ui.config.ImageConfig;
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
public class FrmPCarRegistration extends CustomForm implements IimportExcel  {

    @Autowired
    private ImageConfig imageConfig;

    public IPage modify() throws FileUploadException, IOException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine("查看/修改车辆登记的详情信息");

        page.addScriptCode(html -> html.println("initTabModel();"));
        // Only images with the "preview" class open in the viewer. The error handler added further
        // down removes that class from images that fail to load. They are then shown as the
        // fallback image and can no longer be opened.
        page.addScriptCode(
          html -> html.println( /** -预览大图- */
        "    $('.tableCard').viewer({\n" +
        "        filter: function(image) {\n" +
        "            return $(image).hasClass(\"preview\");\n" +
        "        }\n" +
        "    });\n"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmPCarRegistration.modify" });
            MemoryBuffer buff_nCustom = new MemoryBuffer(BufferType.getUserForm,
            new String[] { getUserCode(), "FrmPCarRegistration" })) {

            // 添加服务端插件方法
            Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this, Plugin_FrmPCarRegistration_execute.class);

            { // 网页头部显示
                UIHeader header = page.getHeader();
                header.setPageTitle(Lang.as("车辆内容"));

                String backUrl = this.getRequest().getParameter("backUrl");
                String backUrlName = this.getRequest().getParameter("backUrlName");

                // 上级页面返回
                String originUrl = page.getValue(buff, "origin");
                // The back link is chosen in this order: the request's backUrl, but only if it has
                // a name and is relative; then the "origin" kept in the buffer; then the list
                // page.
                if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName) && isRelativeUrl(backUrl)) {
                    header.addLeftMenu(backUrl, backUrlName);
                } else if (!Utils.isEmpty(originUrl)) {
                    header.addLeftMenu(originUrl, Lang.as("上级页面"));
                } else {
                    header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
                }
            }

                // The car can be given by its number (carNum) or its code (carNo). At least one of
                // them has to be present.
                String carNo = page.getValue(buff, "carNo");
                String carNum = page.getValue(buff, "carNum");

                if (Utils.isEmpty(carNo) && Utils.isEmpty(carNum)) {
                    return page.setMessage("车牌号不允许为空");
                }
                ServiceSign carSvr = null;
                // If both are given, carNum wins and carNo is not used for the lookup.
                if (!Utils.isEmpty(carNum)) {
                    carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
                } else {
                    carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_no_", carNo));
                }
                if (carSvr.isFail()) {
                    return page.setMessage(carSvr.message());
                }

                DataSet carDataOut = carSvr.dataOut();
                if (carDataOut.eof()) {
                    return page.setMessage(String.format(Lang.as("车辆 %s 不存在或您没权限查看"), carNum));
                }
                // carNo is taken from the result, so every later link and search uses the stored
                // code, even when the car was found by its number.
                carNo = carDataOut.getString("car_no_");

                final DataRow carRow = carSvr.dataOut().current();
                if (Utils.isEmpty(carNum)) {
                    carNum = carRow.getString("car_num_");
                }
                // The resolved number is written back to the buffer. A later visit then finds the
                // car by number even if this one came in with only carNo.
                buff.setValue("carNum", carNum);
                
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName(Lang.as("司机绑定记录")).setSite("FrmPCarRegistration.carDriverBinding")
                .putParam("carNo", carNo);
                BaseCarInfoEntity.VehicleFabric vehicleFabric = carRow.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class);
                PCarRegistrationEntity.CarStatus carStatus = carRow.getEnum("status_", PCarRegistrationEntity.CarStatus.class);
                // Only trailers and truck heads get a binding-history link, and both go to the
                // same page. Other vehicle structures get no link.
                if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.挂车厢) {
                    section1.addUrl().setName(Lang.as("车头绑定记录")).
                    setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
                }else if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.货车头){
                    section1.addUrl().setName(Lang.as("挂车绑定记录")).
                    setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
                }
                section1.addUrl().setName(Lang.as("工具管理")).setSite("FrmPFollowHandoverRecord.toolManage?carNo=%s", carNo);
                section1.addUrl().setName(Lang.as("车辆码")).setSite("FrmCarQrCode.getQRCode?carNum=%s", carNum);
                section1.addUrl().setName(Lang.as("已授权用户列表")).setSite("FrmCarResourceAuth.selectOwnedCar").putParam("carNo", carNo).putParam("carNum", carNum);
                section1.addUrl().setName(Lang.as("车辆保险详情")).setSite("FrmVehicleInsurance.modify").putParam("car_num_", carNum).putParam("returnUrl", "FrmPCarRegistration.modify");

                UIFormVertical form = page.createForm();
                form.setId("modify");

                // 打开编辑窗口(按钮)
                UIFooter footer = page.getFooter();
                footer.setButtonStyle();
                DataRow row = carSvr.dataOut().current();

                //返回当前网址，给选择地图的页面当返回网址传过去
                String returnUrl = UrlRecord.builder("FrmPCarRegistration.modify")
                    .put("carNo", carNo).build().getUrl();

                // footer
                plugins.ifPresent(item -> {
                    // The third argument is true only for the PLATFORM_240440 company when the car
                    // is still 待审核.
                    item.modify_FooterBegin(footer, form.getId(), StdCommon.PLATFORM_240440.equals(getCorpNo()) && carStatus == PCarRegistrationEntity.CarStatus.待审核);
                    item.modify_Fotter(footer, row);
                });
                // 选择地图
                try (MemoryBuffer paramsBuff = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "FrmMapCar.currentSite" })) {
                    // The map page's buffer is cleared first, so values left from an earlier car
                    // cannot mix with this one.
                    paramsBuff.clear();
                    paramsBuff.setValue("carNum", carNum);
                    paramsBuff.setValue("carColor", row.getString("color_code_"));
                    paramsBuff.setValue("returnUrl", returnUrl);
                    paramsBuff.setValue("returnName", Lang.as("修改车辆登记"));
                  }

                { // 行驶证与道路运输证证件的过期判定
                  LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = LicenseExpirationCheckUtils.checkVehicleLicense(DataRow.of(
                    "mandatory_scrap_date_", carDataOut.getDatetime("mandatory_scrap_date_")
                  ));
                  LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = LicenseExpirationCheckUtils.checkTransportLicense(DataRow.of(
                    "certificate_date_", carDataOut.getDatetime("certificate_date_"),
                    "trans_lic_years_", carDataOut.getInt("trans_lic_years_")
                  ));

                  String vehicleLicense = ""; //行驶证过期情况
                  String transportCertificate = ""; //道路运输证的过期情况
                  String vehicleLicenseColor = "red"; //行驶证过期情况颜色
                  String transportCertificateColor = "red"; //道路运输证的过期情况颜色

                  // The status text stays empty while a licence is 尚未过期, so the card title then
                  // shows only its caption.
                  if(LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkVehicleLicense ){
                    vehicleLicense = checkVehicleLicense.name();
                  }
                  if(LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkTransportLicense ){
                    transportCertificate = checkTransportLicense.name();
                  }
                  // The colour starts as red and becomes orange only for 即将过期. Any other
                  // non-current result is shown in red.
                  if(LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkVehicleLicense){
                    vehicleLicenseColor = "orange";
                  }
                  if(LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkTransportLicense){
                    transportCertificateColor = "orange";
                  }

                DataRow searchRow = new DataRow();
                searchRow.setValue("corp_no_want_", getCorpNo());
                searchRow.setValue("obj_code_", carNo);
                searchRow.setValue("type_", PAccessorysEntity.Type.车辆);
                // Attachments are searched by this company, the car code and the vehicle type. The
                // results are matched to the cards below.
                ServiceSign searchSvr = FplServices.SvrEnclosure.search.callLocal(this, searchRow);
                if (searchSvr.isFail()) {
                  return page.setMessage(searchSvr.dataOut().message());
                }

                DataSet dataOut = searchSvr.dataOut();

                // 图片加载失败时改用默认图片
                page.addScriptCode(
                  html -> html.println(
                    "$('.preview').error(function() {" +
                      "$(this).attr('src', '%s');" +
                      "$(this).removeClass('preview');" +
                    "});" +
                    "$('[role=\"modify\"]').css('margin', 0);", imageConfig.Image_404()));

                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain infoContainCar");

                // 信息
                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");

                UIDiv textInfoList = new UIDiv(infoList);

                // 行驶证
                UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
                card1.setTitle(Lang.as("行驶证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", vehicleLicenseColor, vehicleLicense));
                card1.setImage(imageConfig.FrmAuthList_Vehicle_obverse_noData());
                card1.addLine(Lang.as("车牌号"), carRow.getString("car_num_"));
                card1.addLine(Lang.as("车辆结构"), String.valueOf(carRow.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class)));
                card1.addLine(Lang.as("所有人"), carRow.getString("plate_name_"));
                card1.getUrl().setSite("FrmPCarRegistration.driveLicense")
                .setName(Lang.as("内容"))
                .putParam("carNum", carNum)
                .putParam("carNo", carNo);

                // 道路运输证资料
                UIInfoTableCard card2 = new UIInfoTableCard(textInfoList);
                card2.setTitle(Lang.as("道路运输证资料") + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", transportCertificateColor, transportCertificate));
                card2.setImage(imageConfig.FrmAuthList_RoadTransport_obverse_noData());
                card2.addLine(Lang.as("道路运输证号"), carRow.getString("license_no_"));
                card2.addLine(Lang.as("发证日期"), carRow.getString("certificate_date_"));
                card2.addLine(Lang.as("核发机关"), carRow.getString("certificate_organ_"));
                card2.getUrl().setSite("FrmPCarRegistration.wayLicense")
                .setName(Lang.as("内容"))
                .putParam("carNum", carNum)
                .putParam("carNo", carNo);

                // 其他
                UIInfoTableCard card3 = new UIInfoTableCard(textInfoList);
                card3.setTitle(Lang.as("其他信息"));
                card3.setImage(imageConfig.FrmAuthList_RoadTransport_reverse_noData());
                card3.addLine(Lang.as("车辆状态"), String.valueOf(carRow.getEnum("status_", PCarRegistrationEntity.CarStatus.class)));
                // 经营类型 is left out in the net version, both here and on the group card.
                if (!UIEnclosureDom.isNetVersion) {
                  card3.addLine(Lang.as("经营类型"), String.valueOf(carRow.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class)));
                }
                card3.addLine(Lang.as("备注"), carRow.getString("remark_"));
                card3.getUrl().setSite("FrmPCarRegistration.otherLicense")
                    .setName(Lang.as("内容"))
                    .putParam("carNum", carNum)
                    .putParam("carNo", carNo);

                // obj_type_ is compared with the enum ordinal, so it relies on the order of
                // PAccessorysEntity.ObjType. If several rows have the same type, the first match
                // supplies the image. With no match, the card keeps the placeholder image set
                // above.
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.行驶证.ordinal())) {
                  card1.setImage(dataOut.getString("path_")).setPreview(true);
                }
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.道路运输证.ordinal())) {
                  card2.setImage(dataOut.getString("path_")).setPreview(true);
                }
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.人车合影.ordinal())) {
                  card3.setImage(dataOut.getString("path_")).setPreview(true);
                }

                CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(this);
                // The purchase-information card appears only for group companies.
                if (companyGroupInfo.isGroupCorp()){
                    UIInfoTableCard card4 = new UIInfoTableCard(textInfoList);
                    card4.setTitle(Lang.as("购置信息更改"));
                    card4.addLine(Lang.as("购置状态"), (carRow.getEnum("acquisition_status_",
                    PCarRegistrationEntity.AcquisitionStatus.class)).name());
                    if (!UIEnclosureDom.isNetVersion) {
                      card4.addLine(Lang.as("经营类型"), (carRow.getEnum("affiliated_type_",
                                PCarRegistrationEntity.AffiliatedType.class)).name());
                    }
                    card4.getUrl().setSite("FrmPCarRegistration.acquisitionInformation")
                    .setName(Lang.as("内容"))
                    .putParam("carNo", carNo)
                    .putParam("carNum", carNum);
                }

                }
              page.addScriptFile("js/modifyDocument-7.js");

              { // 动态信息
                ServiceSign carBusiSvr = FplServices.SvrCarBusiness.searchCarActions.callLocal(this, DataRow.of(
                  "car_num_", carNum));
                if (carBusiSvr.isFail()) {
                  return page.setMessage(carBusiSvr.dataOut().message());
                }

                DataSet busiOut = carBusiSvr.dataOut();

                // 创建表格
                DataGrid grid = page.createGrid(page.getContent(), busiOut);
                ItField it = new ItField(grid);
                new StringField(grid, Lang.as("序"), "it_");
                DateField col1 = new DateField(grid, Lang.as("日期"), "date_", 2);

                StringField col2 = null;

                // col2 exists only for a service center. The phone layout checks the same
                // condition before using it, so it never adds a null column.
                if (ObvoroCommon.isServiceCenter(this)) {
                    col2 = new StringField(grid, Lang.as("操作账套"), "corp_name_", 2);
                    col2.setAlign("center");

                }
                StringField col3 = new StringField(grid, Lang.as("内容"), "action_", 10);
                StringField col4 = new StringField(grid, Lang.as("事件类型"), "type_", 2);
                col4.setAlign("center");
                // 操作信息栏
                OperaField opera = new OperaField(grid);
                opera.setWidth(3).setValue(Lang.as("详情"));

                opera.createText((record, html) -> {
                  // A detail link is shown only when the action was done by the current company.
                  // Other rows get a hint to open the company that did it. Types not listed get an
                  // empty cell.
                  if (getCorpNo().equals(record.getString("operate_corp_"))) {
                    String type = record.getString("type_");
                    switch (type) {
                      case "运单":
                          html.println("<a href =\"FrmArrangeCar.detail?tbNo=%s&cargoNo=%s\">详情</a>", record.getString("tb_no_"), record.getString("cargo_no_"));
                          break;
                      case "油耗":
                          html.println("<a href =\"FrmCarOilUsed.detail?driverNo=%s&carNo=%s&ym=%s\">详情</a>", record.getString("driver_no_"), record.getString("car_no_"), record.getString("ym_"));
                          break;
                      case "维保":
                          html.println("<a href =\"FrmRepairSettle.modify?tbNo=%s\">详情</a>", record.getString("tb_no_"));
                          break;
                      case "违章":
                          html.println("<a href =\"FrmViolationManage.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      case "事故":
                          html.println("<a href =\"FrmAccidentManage.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      case "保险":
                          html.println("<a href =\"FrmInsuranceCollect.modify?code=%s\">详情</a>", record.getString("code_"));
                          break;
                      default:
                        break;
                    }

                  } else {
                    html.println(Lang.as("请前往操作账套查看"));
                  }                  
                });

                // On phones the columns are regrouped into stacked lines. Other clients use the
                // plain column layout.
                if (getClient().isPhone()) {
                  grid.addLine().addItem(it, col1);
                  if (ObvoroCommon.isServiceCenter(this)) {
                      grid.addLine().addItem(col2).setTable(true);
                  }
                  grid.addLine().addItem(col4).setTable(true);
                  grid.addLine().addItem(col3).setTable(true);
                }
              }

              // A message left in the buffer by another action is shown once, then cleared so it
              // does not appear again on the next visit.
              String msg = page.getValue(buff, "msg");
              if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
              }
            return page;
        }
    }

    /**
     * Decides whether a backUrl from the request may be put in the header as a back link. It
     * rejects anything that could leave the site: a leading "//" or backslash, or a scheme such as
     * "http:" or "javascript:". A page name like "FrmX?a=b:c" still passes, because the colon
     * comes after the '?'.
     */
    private static boolean isRelativeUrl(String url) {
        // Tabs and line breaks are removed first, so a value like "java\tscript:x" is checked as
        // "javascript:x".
        String value = url.replaceAll("[\\t\\n\\r]", "").trim();
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        // Only a colon before the first '/', '?' or '#' counts as a scheme. After any of those
        // three characters the rest of the string is not checked.
        for (char ch : value.toCharArray()) {
            if (ch == '/' || ch == '?' || ch == '#')
                break;
            if (ch == ':')
                return false;
        }
        return true;
    }
}
