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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.services.SvrPCarRegistration;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.car.entity.BaseCarInfoEntity;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFormVertical;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.sign.FplServices;

/**
 * Vehicle data pages. Only the driver binding detail and the missing-attachment list are shown;
 * both read their service results through FplServices local calls.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    // 司机绑定历史记录单据
    public IPage carDriverBindingRecordDetail() {
	// Edits one driver binding record. The three keys come through the per-user buffer so they
	// survive the redirect after a save. Without them it goes back to the binding history page.
	UICustomPage page = new UICustomPage(this);
	UIToolbar toolbar = page.getToolBar(this);
	UISheetHelp section = new UISheetHelp(toolbar);
	section.setCaption(Lang.as("操作说明"));
	section.addLine("该页面可以修改 司机/车辆 的 绑定时间/解绑时间 ");
	section.addLine(Lang.as(
		"级联修改可以同步更改司机的相邻记录，更改解绑时间时会同步更改下一条记录的绑定时间，修改绑定时间会同步修改上一条记录的解绑时间"));
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
		new String[] { getUserCode(), "FrmPCarRegistration.carDriverBindingRecordDetail" })) {
	    // Messages from failed checks go into the carDriverBinding buffer, not this page's buffer,
	    // before the redirect.
	    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
		    new String[] { getUserCode(), "FrmPCarRegistration.carDriverBinding" })) {

		String UID_ = page.getValue(buff, "UID_");
		String driverNo = page.getValue(buff, "driverNo");
		String carNo = page.getValue(buff, "carNo");
		// 车辆编号为空处理
		if (Utils.isEmpty(carNo)) {
		    buff2.setValue("msg", Lang.as("车辆编号不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}
		if (Utils.isEmpty(driverNo)) {
		    buff2.setValue("msg", Lang.as("司机编号不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}
		// 主键为空处理
		if (Utils.isEmpty(UID_)) {
		    buff2.setValue("msg", Lang.as("唯一主键不能为空"));
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}

		UIHeader header = page.getHeader();
		header.addLeftMenu("FrmPCarRegistration.carDriverBindingHistory?car_no_=" + carNo,
			Lang.as("司机绑定记录管理"));
		header.setPageTitle(Lang.as("司机绑定历史记录"));

		// historyDownload fails when the record can't be loaded; its message is carried back to
		// the history page.
		ServiceSign callLocal = FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(this,
			DataRow.of("driver_no_", driverNo, "car_no_", carNo, "UID_", UID_));
		if (callLocal.isFail()) {
		    buff2.setValue("msg", callLocal.dataOut().message());
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo",
			    carNo);
		}

		UIFormVertical form = page.createForm();
		form.setCssClass("modify");
		form.setRecord(callLocal.dataOut().current());
		new StringField(form, Lang.as("主键"), "UID_").setHidden(true);
		new StringField(form, Lang.as("车牌号"), "car_num_").setReadonly(true);
		new StringField(form, Lang.as("司机姓名"), "name_").setReadonly(true);
		new DateTimeField(form, Lang.as("绑定时间"), "binding_date_").setReadonly(true).setShowStar(true);
		new DateTimeField(form, Lang.as("解绑时间"), "unbinding_date_").setReadonly(true);
		// Cascade defaults to on, so a save also moves the neighbouring record's date unless the
		// user unticks it.
		form.current().setValue("changeBeforeAndAfterOne", true);
		new BooleanField(form, Lang.as("级联修改"), "changeBeforeAndAfterOne");

		// A non-empty readAll means the form was submitted, so the save runs; otherwise the page
		// is only displayed.
		String readAll = form.readAll();
		page.getFooter().addButton(Lang.as("保存"),
			String.format("javascript:submitForm('%s')", form.getId()));
		if (!Utils.isEmpty(readAll)) {
		    // The cascade flag goes to modifyGroupHistory along with the edited row in
		    // form.current().
		    ServiceSign modifyCall = FplServices.SvrPDriverBindingRecord.modifyGroupHistory
			    .callLocal(callLocal, form.current());
		    if (modifyCall.isFail())
			return page.setMessage(modifyCall.dataOut().message());
		    buff.setValue("msg", Lang.as("保存成功"));
		    // After a save, redirect back to this page so a reload does not post again. The
		    // success message waits in buff for the next display.
		    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingRecordDetail");
		} else {
		    String msg = buff.getString("msg");
		    // The message is cleared once shown so it appears only once.
		    if (!Utils.isEmpty(msg)) {
			page.setMessage(msg);
			buff.setValue("msg", "");
		    }
		}
	    }
	    return page;
	}
    }

    /**
     * Lists active vehicles whose attachments are missing. The phone view is a card list; the PC
     * view is a paged grid.
     */
    public IPage missAttachmentCar() {
	UICustomPage jspPage = new UICustomPage(this);
	UIHeader header = jspPage.getHeader();
	UIToolbar toolbar = jspPage.getToolBar(this);
	UISheetHelp help = new UISheetHelp(toolbar);
	help.addLine(Lang.as("查看证件缺失的非停用车辆"));
	header.addLeftMenu(FrmPCarRegistration.class.getSimpleName(), Lang.as("车辆资料维护"));
	header.setPageTitle(Lang.as("证件缺失车辆"));
	// 搜索页面
	VuiForm search = new VuiForm(jspPage.getContent());
	SsrFormStyleDefault fromStyle = search.defaultStyle();
	search.strict(false);
	search.action("FrmPCarRegistration.missAttachmentCar");
	DataRow headIn = new DataRow();
	// The default load limit of 500 matches the grid page size below, so a default search fits on
	// one page.
	headIn.setValue("maxRecord", 500);
	search.dataRow(headIn);
	int display = 0;
	if (isPhone()) {
	    display = ViewDisplay.默认隐藏.ordinal();
	    search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search");
	} else {
	    display = ViewDisplay.选择显示.ordinal();
	    search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search_pc");
	}
	Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
	// The empty key comes first in insertion order and means no filter. The other keys are enum
	// ordinals as strings, which is the stored form of vehicle_fabric_.
	vehicleFabricMap.put("", Lang.as("请选择车辆结构"));
	for (BaseCarInfoEntity.VehicleFabric item : BaseCarInfoEntity.VehicleFabric.values()) {
	    vehicleFabricMap.put(String.valueOf(item.ordinal()), item.name());
	}
	search.addBlock(fromStyle.getString(Lang.as("车辆结构"), "vehicle_fabric_").toMap(vehicleFabricMap))
		.display(display);

	Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
	acquisitionStatusMap.put("", Lang.as("请选择购置状态"));
	for (PCarRegistrationEntity.AcquisitionStatus item : PCarRegistrationEntity.AcquisitionStatus.values()) {
	    acquisitionStatusMap.put(String.valueOf(item.ordinal()), item.name());
	}
	search.addBlock(
		fromStyle.getString(Lang.as("购置状态"), "acquisition_status_").toMap(acquisitionStatusMap))
		.display(display);

	search.addBlock(fromStyle.getString(Lang.as("载入笔数"), "maxRecord")).display(display);
	search.addBlock(fromStyle.getSearchTextButton().field("searchText"));
	search.loadConfig(this);
	// Fields are taken from the request only when "submit" is present; otherwise the defaults set
	// above are sent to the service.
	search.readAll(getRequest(), "submit");

	ServiceSign svr = FplServices.SvrPCarRegistration.searchMissAttachment.callLocal(this, search.dataRow());
	DataSet dataOut = svr.dataOut();

	// 列表
	if (getClient().isPhone()) {
	    jspPage.addScriptCode(html -> html.println("initScrollBarHistory('main');"));
	    VuiChunk chunk = new VuiChunk(jspPage.getContent());
	    chunk.dataSet(dataOut);

	    SsrBlockStyleDefault style1 = chunk.defaultStyle();
	    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

	    VuiBlock310101 block1 = new VuiBlock310101(chunk);
	    block1.slot0(style1.getIt());
	    block1.slot1(style1.getRowString(Lang.as("车牌号"), "car_num_"));

	    // The lambda reads dataOut's current record, i.e. the card being drawn. recNo lets
	    // saveOperaLinkTo tie the link to that row.
	    block1.slot2(style1.getOpera(() -> {
		UrlRecord build = new UrlRecord();
		build.setSite("FrmPCarRegistration.modify").putParam("carNo", dataOut.getString("car_no_").trim())
			.putParam("carNum", dataOut.getString("car_num_").trim())
			.putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
			.putParam("backUrlName", Lang.as("缺失证件车辆"));
		return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
			dataOut.recNo());
	    }));

	    VuiBlock1101 block2 = new VuiBlock1101(chunk);
	    block2.slot0(style1.getRowString(Lang.as("财产所有者"), "plate_name_"));

	    VuiBlock2101 block3 = new VuiBlock2101(chunk);
	    block3.slot0(style1.getRowNumber(Lang.as("车辆结构"), "vehicle_fabric_")
		    .toList(BaseCarInfoEntity.VehicleFabric.values()));
	    block3.slot1(style1.getRowNumber(Lang.as("购置信息"), "acquisition_status_")
		    .toList(PCarRegistrationEntity.AcquisitionStatus.values()));

	    VuiBlock2101 block4 = new VuiBlock2101(chunk);
	    block4.slot0(style2.getCustomRowString(Lang.as("行驶证"), "xsz", () -> {
		// The service returns one boolean column per attachment type, named by the ObjType
		// ordinal. The driving licence counts as complete only when both front and back exist.
		boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
		boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
		if (bool1 && bool2) {
		    return "-";
		}
		return String.format(
			"<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			encodeParam(dataOut.getString("car_num_")), encodeParam(dataOut.getString("car_no_")),
			"FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
	    }));

	    block4.slot1(style2.getCustomRowString(Lang.as("道路运输证"), "dlysz", () -> {
		boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
		if (bool) {
		    return "-";
		}
		return String.format(
			"<a href='FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			encodeParam(dataOut.getString("car_num_")), encodeParam(dataOut.getString("car_no_")),
			"FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
	    }));
	} else {
	    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
	    grid.getPages().setPageSize(500);
	    new ItField(grid);
	    new StringField(grid, Lang.as("车牌号"), "car_num_", 4);
	    new StringField(grid, Lang.as("财产所有者"), "plate_name_", 6);
	    StringField stringField1 = new StringField(grid, Lang.as("车辆结构"), "vehicle_fabric_", 4);
	    stringField1.setAlign("center");
	    stringField1.createText((row1, html) -> {
		// The stored value is used as an index into values(); a value outside 0..length-1 throws
		// ArrayIndexOutOfBoundsException.
		html.print(BaseCarInfoEntity.VehicleFabric.values()[row1.getInt("vehicle_fabric_")].name());
	    });

	    StringField stringField2 = new StringField(grid, Lang.as("购置信息"), "acquisition_status_", 4);
	    stringField2.setAlign("center");
	    stringField2.createText((row1, html) -> {
		html.print(PCarRegistrationEntity.AcquisitionStatus.values()[row1.getInt("acquisition_status_")]
			.name());
	    });

	    OperaField opera1 = new OperaField(grid, Lang.as("行驶证"), 4);
	    opera1.setShortName("");
	    opera1.createText((row1, html) -> {
		boolean bool1 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
		boolean bool2 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
		if (bool1 && bool2) {
		    html.print("-");
		} else {
		    html.print(
			    "<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
			    encodeParam(row1.getString("car_num_")), encodeParam(row1.getString("car_no_")),
			    "FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆"));
		}
	    });

	    OperaField opera2 = new OperaField(grid, Lang.as("道路运输证"), 4);
	    opera2.setShortName("");
	    opera2.createText((row1, html) -> {
		boolean bool = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
		if (bool) {
		    html.print("-");
		} else {
		    // The href is built first and then put into the anchor, with car number and code
		    // URL-encoded.
		    html.print("<a href='%s'>去补充</a>",
			    String.format(
				    "FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s",
				    encodeParam(row1.getString("car_num_")), encodeParam(row1.getString("car_no_")),
				    "FrmPCarRegistration.missAttachmentCar", Lang.as("证件缺失车辆")));
		}
	    });

	    OperaField opera6 = new OperaField(grid, Lang.as("操作"), 4);
	    opera6.setShortName("");
	    opera6.setValue(Lang.as("内容"));
	    opera6.createUrl((ds, url) -> {
		UrlRecord build = new UrlRecord();
		build.setSite("FrmPCarRegistration.modify").putParam("carNo", dataOut.getString("car_no_").trim())
			.putParam("carNum", dataOut.getString("car_num_").trim())
			.putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
			.putParam("backUrlName", Lang.as("缺失证件车辆"));
		url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
			ds.dataSet().recNo()));
	    });
	}

	return jspPage;
    }

    /**
     * A null becomes an empty string so the link still forms. URLEncoder encodes with UTF-8 and
     * turns spaces into '+'.
     */
    private static String encodeParam(String value) {
	return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

}
