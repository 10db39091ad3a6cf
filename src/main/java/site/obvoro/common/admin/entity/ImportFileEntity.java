/*
 * One row per imported file. The key is the corp and the generated UID, so importing the same file
 * twice leaves two rows. The insert hook stamps the creator and the time. With no update hook,
 * later saves leave those two fields as first written. Setters cover the page, the file name and
 * the row counts.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An Excel file imported through a page (ImportExcelPage): its name, the page and how many rows went in.
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "import_file")
public class ImportFileEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // The menu code of the importing page, up to 50 characters, which tells which import a row
    // belongs to.
    @Column(name = "菜单代码", length = 50)
    private String menu_code_;

    @Column(name = "文件名称", length = 100)
    private String file_name_;

    // The total, success and failure counts are separate columns, and nothing here keeps them
    // consistent. A caller importing 10 rows with 2 rejected would set 10, 8 and 2.
    @Column(name = "导入总行数", length = 11)
    private Integer import_total_row_;

    @Column(name = "成功行数", length = 11)
    private Integer success_row_;

    @Column(name = "失败行数", length = 11)
    private Integer fail_row_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    // Only insert is hooked. The creator and the time are never refreshed when the row is updated.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    public String getFile_name_() {
        return file_name_;
    }

    public Integer getImport_total_row_() {
        return import_total_row_;
    }

    public void setMenu_code_(String menu_code_) {
        this.menu_code_ = menu_code_;
    }

    public void setFile_name_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public void setImport_total_row_(Integer import_total_row_) {
        this.import_total_row_ = import_total_row_;
    }

    public void setSuccess_row_(Integer success_row_) {
        this.success_row_ = success_row_;
    }

    public void setFail_row_(Integer fail_row_) {
        this.fail_row_ = fail_row_;
    }
}
