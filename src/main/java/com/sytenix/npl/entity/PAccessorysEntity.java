package com.sytenix.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An attachment (a kept picture or file) of a driver, car or captain: obj_code_ names the owner, type_ the kind
 * of owner and obj_type_ the kind of document; path_ is where the file is served. The enums are kept by ordinal.
 */
@Entity
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
@Table(name = "p_accessory")
public class PAccessorysEntity extends CustomEntity {

    /** The kind of owner of the attachment. */
    public enum Type {
        司机, 车辆, 车队长, 货主
    }

    /** In use; deleted; replaced by a newer one of its kind, which can be put back in use. */
    public enum Status {
        未删除, 删除, 替换
    }

    /** The kind of document. */
    public enum ObjType {
        身份证, 身份证反面, 驾驶证, 驾驶证副页面, 从业资格证, 行驶证, 行驶证反面, 道路运输证, 人车合影, 银行卡, 招投标文件, 托管协议,
        法人身份证, 法人身份证反面, 营业执照, 银行开户许可证, 指定收款人身份证, 指定收款人身份证反面, 指定收款人银行卡;

        /** The field that tells whether an owner has this document, in reports that compare owners. */
        public String getobjTypeName() {
            return "enclosure" + ordinal() + "_";
        }
    }

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "对象代码", length = 30, nullable = false)
    private String obj_code_;

    @Column(name = "对象类别", length = 11)
    private Integer type_;

    @Column(name = "附件类别", length = 11)
    private Integer obj_type_;

    @Column(name = "文件标识", length = 64)
    private String file_key_;

    @Column(name = "文件路径", length = 255)
    private String path_;

    @Column(name = "文件名称", length = 100)
    private String name_;

    @Column(name = "文件后缀", length = 10)
    private String suffix_;

    @Column(name = "文件大小", length = 20)
    private Long site_;

    @Column(name = "识别类别", length = 11)
    private Integer scan_type_;

    @Column(name = "身份证号", length = 30)
    private String identity_card_;

    @Column(name = "状态", length = 11)
    private Integer status_;

    @Column(name = "创建人员", length = 10)
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    @Column(name = "更新人员", length = 10)
    private String update_user_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    /** The MD5 of the text in hex, the key that tells one file's content from another's. */
    public static String getFileKeyMD5(String text) {
        return MD5.get(text);
    }
}
