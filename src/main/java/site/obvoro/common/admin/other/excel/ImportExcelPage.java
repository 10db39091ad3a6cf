/*
 * Runs an Excel import for a form that implements IimportExcel. show answers one request in three
 * ways. A template parameter returns an empty .xls of the column titles through
 * ExportExcelQueue.page. A multipart request has its file part passed to importFile. Anything else
 * returns the page itself. importFile maps the title row to codes through the columns from
 * addColumn, then calls importBefore, importExecute for each non-blank row, stores every result in
 * result, inserts an ImportFileEntity and calls importAfter. output later renders the upload form
 * and, once result is set, the result table.
 */
package site.obvoro.common.admin.other.excel;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.page.ResultMessage;
import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import site.obvoro.common.admin.entity.ImportFileEntity;
import site.obvoro.common.my.forms.ui.UICustomPage;

/**
 * The page that imports an Excel (.xls) file into a form that implements IimportExcel. Shown, it offers the file
 * upload and a template with the columns' titles; sent a file, it reads the first sheet (a title row, then a row
 * each), hands each row to the form's importExecute, keeps the file's record and shows every row's result.
 * A column is found by its title (with or without the trailing "*" of a required one) or by its code; a column
 * of another title comes with that title as its field.
 */
public class ImportExcelPage extends UICustomPage {
    private final IimportExcel form;
    /**
     * Maps code to title in insertion order, and that order fixes the columns of both the template
     * and the result table.
     */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;
    /**
     * Null until a file has been imported, and output shows the result table only once it is set.
     */
    private DataSet result;

    public ImportExcelPage(IForm form) {
        super(form);
        // The cast requires the form to implement IimportExcel, and any other form fails here with
        // ClassCastException.
        this.form = (IimportExcel) form;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void addColumn(String code, String name) {
        columns.put(code, name);
    }

    /** This page, the template when asked for it, or the result of the file sent. */
    public IPage show() throws Exception {
        getHeader().setPageTitle(Lang.as("Excel导入"));
        getHeader().addLeftMenu(menuCode, Lang.as("上级页面"));
        // The template check comes first, so a request carrying template never reaches the upload
        // parsing.
        if (form.getRequest().getParameter("template") != null)
            return template();
        if (JakartaServletFileUpload.isMultipartContent(form.getRequest())) {
            FileItem<?> file = null;
            // Each file part replaces the one before and form fields leave file unchanged, so when
            // several files are sent only the last is imported.
            for (FileItem<?> item : new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get())
                    .parseRequest(form.getRequest()))
                file = item.isFormField() ? file : item;
            // An upload of zero bytes counts the same as no file.
            if (file == null || file.getSize() == 0)
                return setMessage(Lang.as("请选择要导入的Excel文件"));
            try (InputStream in = file.getInputStream()) {
                importFile(file.getName(), in);
            } catch (BiffException e) {
                return setMessage(Lang.as("文件不是Excel（.xls）文件：") + e.getMessage());
            } finally {
                // Removes the upload's stored item whether the import finished or threw.
                file.delete();
            }
        }
        return this;
    }

    private void importFile(String fileName, InputStream in) throws Exception {
        Workbook book = Workbook.getWorkbook(in);
        Sheet sheet = book.getSheet(0);
        // One field for each column of the first sheet, named from the trimmed title in row 0.
        String[] fields = new String[sheet.getColumns()];
        for (int col = 0; col < fields.length; col++)
            fields[col] = fieldOf(sheet.getCell(col, 0).getContents().trim());
        // The form serves as its own handle here, just as it does for importExecute and
        // importAfter.
        form.importBefore(form);
        result = new DataSet();
        int success = 0;
        // Data starts at row index 1 because row 0 holds the titles.
        for (int row = 1; row < sheet.getRows(); row++) {
            DataRow record = new DataRow();
            boolean empty = true;
            for (int col = 0; col < fields.length; col++) {
                String value = text(sheet.getCell(col, row));
                record.setValue(fields[col], value);
                empty = empty && value.isEmpty();
            }
            // A row whose cells are all blank is skipped and counts neither as a success nor as a
            // failure.
            if (empty)
                continue;
            ImportResult item;
            try {
                item = form.importExecute(form, record);
            } catch (RuntimeException e) {
                // Only a RuntimeException is caught: that row becomes a failed result carrying the
                // exception's message, and the loop goes on.
                item = new ImportResult(false, 0, e.getMessage()).fail();
            }
            success += item.isOk() ? 1 : 0;
            result.append().current().copyValues(record).setValue("line_", row + 1)
                    .setValue("status_", item.getStatus().name())
                    .setValue("message_", item.getMessage()).setValue("uid_", item.getUid());
        }
        book.close();
        // total counts only the non-blank rows. With 10 such rows and 7 successes, total is 10 and
        // fail is 3.
        int total = result.size(), fail = total - success;
        // orElseInsert fills in a new record with the file name, the menu and the counts when the
        // query finds none.
        ImportFileEntity fileEntity = EntityOne.open(form, ImportFileEntity.class, where -> where.eq("1", "0"))
                .orElseInsert(item -> {
                    item.setMenu_code_(menuCode);
                    item.setFile_name_(fileName);
                    item.setImport_total_row_(total);
                    item.setSuccess_row_(total - fail);
                    item.setFail_row_(fail);
                });
        String message = String.format(Lang.as("导入 %s 行，成功 %s 行，失败 %s 行"), total, total - fail, fail);
        // The ResultMessage is marked ok only when no row failed.
        form.importAfter(form, result, fileEntity, new ResultMessage(fail == 0, message));
        setMessage(message);
    }

    private String fieldOf(String title) {
        for (var item : columns.entrySet()) {
            String name = item.getValue();
            // A title matches the full name, the name without one trailing '*', or the code, and
            // the first matching column wins. For code amount_ titled Amount*, the titles Amount*,
            // Amount and amount_ all give amount_.
            if (title.equals(name) || title.equals(name.replaceAll("\\*$", "")) || title.equals(item.getKey()))
                return item.getKey();
        }
        // An unknown title becomes the field name exactly as written.
        return title;
    }

    private static String text(Cell cell) {
        // Date cells are formatted as yyyy-MM-dd, so every imported date arrives in one form
        // whatever the cell displays.
        if (cell instanceof DateCell date)
            return new SimpleDateFormat("yyyy-MM-dd").format(date.getDate());
        return cell.getContents().trim();
    }

    /** An .xls of one row: the columns' titles. */
    private IPage template() {
        // An empty DataSet makes write emit only the caption row, and menuCode serves as both file
        // name and sheet title.
        return ExportExcelQueue.page(form, menuCode, menuCode, columns, new DataSet());
    }

    @Override
    public void output(HtmlWriter html) {
        getContent().addComponent(new UIComponent(null) {
            @Override
            public void output(HtmlWriter out) {
                // The form posts to menuCode.funcCode, and the template link adds ?template=1 to
                // the same address, which show recognises.
                String action = menuCode + "." + funcCode;
                out.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\" class=\"importExcel\">", escape(action));
                out.println("<p>%s：%s</p>", Lang.as("导入的列"), escape(String.join("、", columns.values())));
                out.println("<input type=\"file\" name=\"file\" accept=\".xls\" required>");
                out.println("<button type=\"submit\">%s</button>", Lang.as("导入"));
                out.println("<a href=\"%s?template=1\">%s</a>", escape(action), Lang.as("下载模板"));
                out.println("</form>");
                if (result != null)
                    outputResult(out);
            }
        });
        super.output(html);
    }

    private void outputResult(HtmlWriter out) {
        out.print("<table class=\"dataGrid importResult\"><thead><tr><th>%s</th>", Lang.as("行"));
        for (String name : columns.values())
            out.print("<th>%s</th>", UIComponent.escape(name));
        out.println("<th>%s</th><th>%s</th></tr></thead><tbody>", Lang.as("导入结果"), Lang.as("说明"));
        for (DataRow row : result) {
            out.print("<tr><td>%s</td>", row.getString("line_"));
            // Cells follow the column codes, so fields from titles that matched no column stay in
            // result but are not shown.
            for (String code : columns.keySet())
                out.print("<td>%s</td>", UIComponent.escape(row.getString(code)));
            // status_ holds the enum name 成功 or 失败, and the free-text message is escaped.
            out.println("<td>%s</td><td>%s</td></tr>", row.getString("status_"), UIComponent.escape(row.getString("message_")));
        }
        out.println("</tbody></table>");
    }
}
