-- Tables of the program. Safe to run again: nothing is created twice, nothing is dropped.
-- Text columns default to '' and may hold NULL (an entity field left null clears the column).

CREATE FUNCTION IF NOT EXISTS len(s TEXT) RETURNS INT DETERMINISTIC RETURN CHAR_LENGTH(s);

-- Companies and users (sign-in stand-in: app.corpNo / app.userCode)
CREATE TABLE IF NOT EXISTS ourinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    ShortName_ VARCHAR(30) DEFAULT '',
    Name_ VARCHAR(80) DEFAULT '',
    Status_ INT DEFAULT 0,
    IsGroup_ TINYINT(1) DEFAULT 0,
    UNIQUE KEY uk_ourinfo (CorpNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS userinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(30) DEFAULT '',
    DeptCode_ VARCHAR(28) DEFAULT '',
    Mobile_ VARCHAR(20) DEFAULT '',
    UNIQUE KEY uk_userinfo (Code_),
    KEY ix_userinfo_corp (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Departments (DeptEntity); codes grow by four characters a level
CREATE TABLE IF NOT EXISTS dept (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(28) NOT NULL,
    Name_ VARCHAR(30) DEFAULT '',
    Remark_ VARCHAR(100) DEFAULT '',
    Disable_ TINYINT(1) DEFAULT 0,
    Depute_ TINYINT(1) DEFAULT 0,
    Amount_ DECIMAL(18,4) DEFAULT 0,
    EfficiencyCoefficient_ DOUBLE DEFAULT 0,
    Assignee_ VARCHAR(10) DEFAULT '',
    ProcCode_ VARCHAR(10) DEFAULT '',
    AppUser_ VARCHAR(10) DEFAULT '',
    AppDate_ DATETIME NULL,
    UpdateUser_ VARCHAR(10) DEFAULT '',
    UpdateDate_ DATETIME NULL,
    UpdateKey_ VARCHAR(38) DEFAULT '',
    UNIQUE KEY uk_dept (CorpNo_, Code_),
    KEY ix_dept_name (CorpNo_, Name_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The fleet side of a department (FplDeptEntity)
CREATE TABLE IF NOT EXISTS fpl_dept (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    dept_code_ VARCHAR(28) NOT NULL,
    fleet_ TINYINT(1) DEFAULT 0,
    affiliated_type_ INT NULL,
    contacts_ VARCHAR(20) DEFAULT '',
    phone_num_ VARCHAR(20) DEFAULT '',
    captain_user_code_ VARCHAR(30) DEFAULT '',
    captain_token_ VARCHAR(50) DEFAULT '',
    UNIQUE KEY uk_fpl_dept (corp_no_, dept_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Fleet captains (CarCaptainInfoEntity)
CREATE TABLE IF NOT EXISTS p_car_captain_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    captain_name_ VARCHAR(30) DEFAULT '',
    captain_phone_ VARCHAR(20) DEFAULT '',
    identity_card_ VARCHAR(30) DEFAULT '',
    identity_address_ VARCHAR(100) DEFAULT '',
    valid_start_ DATETIME NULL,
    valid_end_ DATETIME NULL,
    bank_card_ VARCHAR(30) DEFAULT '',
    bank_cnaps_ VARCHAR(30) DEFAULT '',
    bank_area1_ VARCHAR(30) DEFAULT '',
    bank_area2_ VARCHAR(30) DEFAULT '',
    bank_name_ VARCHAR(50) DEFAULT '',
    bank_gateways_ VARCHAR(100) DEFAULT '',
    bank_phone_ VARCHAR(20) DEFAULT '',
    register_time_ DATETIME NULL,
    sup_code_ VARCHAR(10) DEFAULT '',
    remark_ VARCHAR(100) DEFAULT '',
    register_status_ INT DEFAULT 0,
    payment_type_ INT DEFAULT 0,
    captain_status_ INT DEFAULT 0,
    captain_type_ INT DEFAULT 0,
    payment_method_ INT DEFAULT 0,
    is_invoice_apply_ TINYINT(1) DEFAULT 0,
    fleet_num_code_ VARCHAR(28) DEFAULT '',
    create_time_ DATETIME NULL,
    create_user_ VARCHAR(10) DEFAULT '',
    update_time_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    UNIQUE KEY uk_car_captain (corp_no_, captain_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Department prefixes a user may see when user accreditation is on (SvrDept.download)
CREATE TABLE IF NOT EXISTS UserAccredit (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(10) NOT NULL,
    ObjCode_ VARCHAR(28) NOT NULL,
    UNIQUE KEY uk_user_accredit (CorpNo_, UserCode_, ObjCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Employees (SvrDept.getDeptAndHRList)
CREATE TABLE IF NOT EXISTS p_hr (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(30) DEFAULT '',
    DeptCode_ VARCHAR(28) DEFAULT '',
    WorkStatus_ INT DEFAULT 0,
    Mobile_ VARCHAR(20) DEFAULT '',
    UNIQUE KEY uk_p_hr (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Document heads whose department code follows a department's repair (SvrDept.replaceDeptCode)
CREATE TABLE IF NOT EXISTS TranD2H (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    DeptCode_ VARCHAR(28) DEFAULT '',
    KEY ix_trand2h (CorpNo_, DeptCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS APDeptH (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    DeptCode_ VARCHAR(28) DEFAULT '',
    KEY ix_apdepth (CorpNo_, DeptCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS TranC2H (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    DeptCode_ VARCHAR(28) DEFAULT '',
    KEY ix_tranc2h (CorpNo_, DeptCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Company options (CorpOption: MyGroupCorpNo, EnableBusiCenterMode, EnableUserAccredit, ...)
CREATE TABLE IF NOT EXISTS corp_options (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(40) NOT NULL,
    Value_ VARCHAR(100) DEFAULT '',
    UNIQUE KEY uk_corp_options (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Object types (TAppObjType); department codes are made under 1005
CREATE TABLE IF NOT EXISTS ObjType (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(28) NOT NULL,
    PCode_ VARCHAR(28) DEFAULT '',
    Name_ VARCHAR(50) DEFAULT '',
    Remark_ VARCHAR(100) DEFAULT '',
    AppUser_ VARCHAR(10) DEFAULT '',
    AppDate_ DATETIME NULL,
    UNIQUE KEY uk_objtype (CorpNo_, Code_),
    KEY ix_objtype_parent (CorpNo_, PCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Process outsourcing orders (TAppProcDepute): heads per department and date, bodies with unit prices
CREATE TABLE IF NOT EXISTS ProcDeputeH (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    TBDate_ DATE NOT NULL,
    DeptCode_ VARCHAR(28) DEFAULT '',
    Remark_ VARCHAR(100) DEFAULT '',
    UNIQUE KEY uk_procdeputeh (CorpNo_, TBNo_),
    KEY ix_procdeputeh_dept (CorpNo_, DeptCode_, TBDate_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ProcDeputeB (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    It_ INT NOT NULL,
    PartCode_ VARCHAR(30) DEFAULT '',
    Desc_ VARCHAR(100) DEFAULT '',
    Spec_ VARCHAR(100) DEFAULT '',
    Unit_ VARCHAR(10) DEFAULT '',
    ProcCode_ VARCHAR(10) DEFAULT '',
    Num_ DECIMAL(18,4) DEFAULT 0,
    OriUP_ DECIMAL(18,4) DEFAULT 0,
    OriAmount_ DECIMAL(18,4) DEFAULT 0,
    Remark_ VARCHAR(100) DEFAULT '',
    UNIQUE KEY uk_procdeputeb (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Customers (CusInfoEntity); a settling captain is kept as a customer too
CREATE TABLE IF NOT EXISTS cusinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    ShortName_ VARCHAR(80) DEFAULT '',
    Name_ VARCHAR(80) DEFAULT '',
    ObjType_ VARCHAR(28) DEFAULT '',
    PYCode_ VARCHAR(80) DEFAULT '',
    Contact_ VARCHAR(30) DEFAULT '',
    Address_ VARCHAR(255) DEFAULT '',
    Tel1_ VARCHAR(30) DEFAULT '',
    Mobile_ VARCHAR(20) DEFAULT '',
    SalesCode_ VARCHAR(10) DEFAULT '',
    Currency_ VARCHAR(10) DEFAULT '',
    InitAmount_ DOUBLE DEFAULT 0,
    Remark_ VARCHAR(255) DEFAULT '',
    Final_ TINYINT(1) DEFAULT 0,
    Accredit_ INT DEFAULT 0,
    UNIQUE KEY uk_cusinfo (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Vehicles (PCarRegistrationEntity): a plate once per corp; types and statuses by ordinal
CREATE TABLE IF NOT EXISTS p_car_registration (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    car_no_ VARCHAR(20) NOT NULL,
    car_num_ VARCHAR(20) NOT NULL,
    color_code_ INT NULL,
    car_color_ VARCHAR(20) DEFAULT '',
    nature_of_use_ INT NULL,
    car_type_ VARCHAR(30) DEFAULT '',
    car_brand_ VARCHAR(30) DEFAULT '',
    model_number_ VARCHAR(30) DEFAULT '',
    plate_name_ VARCHAR(30) DEFAULT '',
    car_id_code_ VARCHAR(32) DEFAULT '',
    engine_no_ VARCHAR(20) DEFAULT '',
    registration_date_ DATETIME NULL,
    date_of_issue_ DATETIME NULL,
    mandatory_scrap_date_ DATETIME NULL,
    issuing_authority_ VARCHAR(30) DEFAULT '',
    chip_no_ VARCHAR(30) DEFAULT '',
    car_energy_type_ VARCHAR(20) DEFAULT '',
    approved_load_ DOUBLE NULL,
    total_mass_ DOUBLE NULL,
    preparation_quality_ DOUBLE NULL,
    car_length_ DOUBLE NULL,
    car_width_ DOUBLE NULL,
    car_height_ DOUBLE NULL,
    certificate_organ_ VARCHAR(100) DEFAULT '',
    transport_no_ VARCHAR(100) DEFAULT '',
    license_no_ VARCHAR(100) DEFAULT '',
    certificate_date_ DATETIME NULL,
    trans_lic_years_ INT NULL,
    owner_ VARCHAR(10) DEFAULT '',
    cartoon_no_ VARCHAR(30) DEFAULT '',
    fleet_num_ VARCHAR(28) DEFAULT '',
    load_status_ INT DEFAULT 0,
    vehicle_fabric_ INT NULL,
    status_ INT DEFAULT 0,
    auth_type_ INT DEFAULT 0,
    acquisition_status_ INT NULL,
    affiliated_type_ INT NULL,
    cost_type_ INT DEFAULT 0,
    gps_platform_ VARCHAR(20) DEFAULT '',
    debt_obj_ VARCHAR(30) DEFAULT '',
    sort_ INT DEFAULT 0,
    remark_ VARCHAR(100) DEFAULT '',
    car_id_ INT NULL,
    to_traffic_bureau_ TINYINT(1) DEFAULT 0,
    qr_code_ VARCHAR(30) DEFAULT '',
    driver_user_code_ VARCHAR(30) DEFAULT '',
    driver_corp_no_ VARCHAR(10) DEFAULT '',
    UNIQUE KEY uk_car_registration (corp_no_, car_no_),
    KEY ix_car_registration_num (corp_no_, car_num_),
    KEY ix_car_registration_plate (car_num_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Basic vehicle information (BaseCarInfoEntity)
CREATE TABLE IF NOT EXISTS p_car_base (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    car_num_ VARCHAR(20) NOT NULL,
    color_code_ INT NULL,
    car_color_ VARCHAR(11) DEFAULT '',
    car_id_code_ VARCHAR(32) DEFAULT '',
    engine_no_ VARCHAR(20) DEFAULT '',
    car_type_ VARCHAR(30) DEFAULT '',
    car_brand_ VARCHAR(30) DEFAULT '',
    nature_of_use_ INT NULL,
    plate_name_ VARCHAR(30) DEFAULT '',
    registration_date_ DATE NULL,
    date_of_issue_ DATE NULL,
    mandatory_scrap_date_ DATETIME NULL,
    issuing_authority_ VARCHAR(30) DEFAULT '',
    chip_no_ VARCHAR(30) DEFAULT '',
    file_no_ VARCHAR(20) DEFAULT '',
    car_energy_type_ VARCHAR(20) DEFAULT '',
    preparation_quality_ DOUBLE NULL,
    approved_load_ DOUBLE NULL,
    total_mass_ DOUBLE NULL,
    car_length_ DOUBLE NULL,
    car_height_ DOUBLE NULL,
    car_width_ DOUBLE NULL,
    owner_ VARCHAR(10) DEFAULT '',
    license_no_ VARCHAR(100) DEFAULT '',
    certificate_organ_ VARCHAR(100) DEFAULT '',
    certificate_date_ DATETIME NULL,
    cartoon_no_ VARCHAR(30) DEFAULT '',
    vehicle_fabric_ INT NULL,
    status_ INT NULL,
    acquisition_status_ INT NULL,
    affiliated_type_ INT NULL,
    remark_ VARCHAR(100) DEFAULT '',
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    update_time_ DATETIME NULL,
    version_ INT DEFAULT 1,
    UNIQUE KEY uk_car_base (corp_no_, car_num_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Car types (CarTypeEntity), numbered from 1001 in each corp
CREATE TABLE IF NOT EXISTS p_car_type (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(10) NOT NULL,
    name_ VARCHAR(30) DEFAULT '',
    enable_ TINYINT(1) DEFAULT 1,
    UNIQUE KEY uk_car_type (corp_no_, code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Categories (CategoryEntity) under the code of their type; corp 000000 holds the common ones (ApiCategoryCommon)
CREATE TABLE IF NOT EXISTS category (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(20) NOT NULL,
    parent_code_ VARCHAR(20) DEFAULT '',
    name_ VARCHAR(30) DEFAULT '',
    disable_ TINYINT(1) DEFAULT 0,
    UNIQUE KEY uk_category (corp_no_, code_),
    KEY ix_category_parent (corp_no_, parent_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Vehicles a user may see when car authorisation is on (CarResourceAuthEntity)
CREATE TABLE IF NOT EXISTS car_resource_auth (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(10) NOT NULL,
    car_num_ VARCHAR(20) NOT NULL,
    status_ INT DEFAULT 0,
    UNIQUE KEY uk_car_resource_auth (corp_no_, user_code_, car_num_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Drivers bound to vehicles (SvrPCarRegistrationSubBaseSearch reads a driver's current bindings)
CREATE TABLE IF NOT EXISTS p_driver_binding_record (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    car_no_ VARCHAR(20) NOT NULL,
    driver_no_ VARCHAR(20) DEFAULT '',
    driver_user_code_ VARCHAR(30) DEFAULT '',
    binding_status_ INT DEFAULT 0,
    current_binding_ TINYINT(1) DEFAULT 0,
    binding_date_ DATETIME NULL,
    KEY ix_driver_binding_car (corp_no_, car_no_),
    KEY ix_driver_binding_driver (driver_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
