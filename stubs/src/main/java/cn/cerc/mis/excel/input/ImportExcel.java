// Stand-in for the summer framework's Excel import: the form's fields and uploaded files of a request, the .xls files
// read through a template (export/{templateId}.txt, lines "field=title"), and the template written out with rows.
package cn.cerc.mis.excel.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableWorkbook;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final List<byte[]> files = new ArrayList<>();
    private String templateId;
    private DataSet dataSet = new DataSet();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** Reads the template, and the request: its fields in the head, a record (_FileName) for each file sent. */
    public void init(IForm form) throws IOException {
        InputStream in = ImportExcel.class.getResourceAsStream("/export/" + templateId + ".txt");
        if (in == null)
            throw new IOException("Excel template not found: " + templateId);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    columns.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
        if (!JakartaServletFileUpload.isMultipartContent(request))
            return;
        for (FileItem<?> item : new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get()).parseRequest(request)) {
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString(StandardCharsets.UTF_8));
            else if (item.getSize() > 0) {
                dataSet.append().setValue("_FieldName", item.getFieldName()).setValue("_FileName", item.getName())
                        .setValue("_FileIndex", files.size());
                files.add(item.get());
            }
            item.delete();
        }
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The rows of the first sheet of the file of record: a title row naming the template's columns, then a row each. */
    public DataSet readFileData(DataRow record) throws Exception {
        Workbook book = Workbook.getWorkbook(new java.io.ByteArrayInputStream(files.get(record.getInt("_FileIndex"))));
        Sheet sheet = book.getSheet(0);
        String[] fields = new String[sheet.getColumns()];
        for (int col = 0; col < fields.length; col++) {
            String title = sheet.getCell(col, 0).getContents().trim();
            for (var item : columns.entrySet())
                if (item.getValue().equals(title) || item.getKey().equals(title))
                    fields[col] = item.getKey();
            if (fields[col] == null)
                throw new ColumnValidateException("模板中没有此列：" + title, 0, col);
        }
        DataSet result = new DataSet();
        for (int row = 1; row < sheet.getRows(); row++) {
            DataRow current = result.append().current();
            for (int col = 0; col < fields.length; col++)
                current.setValue(fields[col], text(sheet.getCell(col, row)));
        }
        book.close();
        return result;
    }

    private static String text(Cell cell) {
        if (cell instanceof DateCell date)
            return new SimpleDateFormat("yyyy-MM-dd").format(date.getDate());
        return cell.getContents().trim();
    }

    /** Sends the template as an .xls: the titles, then the template's fields of each record of the data set. */
    public void exportTemplate() throws IOException {
        ExcelTemplate template = new ExcelTemplate();
        columns.forEach((code, name) -> {
            StringColumn column = new StringColumn();
            column.setCode(code);
            column.setName(name);
            template.addColumn(column);
        });
        template.setDataSet(dataSet);
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(templateId + ".xls", StandardCharsets.UTF_8));
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        try {
            template.output(book.createSheet(templateId, 0));
            book.write();
            book.close();
        } catch (jxl.write.WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
