/*
 * Turns a service call into an .xls download. export rebuilds the ServiceSign from the request's
 * service parameter and restores the input kept under exportKey, then hands over to exportDirect.
 * exportDirect calls the service locally and takes the column map from a classpath template,
 * falling back to every output field. It then wraps the result in an IPage, whose execute sets the
 * response headers and calls write. sign and dataIn are mutable state, and exportDirect needs sign
 * set, either by the two-argument constructor or by export.
 */
package site.obvoro.common.admin.other.excel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import site.obvoro.common.admin.other.exception.WorkingException;

/**
 * Exports what a service returns as an .xls file. The columns and their titles come from the template
 * export/{templateId}.txt (lines "field=title"); without a template every field is a column.
 */
public class ExportExcelQueue {
    private final IForm form;
    /**
     * Left null by the one-argument constructor, so exportDirect may run only after export or the
     * two-argument constructor has set it.
     */
    private ServiceSign sign;
    /**
     * Starts empty so callers can fill getDataIn() before exportDirect. export replaces it with
     * the kept input.
     */
    private DataSet dataIn = new DataSet();

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    public ExportExcelQueue(IForm form, ServiceSign sign) {
        this.form = form;
        this.sign = sign;
    }

    public DataSet getDataIn() {
        return dataIn;
    }

    /**
     * Runs again the service of the request parameter "service" with the input that its search kept
     * under "exportKey", and sends the result.
     */
    public IPage export(String formId, String templateId) throws WorkingException {
        String service = form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        if (Utils.isEmpty(service) || Utils.isEmpty(exportKey))
            throw new WorkingException(Lang.as("导出参数 service 和 exportKey 不允许为空"));
        // Null means nothing is kept under that key any more, and the user is told the search has
        // expired.
        DataSet kept = ServiceSign.getExportDataIn(exportKey);
        if (kept == null)
            throw new WorkingException(Lang.as("导出的查询条件已过期，请重新查询后再导出"));
        this.sign = new ServiceSign(service);
        this.dataIn = kept;
        return exportDirect(formId, templateId);
    }

    /** Runs the service with getDataIn() and sends the result. */
    public IPage exportDirect(String formId, String templateId) throws WorkingException {
        ServiceSign svr = sign.callLocal(form, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet data = svr.dataOut();
        Map<String, String> columns = loadTemplate(templateId);
        // With no template, each caption is the field name itself, in the order of the output
        // fields.
        if (columns.isEmpty())
            data.fields().names().forEach(field -> columns.put(field, field));
        return page(form, formId, templateId, columns, data);
    }

    /** A page that sends the data as the file {fileName}.xls, a sheet titled title of the columns (field to caption). */
    static IPage page(IForm form, String fileName, String title, Map<String, String> columns, DataSet data) {
        return new IPage() {
            @Override
            public IForm getForm() {
                return form;
            }

            @Override
            public String execute() throws IOException {
                HttpServletResponse response = form.getResponse();
                response.setContentType("application/vnd.ms-excel");
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(fileName + ".xls", StandardCharsets.UTF_8));
                write(response.getOutputStream(), title, columns, data);
                return null;
            }
        };
    }

    static void write(OutputStream out, String title, Map<String, String> columns, DataSet data) throws IOException {
        WritableWorkbook book = Workbook.createWorkbook(out);
        try {
            WritableSheet sheet = book.createSheet(title, 0);
            // Captions go to row 0 in the order of the columns map, and the data loop walks keySet
            // of the same map, so each value sits under its own caption.
            int col = 0;
            for (String caption : columns.values())
                sheet.addCell(new Label(col++, 0, caption));
            int row = 1;
            for (DataRow record : data) {
                col = 0;
                for (String field : columns.keySet()) {
                    Object value = record.getValue(field);
                    // Numbers become numeric cells so a spreadsheet can calculate with them. A
                    // value of 12.5 stays 12.5, while text, dates and nulls are written as the
                    // record's string.
                    if (value instanceof Number number)
                        sheet.addCell(new jxl.write.Number(col++, row, number.doubleValue()));
                    else
                        sheet.addCell(new Label(col++, row, record.getString(field)));
                }
                row++;
            }
            // The workbook is written before it is closed, so its bytes reach the stream.
            book.write();
            book.close();
        } catch (WriteException e) {
            // WriteException is wrapped so callers, including execute, deal only with IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Map<String, String> loadTemplate(String templateId) {
        Map<String, String> result = new LinkedHashMap<>();
        // The leading slash makes the path absolute on the classpath: templateId abc reads
        // /export/abc.txt.
        InputStream in = ExportExcelQueue.class.getResourceAsStream("/export/" + templateId + ".txt");
        // A missing template gives an empty map, which exportDirect treats as exporting every
        // field.
        if (in == null)
            return result;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines starting with '=', and '#' lines are
                // comments. The line " code_ = Code " gives key code_ and caption Code. A repeated
                // key keeps its first position but takes the later caption.
                if (eq > 0 && !line.startsWith("#"))
                    result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }
}
