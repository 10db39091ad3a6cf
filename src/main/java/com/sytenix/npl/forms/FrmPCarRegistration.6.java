package com.sytenix.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.sytenix.npl.entity.ImportLogEntity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jxl.write.WriteException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.parts.UIHeader;
import site.obvoro.common.my.forms.ui.parts.UISheetHelp;
import site.obvoro.common.my.forms.ui.parts.UISheetUrl;
import site.obvoro.common.my.forms.ui.parts.UIToolbar;
import site.obvoro.common.sign.FplServices;

@Description("车辆管理基本信息")
@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Scope("prototype")
@Permission("logistics.data.car")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    @Override
    public IPage importExcel() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPCarRegistration", Lang.as("车辆资料管理"));
        header.setPageTitle(Lang.as("导入资料"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("<p style='color:red;'>注：导入数据请先下载此模板，然后把数据复制到已下载好的模板中！！！</p>");
        section.addLine("<p style='color:red;'>注：车辆经营类型为：自营，挂靠，托管</p>");
        section.addLine("<p style='color:red;'>注：车辆结构为：普通货车，货车头，挂车厢</p>");
        section.addLine("<p style='color:red;'>注：车辆所属GPS平台：智运开放平台，创想开放平台，其他</p>");
        section.addLine("<p style='color:red;'>注：模板里所有的日期格式都必须为：1970-01-01，此格式</p>");
        section.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // The log link passes the enum ordinal, so reordering ImportType constants changes which
        // log type this opens.
        section1.addUrl().setName(Lang.as("导入日志记录"))
                .setSite("FrmImportLog?importType=" + ImportLogEntity.ImportType.车辆.ordinal())
                .setTarget("_blank");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // objType from the request is echoed back so the post-back keeps it.
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        jspPage.addScriptCode(html -> html
                .println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 下载模板文件
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // The button ids exportTemplate and importFile are the head fields tested below, each with
        // the value "true".
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        // 导入按钮
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            // Shows a progress note in spanMsg, the span added below, while the upload runs.
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        
        // 提示内容
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // 下载模板或导入文件
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init(this);
            // One entry point serves three cases: the template-download button posts
            // exportTemplate=true, the import button posts importFile=true, and a request with
            // neither just shows the upload page. The download writes straight to the response, so
            // it returns null and no page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dset = imp.dataSet();
            if (dset.eof()) {
                jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                return jspPage;
            }
            // The file name is taken from the first record only, and that one extension check
            // decides whether every record in the upload is read.
            DataRow head = dset.records().get(0);
            String fileName = head.getString("_FileName");
            if (fileName.endsWith(".xls")) {
                while (dset.fetch()) {
                    DataSet data = imp.readFileData(dset.current());
                    excelAppend(data, form, fileName);
                }
            } else {
                jspPage.setMessage(Lang.as("不支持该格式文件导入，请使用.xls类的Excel文件"));
                return jspPage;
            }
        } catch (ColumnValidateException err) {
            // The exception's row and column are zero-based here, so one is added for display: row
            // 0, column 2 shows as 第1行第3列.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage() + Lang.as("失败"))));
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, UIForm form, String fileName) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        // This key must match the one in resultExport, which reads these cached results back for
        // the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.importExcel")) {
            // Cleared first so values from an earlier import by the same user do not linger.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            // 定义返回数据
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            // 临时数据处理
            Map<String, DataRow> filterMap = new LinkedHashMap<>();
            DataSet dataSet = new DataSet();
            // The source file name travels in the head as file_name_, so the service receives it
            // with the rows.
            dataSet.head().setValue("file_name_", fileName);
            data.first();
            while (data.fetch()) {
                DataRow current = data.current();
                // 为空的忽略
                if (Utils.isEmpty(current.getString("car_num_")) && Utils.isEmpty(current.getString("fleet_name_"))) {
                    continue;
                }
                String carNum = current.getString("car_num_");
                if (!filterMap.containsKey(carNum)) {
                    filterMap.put(carNum, current);
                    dataSet.createDataRow().copyValues(current);
                    String msg = String.format(Lang.as("车辆：【%s】，导入成功！"), carNum);
                    msgMap.get("success").add(msg);
                }
            }
            ServiceSign importSvr = FplServices.SvrPCarRegistration.importExcelCar.callLocal(this, dataSet);
            if (importSvr.isFail()) {
                msgMap.get("fail").add(importSvr.dataOut().message());
            } else {
                // 成功
                if (importSvr.dataOut().eof()) {
                    new UIText(form).setText("<p>导入成功</p>");
                    new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
                } else {
                    for (DataRow msgRow : importSvr.dataOut()) {
                        msgMap.get("fail").add(msgRow.getString("msg"));
                    }
                }
            }
            // 失败
            new UIText(form).setText("<p>导入失败</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            // 把日志存入缓存
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    /**
     * Joins entries with newlines and no trailing newline, so an empty list gives an empty string.
     * The result is escaped because it is placed inside a textarea.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return escapeHtml(item.toString());
    }

    private String escapeHtml(String text) {
        // String.valueOf turns a null message into the text "null" rather than failing.
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Escapes the five HTML-special characters, so message text cannot close the textarea
            // or end a quoted attribute.
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 导出结果文件
     *
     * @throws WriteException
     * @throws IOException
     */
    public Object resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.importExcel")) {
            // type picks which cached list to export: success, fail or ignore, the keys written by
            // excelAppend.
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init(this);
            // 读取缓存中的导入结果
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            // The export writes the file to the response itself, hence the null return.
            imp.exportTemplate();
        }
        return null;
    }

    public IPage statisticsCar() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("统计车辆数据"));
        UIForm form = new UIForm(page.getContent());
        ServiceSign svr = FplServices.SvrPCarRegistration.statisticsCar.callLocal(this);
        // On service failure the page holds only the message, with no grid.
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        }
        // 内容
        DataSet dataOut = svr.dataOut();
        DataGrid grid = page.createGrid(form, dataOut);
        new StringField(grid, Lang.as("公司名称"), "corp_name_", 6);
        new StringField(grid, Lang.as("公司别"), "corp_no_", 6);
        new StringField(grid, Lang.as("挂靠车"), "attachment_num_", 6);
        new StringField(grid, Lang.as("非挂靠车"), "own_num_", 6);
        new StringField(grid, Lang.as("合计"), "sum_num_", 6);
        return page;
    }

    public IPage groupCarCheck() {
        // An installed plugin takes over entirely. Otherwise a notice is stored in this form's
        // user buffer and the user is sent back to the main page.
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this,
                Plugin_FrmPCarRegistration_execute.class);
        if (plugins.isPresent()) {
            return plugins.get().groupCarCheck(this);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", Lang.as("功能还在开发中！"));
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    public IPage syncToOrderCorp() {
        Optional<Plugin_FrmPCarRegistration_execute> plugins = PluginFactory.getPlugin(this,
                Plugin_FrmPCarRegistration_execute.class);
        if (plugins.isPresent()) {
            return plugins.get().syncToOrderCorp(this);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", Lang.as("功能还在开发中！"));
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }
}
