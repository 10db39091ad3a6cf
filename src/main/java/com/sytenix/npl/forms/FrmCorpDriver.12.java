package com.sytenix.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import com.sytenix.npl.entity.ImportLogEntity;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.admin.other.TBType;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.other.excel.ImportExcelPage;
import site.obvoro.common.admin.other.excel.ImportResult;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.utils.BuildTBNo;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIFormHorizontal;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.sign.ApiServices;
import site.obvoro.common.sign.FplServices;
import site.obvoro.dpl.api.DplServer;
import site.obvoro.dpl.api.camera.ApiWatermarkCamera;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
public class FrmCorpDriver extends CustomForm implements IimportExcel {


    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    public IPage watermarkCamera() {
        UICustomPage form = new UICustomPage(this);

        // 安装查看水印相册插件
        form.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        form.addSummerCssFile("css/viewer/viewer.min.css");
        // The viewer attaches to the body of the grid's table and takes each picture's full-size
        // URL from its data-original attribute.
        form.addScriptCode(html -> {
            html.println("$('#grid table tbody').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
        });

        // 工具栏
        UIToolbar toolbar = form.getToolBar(this);

        {// 操作说明
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("该页面用于查询司机上传的水印相册"));
        }

        // This page's own buffer keeps its search state and any pending message between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCorpDriver.watermarkCamera")) {
            // The modify page's buffer, opened here only to leave it an error message before
            // redirecting there.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmCorpDriver.modify")) {
                // An empty driver number leads back to the modify page rather than to an
                // unfiltered photo list.
                String driverNo = form.getValue(buff, "driverNo");
                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", Lang.as("司机编号不允许为空"));
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }
                DataSet ds = FplServices.SvrDriverInfoBase.search.callLocal(this,
                        new DataRow().setValue("driver_no_", driverNo)).dataOut();
                if (ds.eof()) {
                    buff2.setValue("msg", Lang.as("未查询到司机信息"));
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }

                UIHeader header = form.getHeader();
                // The back link opens the modify page by the driver's phone number, not by the
                // driver number.
                header.addLeftMenu("FrmCorpDriver.modify?phoneNum=" + ds.getString("phone_num_"),
                        Lang.as("司机资料详情"));
                header.setPageTitle(Lang.as("司机水印相册"));

                // A LinkedHashMap keeps insertion order, so the blank "please select" choice is
                // listed first.
                Map<String, String> options = new LinkedHashMap<>();
                options.put("", Lang.as("请选择"));
                options.put("0", Lang.as("未分类"));
                options.put("1", Lang.as("装货磅单"));
                options.put("2", Lang.as("卸货磅单"));

                UIFormHorizontal search = form.createSearch(buff);
                // The driver's user code goes into the search row before readAll, so it is sent
                // with the dates and category the user picks.
                search.current().setValue("driver_user_code_", ds.getString("driver_user_code_"));
                new DateField(search, Lang.as("起始日期"), "start_time_");
                new DateField(search, Lang.as("结束日期"), "end_time_");
                new OptionField(search, Lang.as("图片分类"), "category_").copyValues(options);

                new ButtonField(search.getButtons(), Lang.as("查询"), "opera", "submit");

                search.readAll();

                // The whole search row is the query, so any field set on it above becomes a
                // filter.
                DataSet dataOut = DplServer.target(ApiWatermarkCamera.class).search(this, search.current().toDataSet());
                // On failure only the message is shown and no grid is built.
                if (dataOut.isFail()) {
                    form.setMessage(dataOut.message());
                    return form;
                }
                // The upload address sits inside the JSON in info_, so it is copied into its own
                // address_ column for the grid to show.
                while (dataOut.fetch()) {
                    String info = dataOut.getString("info_");
                    DataRow infoData = new DataRow().setJson(info);
                    dataOut.setValue("address_", infoData.getString("address_"));
                }

                DataGrid dataGrid = form.createGrid(form.getContent(), dataOut);
                ItField it = new ItField(dataGrid);

                AbstractField src = new StringField(dataGrid, Lang.as("文件"), "src_", 3)
                        .createText((ds1, output) -> output.print("<img src='%s' style='width:40px;height:20px'/>",
                                ds1.getString("src_")));
                StringField address = new StringField(dataGrid, Lang.as("上传地址"), "address_", 10);
                StringField category = new StringField(dataGrid, Lang.as("图片分类"), "category_", 5);
                StringField remark = new StringField(dataGrid, Lang.as("备注"), "remark_", 8);
                StringField userName = new StringField(dataGrid, Lang.as("上传人"), "user_name_", 3);

                OperaField down = new OperaField(dataGrid);
                down.setValue(Lang.as("下载"));
                down.createUrl((ds1, link) -> link.setSite(ds1.getString("src_")));

                // On a phone the fields are laid out line by line, with the download link beside
                // the row number; otherwise the grid keeps its default column layout.
                if (form.isPhone()) {
                    down.setShortName("");
                    dataGrid.addLine().addItem(it, down);
                    dataGrid.addLine().addItem(src).setTable(true);
                    dataGrid.addLine().addItem(address).setTable(true);
                    dataGrid.addLine().addItem(category, userName).setTable(true);
                    dataGrid.addLine().addItem(remark).setTable(true);
                }

                // A buffered message is shown once and then cleared, so it does not appear again
                // on the next visit.
                String msg = form.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    form.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return form;
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);

        page.setMenuCode(this.getId());
        // The function code points the upload back to importExcel on this form.
        page.setFuncCode("importExcel");

        // Column codes are the keys each imported row carries into importExecute, which reads
        // driver_name_ and identity_card_ by these names.
        page.addColumn("driver_name_", Lang.as("司机姓名*"));
        page.addColumn("phone_num_", Lang.as("联系电话*"));
        page.addColumn("identity_card_", Lang.as("身份证号*"));
        page.addColumn("identity_issuing_authority_", Lang.as("身份证发证机关"));
        page.addColumn("identity_address_", Lang.as("身份证地址"));
        page.addColumn("start_time_", Lang.as("身份证有效期起"));
        page.addColumn("end_time_", Lang.as("身份证有效期止"));
        page.addColumn("patente_card_", Lang.as("驾驶证号"));
        page.addColumn("patente_no_", Lang.as("驾驶证编号"));
        page.addColumn("license_type_", Lang.as("准驾车型"));
        page.addColumn("license_address_", Lang.as("驾驶证发证机关"));
        page.addColumn("license_first_time_", Lang.as("驾驶证初领时间"));
        page.addColumn("license_start_time_", Lang.as("驾驶证有效期起"));
        page.addColumn("license_end_time_", Lang.as("驾驶证有效期止"));
        page.addColumn("business_qualification_no_", Lang.as("从业资格证号"));
        page.addColumn("qualification_start_date_", Lang.as("有效期起"));
        page.addColumn("qualification_end_date_", Lang.as("有效期止"));
        page.addColumn("q_issuing_authority_", Lang.as("从业证发证机关"));
        page.addColumn("type_", Lang.as("员工类型"));
        page.addColumn("payee_name_", Lang.as("车队长姓名"));
        page.addColumn("payee_id_card_", Lang.as("车队长身份证号"));
        page.addColumn("fleet_name_", Lang.as("所属车队"));
        page.addColumn("plate_name_", Lang.as("所有人"));
        page.addColumn("archives_no_", Lang.as("档案编号"));

        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Each row must pass the name and ID card check before it is sent to the driver import
     * service, so a failed check stops that row only.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        ServiceSign driverSvr = ApiServices.SvrIdentityCheck.execute.callLocal(handle,
                new DataRow().setValue("name_", dataRow.getString("driver_name_"))
                        .setValue("identity_card_", dataRow.getString("identity_card_")));
        if (driverSvr.isFail()) {
            // A failed row reports 0 as its UID along with the service's message.
            return new ImportResult(false, 0, driverSvr.dataOut().message(), new Object[0]).fail();
        }

        ServiceSign svr = FplServices.SvrDriverDetalis.importExcelForRow.callLocal(handle, dataRow);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message(), new Object[0]).fail();
        }
        // The success flag, new UID and message all come from the import service's output.
        return new ImportResult(svr.dataOut().getBoolean("process"),
                svr.dataOut().getInt("UID_"),
                svr.dataOut().getString("msg"),
                new Object[0]);
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

        // 生成导入日志
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IM);
        // A log already stored under this number raises an error instead of being overwritten.
        EntityOne.open(handle, ImportLogEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("【%s】此单号已存在！！"), tbNo)))
                .orElseInsert(log -> {
                    log.setFileName_(importFileEntity.getFile_name_());
                    log.setTbNo_(tbNo);
                    // Driver imports carry no amounts, so both amount fields are set to zero.
                    log.setAmount_(0d);
                    log.setInvoiceAmount_(0d);
                    log.setImportTotal_(importFileEntity.getImport_total_row_());
                    log.setImportType_(ImportLogEntity.ImportType.司机);
                });
    }

    /**
     * Hooks that let plugins add grid fields, link areas and cards to the driver list and driver
     * edit pages.
     */
    public interface Plugin_CorpDriver_execute extends Plugin {
        // 司机查询列表字段
        void execute_field(CustomForm pages, VuiChunk webField, SsrChunkStyleCommon item, DataGrid dataGrid, DataSet dsMaster);

        // 司机查询页面的链接区
        void execute_section(IHandle handle, UISheetUrl sheet);

        // 司机资料维护页面的卡片
        void modify_tableCard(IHandle handle, DataRow current, UIDiv div);

        // 司机资料维护页面的链接区
        void modify_section(IHandle handle, UISheetUrl sheet, DataRow current);
    }


}
