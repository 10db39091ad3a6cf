// Stand-in for the summer framework's Excel export template: its columns written to a sheet, captions first, then a
// line for each record of the data set.
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class ExcelTemplate {
    private List<StringColumn> columns = new ArrayList<>();
    private String fileName;
    private DataSet dataSet;

    public List<StringColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<StringColumn> columns) {
        this.columns = columns;
    }

    public void addColumn(StringColumn column) {
        columns.add(column);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void output(WritableSheet sheet) throws WriteException {
        for (int col = 0; col < columns.size(); col++)
            sheet.addCell(new Label(col, 0, columns.get(col).getName()));
        int row = 1;
        for (DataRow record : dataSet) {
            for (int col = 0; col < columns.size(); col++)
                sheet.addCell(new Label(col, row, record.getString(columns.get(col).getCode())));
            row++;
        }
    }
}
