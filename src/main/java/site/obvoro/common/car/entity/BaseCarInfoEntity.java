/*
 * Maps one vehicle record of a company to the MySQL table p_car_base, declaring its columns, the
 * hooks that stamp audit data, and the enums for its coded fields. Rows carry a generated UID_
 * under a unique index, while the entity key is the company number plus the plate number. The
 * insert and update hooks take the company, the user and fresh time values from the IHandle,
 * overwriting any values the caller set. Most data fields carry @History, with car_num_ as the
 * master field; the creator, updater, time and version fields do not. getHistoryLogger supplies a
 * logger tagged with the vehicle-management history type.
 */
package site.obvoro.common.car.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.other.exception.WorkingException;
import site.obvoro.common.my.entity.EntityHistoryLog;

/**
 * The entity key combines corp_no_ and car_num_, with corpNo = true marking the company part; the
 * unique index named PRIMARY is on the generated UID_ column instead.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "car_num_" }, corpNo = true)
@Table(name = BaseCarInfoEntity.Table, indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆信息基本表")
public class BaseCarInfoEntity extends CustomEntity {

    // Referenced by the @Table annotation below, so the table name is kept in one place.
    public static final String Table = "p_car_base";

    // The value is generated, so callers leave it unset on insert; the @EntityKey annotation names
    // corp_no_ and car_num_, not this id.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;

    // car_num_ is the only @History field marked master, and it is also half of the entity key.
    @Column(name = "车牌号", length = 20, nullable = false)
    @History(master = true)
    private String car_num_;

    @Column(name = "车牌颜色", length = 4, nullable = false)
    @History
    private Integer color_code_;

    @Column(name = "车辆颜色", length = 11, nullable = false)
    @History
    private String car_color_;

    @Column(name = "车辆识别码", length = 32, nullable = false)
    @History
    private String car_id_code_;// 车辆识别码

    @Column(name = "发动机编号", length = 20, nullable = false)
    @History
    private String engine_no_;// 发动机编号

    @Column(name = "车辆类型", length = 30, nullable = false)
    @History
    private String car_type_;// 车辆类型

    @Column(name = "车辆品牌", length = 30, nullable = true)
    @History
    private String car_brand_;// 车辆品牌

    @Column(name = "使用性质", length = 4, nullable = false)
    @History
    private CarNatureOfUse nature_of_use_;

    @Column(name = "所有人", length = 30, nullable = false)
    @History
    private String plate_name_;

    @Column(name = "注册日期", nullable = true)
    @History
    private FastDate registration_date_;

    @Column(name = "发证日期", nullable = false)
    @History
    private FastDate date_of_issue_;

    // Typed as FastDate but declared on a datetime column; certificate_date_ below does the same,
    // while the other date fields give no column definition.
    @Column(name = "强制报废期", nullable = false, columnDefinition = "datetime")
    @History
    private FastDate mandatory_scrap_date_;

    @Column(name = "发证机关", length = 30, nullable = true)
    @History
    private String issuing_authority_;

    @Column(name = "证芯编号", length = 30, nullable = true)
    @History
    private String chip_no_;

    @Column(name = "档案编号", length = 20, nullable = true)
    @History
    private String file_no_;

    @Column(name = "车辆能源类型", length = 20, nullable = false)
    @History
    private String car_energy_type_;

    @Column(name = "装备质量", length = 18, nullable = true)
    @History
    private Double preparation_quality_;

    @Column(name = "核定载重", length = 18, nullable = true)
    @History
    private Double approved_load_;

    @Column(name = "总质量", length = 18, nullable = true)
    @History
    private Double total_mass_;

    @Column(name = "车长", length = 18, nullable = true)
    @History
    private Double car_length_;

    @Column(name = "车高", length = 18, nullable = true)
    @History
    private Double car_height_;

    @Column(name = "车宽", length = 18, nullable = true)
    @History
    private Double car_width_;

    @Column(name = "所属人", length = 10, nullable = true)
    @History
    private String owner_;

    @Column(name = "道路运输证", length = 100, nullable = true)
    @History
    private String license_no_;

    @Column(name = "发证机关", length = 100, nullable = true)
    @History
    private String certificate_organ_;

    @Column(name = "发证日期", nullable = true, columnDefinition = "datetime")
    @History
    private FastDate certificate_date_;

    @Column(name = "闽卡通号", length = 30, nullable = true)
    @History
    private String cartoon_no_;

    @Column(name = "车辆结构", length = 4, nullable = true)
    @History
    private VehicleFabric vehicle_fabric_;

    @Column(name = "状态", length = 4, nullable = true)
    @History
    private CarStatus status_;

    @Column(name = "购置状态", length = 4, nullable = true)
    @History
    private AcquisitionStatus acquisition_status_;

    @Column(name = "经营类型", length = 4, nullable = true)
    @History
    private AffiliatedType affiliated_type_;

    @Column(name = "备注", length = 100, nullable = false)
    @History
    private String remark_;

    // The four audit fields below carry no @History annotation and are filled by the insert and
    // update hooks further down.
    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", nullable = true)
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", nullable = true)
    private Datetime update_time_;

    // onInsertPost sets this to 1 for every new row, and onUpdatePost does not touch it.
    @Column(name = "版本号", length = 10, nullable = true)
    @Version
    private Integer version_;// 乐观锁

    // Builds a new EntityHistoryLog on each call, tagged with HistoryType.车辆管理, so each caller
    // gets its own logger instance rather than a shared one.
    public HistoryLoggerImpl getHistoryLogger() {
        return new EntityHistoryLog(HistoryType.车辆管理);
    }

    // Fills the audit fields for a new record; corp_no_, both user fields and the version are
    // overwritten from the handle even if the caller set them.
    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first, so the assignments below are applied after whatever it does.
        super.onInsertPost(handle);
        // Two separate Datetime objects are built, so the create and update times can differ by
        // the moment between the two calls.
        this.setCreate_time_(new Datetime());
        this.setUpdate_time_(new Datetime());
        // Only a null registration date is replaced, by a freshly built FastDate; a date the
        // caller supplied is kept.
        if (this.getRegistration_date_() == null) {
            this.setRegistration_date_(new FastDate());
        }
        // The company comes from the handle, which ties the corp_no_ half of the entity key to the
        // handle's company.
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_user_(handle.getUserCode());
        this.setVersion_(1);
    }

    // Refreshes only the update fields and the company; create_user_, create_time_, the
    // registration date and the version are left as they are.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        // Re-applied on each update, so a company set by the caller is replaced by the handle's
        // company.
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Values of status_; unlike CarNatureOfUse, this enum has no parsing helper, so values are
    // used by constant directly.
    public enum CarStatus {
        /** 未使用 */
        未使用,
        /** 待审核 */
        待审核,
        /** 使用中 */
        使用中,
        /** 已拒绝 */
        已拒绝,
        /** 已停用 */
        已停用
    }

    // Declaration order matters: toNatureOfUse maps numeric strings to constants by position, so
    // inserting or reordering constants changes which value a given number yields.
    public enum CarNatureOfUse {
        营运, 非营运, 货运, 危化品运输;

        /**
         * Strict lookup: empty input, or any text that is not exactly a constant name, raises
         * WorkingException with a translated message. For example, "营运" returns 营运, while "0" or "
         * 营运" is rejected.
         */
        public static CarNatureOfUse get(String natureofuse) throws WorkingException {
            if (Utils.isEmpty(natureofuse)) {
                throw new WorkingException(Lang.as("使用性质不能为空"));
            }
            // Compares with name(), which is sensitive to case and whitespace; findFirst can stop
            // at the first hit because constant names are unique.
            Optional<CarNatureOfUse> opt = Arrays.stream(CarNatureOfUse.values())
                    .filter(item -> item.name().equals(natureofuse)).findFirst();
            if ((opt == null) || (opt.isEmpty())) {
                throw new WorkingException(String.format(Lang.as("错误的使用性质类型：%s"), natureofuse));
            }
            return opt.get();
        }

        /**
         * Lenient conversion: empty input gives 货运, a number is read as the constant's position,
         * and other text is read as a constant name.
         */
        public static CarNatureOfUse toNatureOfUse(String str) {
            if (Utils.isEmpty(str)) {
                return CarNatureOfUse.货运;
            }
            CarNatureOfUse[] naturs = CarNatureOfUse.values();
            Integer seq;
            try {
                // "0" gives 营运 and "3" gives 危化品运输. "4" or "-1" parse, but indexing outside the
                // array throws, and that error is caught the same way as a parse failure.
                seq = Integer.valueOf(str);
                return naturs[seq];
            } catch (Exception e) {
                // Reached for non-numeric text and for out-of-range numbers. valueOf throws
                // IllegalArgumentException for anything that is not a constant name, so "4" ends
                // here as an unchecked exception rather than a WorkingException.
                return CarNatureOfUse.valueOf(str);
            }
        }
    }

    // Values of vehicle_fabric_.
    public enum VehicleFabric {
        货车头, 挂车厢, 普通车辆
    }

    public enum Authtype {
        官方认证,
        企业认证
    }

    // Values of acquisition_status_; AffiliatedType below does the same for affiliated_type_.
    public enum AcquisitionStatus {
        全资, 贷款, 外部租赁, 未知
    }

    public enum AffiliatedType {
        自有, 租赁, 挂靠, 托管
    }

    // Pairs each plate colour with a numeric code and an English label; codes 7 and 8 are not
    // assigned, and 其他 with code 9 is the fallback of getCode(int).
    public enum ColorCode {
        蓝色(1, "BLUE"), 黄色(2, "YELLOW"), 黑色(3, "BLACK"), 白色(4, "WHITE"),
        渐变绿色(5, "GRADIENT_GREEN"), 黄绿色(6, "CHARTREUSE"), 其他(9, "UNDETERMINED");

        /**
         * Set once by the constructor and exposed only through the two getters below.
         */
        private Integer code;
        private String english_name;

        ColorCode(Integer code, String english_code) {
            this.code = code;
            this.english_name = english_code;
        }

        public Integer getCode() {
            return code;
        }

        public String getEnglish_name() {
            return english_name;
        }

        /**
         * Unboxes the stored Integer for a numeric match, so 2 gives 黄色; any unmatched value, such
         * as 0 or 7, gives 其他 instead of null. This static method overloads the instance getter
         * getCode().
         */
        public static ColorCode getCode(int colorCode) {
            return Stream.of(ColorCode.values()).filter(item -> item.getCode() == colorCode).findFirst()
                    .orElse(ColorCode.其他);
        }

        /**
         * Keys are codes as strings and values are constant names, kept in declaration order by
         * LinkedHashMap. For example, "1" maps to 蓝色 first and "9" to 其他 last. A new map is built
         * on each call, so changing it does not affect later calls.
         */
        public static Map<String, String> getCodeMap() {
            Map<String, String> map = new LinkedHashMap<>();
            Stream.of(ColorCode.values()).forEach(item -> map.put(String.valueOf(item.getCode()), item.name()));
            return map;
        }

        /**
         * The reverse of getCodeMap: constant name to code string, such as 渐变绿色 to "5", in the
         * same declaration order and built fresh on each call.
         */
        public static Map<String, String> getCodeByNameMap() {
            Map<String, String> map = new LinkedHashMap<>();
            Stream.of(ColorCode.values()).forEach(item -> map.put(item.name(), String.valueOf(item.getCode())));
            return map;
        }

        /**
         * Returns the seven codes 1 to 6 and 9 in a set whose iteration order is not fixed by
         * Collectors.toSet.
         */
        public static Set<Integer> getCodes() {
            return Stream.of(ColorCode.values()).map(item -> item.getCode()).collect(Collectors.toSet());
        }
    }

    // Plain accessors follow; the hooks above go through them, for example setCorp_no_ and
    // setVersion_.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCar_num_() {
        return car_num_;
    }

    public void setCar_num_(String car_num_) {
        this.car_num_ = car_num_;
    }

    public Integer getColor_code_() {
        return color_code_;
    }

    public void setColor_code_(Integer color_code_) {
        this.color_code_ = color_code_;
    }

    public String getCar_color_() {
        return car_color_;
    }

    public void setCar_color_(String car_color_) {
        this.car_color_ = car_color_;
    }

    public String getCar_id_code_() {
        return car_id_code_;
    }

    public void setCar_id_code_(String car_id_code_) {
        this.car_id_code_ = car_id_code_;
    }

    public String getEngine_no_() {
        return engine_no_;
    }

    public void setEngine_no_(String engine_no_) {
        this.engine_no_ = engine_no_;
    }

    public String getCar_type_() {
        return car_type_;
    }

    public void setCar_type_(String car_type_) {
        this.car_type_ = car_type_;
    }

    public String getCar_brand_() {
        return car_brand_;
    }

    public void setCar_brand_(String car_brand_) {
        this.car_brand_ = car_brand_;
    }

    public CarNatureOfUse getNature_of_use_() {
        return nature_of_use_;
    }

    public void setNature_of_use_(CarNatureOfUse nature_of_use_) {
        this.nature_of_use_ = nature_of_use_;
    }

    public String getPlate_name_() {
        return plate_name_;
    }

    public void setPlate_name_(String plate_name_) {
        this.plate_name_ = plate_name_;
    }

    public FastDate getRegistration_date_() {
        return registration_date_;
    }

    public void setRegistration_date_(FastDate registration_date_) {
        this.registration_date_ = registration_date_;
    }

    public FastDate getDate_of_issue_() {
        return date_of_issue_;
    }

    public void setDate_of_issue_(FastDate date_of_issue_) {
        this.date_of_issue_ = date_of_issue_;
    }

    public FastDate getMandatory_scrap_date_() {
        return mandatory_scrap_date_;
    }

    public void setMandatory_scrap_date_(FastDate mandatory_scrap_date_) {
        this.mandatory_scrap_date_ = mandatory_scrap_date_;
    }

    public String getIssuing_authority_() {
        return issuing_authority_;
    }

    public void setIssuing_authority_(String issuing_authority_) {
        this.issuing_authority_ = issuing_authority_;
    }

    public String getChip_no_() {
        return chip_no_;
    }

    public void setChip_no_(String chip_no_) {
        this.chip_no_ = chip_no_;
    }

    public String getFile_no_() {
        return file_no_;
    }

    public void setFile_no_(String file_no_) {
        this.file_no_ = file_no_;
    }

    public String getCar_energy_type_() {
        return car_energy_type_;
    }

    public void setCar_energy_type_(String car_energy_type_) {
        this.car_energy_type_ = car_energy_type_;
    }

    public Double getPreparation_quality_() {
        return preparation_quality_;
    }

    public void setPreparation_quality_(Double preparation_quality_) {
        this.preparation_quality_ = preparation_quality_;
    }

    public Double getApproved_load_() {
        return approved_load_;
    }

    public void setApproved_load_(Double approved_load_) {
        this.approved_load_ = approved_load_;
    }

    public Double getTotal_mass_() {
        return total_mass_;
    }

    public void setTotal_mass_(Double total_mass_) {
        this.total_mass_ = total_mass_;
    }

    public Double getCar_length_() {
        return car_length_;
    }

    public void setCar_length_(Double car_length_) {
        this.car_length_ = car_length_;
    }

    public Double getCar_height_() {
        return car_height_;
    }

    public void setCar_height_(Double car_height_) {
        this.car_height_ = car_height_;
    }

    public Double getCar_width_() {
        return car_width_;
    }

    public void setCar_width_(Double car_width_) {
        this.car_width_ = car_width_;
    }

    public String getOwner_() {
        return owner_;
    }

    public void setOwner_(String owner_) {
        this.owner_ = owner_;
    }

    public String getLicense_no_() {
        return license_no_;
    }

    public void setLicense_no_(String license_no_) {
        this.license_no_ = license_no_;
    }

    public String getCertificate_organ_() {
        return certificate_organ_;
    }

    public void setCertificate_organ_(String certificate_organ_) {
        this.certificate_organ_ = certificate_organ_;
    }

    public FastDate getCertificate_date_() {
        return certificate_date_;
    }

    public void setCertificate_date_(FastDate certificate_date_) {
        this.certificate_date_ = certificate_date_;
    }

    public String getCartoon_no_() {
        return cartoon_no_;
    }

    public void setCartoon_no_(String cartoon_no_) {
        this.cartoon_no_ = cartoon_no_;
    }

    public VehicleFabric getVehicle_fabric_() {
        return vehicle_fabric_;
    }

    public void setVehicle_fabric_(VehicleFabric vehicle_fabric_) {
        this.vehicle_fabric_ = vehicle_fabric_;
    }

    public CarStatus getStatus_() {
        return status_;
    }

    public void setStatus_(CarStatus status_) {
        this.status_ = status_;
    }

    public AcquisitionStatus getAcquisition_status_() {
        return acquisition_status_;
    }

    public void setAcquisition_status_(AcquisitionStatus acquisition_status_) {
        this.acquisition_status_ = acquisition_status_;
    }

    public AffiliatedType getAffiliated_type_() {
        return affiliated_type_;
    }

    public void setAffiliated_type_(AffiliatedType affiliated_type_) {
        this.affiliated_type_ = affiliated_type_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    // onInsertPost calls this with 1; other callers can pass any value, including null.
    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

}
