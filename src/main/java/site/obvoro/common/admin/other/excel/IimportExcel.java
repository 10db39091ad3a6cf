package site.obvoro.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;

import site.obvoro.common.admin.entity.ImportFileEntity;

/**
 * A page that imports rows from an Excel file through ImportExcelPage: importExcel shows the page (and takes the
 * file sent to it), importBefore runs once, importExecute once a row, importAfter once with every row's result.
 */
public interface IimportExcel extends IForm {
    IPage importExcel() throws Exception;

    void importBefore(IHandle handle) throws Exception;

    ImportResult importExecute(IHandle handle, DataRow dataRow);

    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage)
            throws Exception;
}
