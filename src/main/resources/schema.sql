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

-- Owners (货主) of the corp, each a user working for a customer (OwnerInfoEntity)
CREATE TABLE IF NOT EXISTS p_owner_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    owner_user_code_ VARCHAR(30) NOT NULL,
    owner_name_ VARCHAR(80) DEFAULT '',
    owner_phone_ VARCHAR(20) DEFAULT '',
    cus_code_ VARCHAR(30) DEFAULT '',
    UNIQUE KEY uk_owner_info (corp_no_, owner_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Captains and owners bound together, and the record of binding and unbinding
CREATE TABLE IF NOT EXISTS p_captain_owner_relation (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    captain_name_ VARCHAR(30) DEFAULT '',
    captain_phone_ VARCHAR(20) DEFAULT '',
    owner_user_code_ VARCHAR(30) NOT NULL,
    owner_name_ VARCHAR(80) DEFAULT '',
    owner_phone_ VARCHAR(20) DEFAULT '',
    status_ INT DEFAULT 0,
    shared_ratio_ DOUBLE DEFAULT 0,
    remark_ VARCHAR(100) DEFAULT '',
    create_time_ DATETIME NULL,
    update_time_ DATETIME NULL,
    UNIQUE KEY uk_captain_owner (corp_no_, captain_user_code_, owner_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS p_captain_relation_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) DEFAULT '',
    owner_user_code_ VARCHAR(30) DEFAULT '',
    operate_ INT DEFAULT 0,
    remark_ VARCHAR(100) DEFAULT '',
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Drivers and cars bound to captains (CaptainDriverBindingEntity, CaptainCarBindingEntity)
CREATE TABLE IF NOT EXISTS p_captain_driver_binding (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    driver_no_ VARCHAR(30) DEFAULT '',
    driver_user_code_ VARCHAR(30) NOT NULL,
    binding_status_ INT DEFAULT 0,
    binding_type_ INT DEFAULT 0,
    create_time_ DATETIME NULL,
    update_time_ DATETIME NULL,
    UNIQUE KEY uk_captain_driver (corp_no_, captain_user_code_, driver_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS p_captain_car_binding (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    car_no_ VARCHAR(30) NOT NULL,
    car_num_ VARCHAR(20) DEFAULT '',
    binding_status_ INT DEFAULT 0,
    create_time_ DATETIME NULL,
    UNIQUE KEY uk_captain_car (corp_no_, captain_user_code_, car_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Attachments of drivers, cars and captains (PAccessorysEntity); the files are kept in GridFS under path_
CREATE TABLE IF NOT EXISTS p_accessory (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    obj_code_ VARCHAR(30) NOT NULL,
    type_ INT DEFAULT 0,
    obj_type_ INT DEFAULT 0,
    file_key_ VARCHAR(64) DEFAULT '',
    path_ VARCHAR(255) DEFAULT '',
    name_ VARCHAR(100) DEFAULT '',
    suffix_ VARCHAR(10) DEFAULT '',
    site_ BIGINT DEFAULT 0,
    scan_type_ INT DEFAULT 0,
    identity_card_ VARCHAR(30) DEFAULT '',
    status_ INT DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    update_time_ DATETIME NULL,
    KEY ix_accessory_obj (corp_no_, obj_code_, obj_type_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Resource authorisation: a user's settings, and the captains granted to users
CREATE TABLE IF NOT EXISTS userinfo_open_auth (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(10) NOT NULL,
    CusAssignAuth_ TINYINT(1) DEFAULT 0,
    CarAssignAuth_ TINYINT(1) DEFAULT 0,
    CaptainAssignAuth_ TINYINT(1) DEFAULT 0,
    DriverAssignAuth_ TINYINT(1) DEFAULT 0,
    UNIQUE KEY uk_userinfo_open_auth (CorpNo_, UserCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS p_captain_resource_auth (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    status_ INT DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_date_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    update_date_ DATETIME NULL,
    UNIQUE KEY uk_captain_resource_auth (corp_no_, user_code_, captain_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Excel files imported through the pages (ImportFileEntity)
CREATE TABLE IF NOT EXISTS import_file (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    menu_code_ VARCHAR(50) DEFAULT '',
    file_name_ VARCHAR(100) DEFAULT '',
    import_total_row_ INT DEFAULT 0,
    success_row_ INT DEFAULT 0,
    fail_row_ INT DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Suppliers (SupInfoEntity) and their bank accounts; a settling captain is kept as a supplier too
CREATE TABLE IF NOT EXISTS supinfo (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(30) NOT NULL,
    ShortName_ VARCHAR(80) DEFAULT '',
    Name_ VARCHAR(80) DEFAULT '',
    PYCode_ VARCHAR(80) DEFAULT '',
    Contact_ VARCHAR(30) DEFAULT '',
    Address_ VARCHAR(255) DEFAULT '',
    Tel1_ VARCHAR(30) DEFAULT '',
    Mobile_ VARCHAR(20) DEFAULT '',
    SupAccountBank_ VARCHAR(100) DEFAULT '',
    SupAccountNo_ VARCHAR(30) DEFAULT '',
    Currency_ VARCHAR(10) DEFAULT '',
    InitAmount_ DOUBLE DEFAULT 0,
    SalesCode_ VARCHAR(10) DEFAULT '',
    Remark_ VARCHAR(255) DEFAULT '',
    InVine_ TINYINT(1) DEFAULT 0,
    Depute_ TINYINT(1) DEFAULT 0,
    ObjType_ VARCHAR(28) DEFAULT '',
    PayType_ INT DEFAULT 0,
    AllowCreatePart_ TINYINT(1) DEFAULT 0,
    Disable_ TINYINT(1) DEFAULT 0,
    GetLastUP_ TINYINT(1) DEFAULT 0,
    SupType_ INT DEFAULT 0,
    Accredit_ INT DEFAULT 0,
    UNIQUE KEY uk_supinfo (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sup_bank_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    SupCode_ VARCHAR(30) NOT NULL,
    It_ INT DEFAULT 0,
    Name_ VARCHAR(50) DEFAULT '',
    AccountBank_ VARCHAR(100) DEFAULT '',
    AccountNo_ VARCHAR(30) DEFAULT '',
    AppUser_ VARCHAR(10) DEFAULT '',
    AppDate_ DATETIME NULL,
    UpdateUser_ VARCHAR(10) DEFAULT '',
    UpdateDate_ DATETIME NULL,
    KEY ix_sup_bank_info (CorpNo_, SupCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Messages to users (MVDefaultSender)
CREATE TABLE IF NOT EXISTS my_message (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    UserCode_ VARCHAR(30) NOT NULL,
    FromUser_ VARCHAR(30) DEFAULT '',
    Subject_ VARCHAR(100) DEFAULT '',
    Content_ VARCHAR(500) DEFAULT '',
    Level_ INT DEFAULT 0,
    Status_ INT DEFAULT 0,
    AppDate_ DATETIME NULL,
    KEY ix_my_message_user (CorpNo_, UserCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Queueing sites' codes (ManageCodeEntity), kept by the data platform; codes are made elsewhere on it
CREATE TABLE IF NOT EXISTS manage_code (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(30) NOT NULL,
    use_unit_ VARCHAR(50) DEFAULT '',
    status_ INT DEFAULT 0,
    lon_ DOUBLE DEFAULT 0,
    lat_ DOUBLE DEFAULT 0,
    address_ VARCHAR(100) DEFAULT '',
    remark_ VARCHAR(100) DEFAULT '',
    enableTrade TINYINT(1) DEFAULT 0,
    enableDriverVerification TINYINT(1) DEFAULT 0,
    enableVehicleVerification TINYINT(1) DEFAULT 0,
    managerMaxNum INT DEFAULT 0,
    workspaceNum INT DEFAULT 0,
    workspaceRadius DOUBLE DEFAULT 0,
    lineUpNum INT DEFAULT 0,
    lineUpRadius DOUBLE DEFAULT 0,
    waitingTime INT DEFAULT 0,
    maxCompletionTime INT DEFAULT 0,
    minCompletionTime INT DEFAULT 0,
    retryInterval INT DEFAULT 0,
    noticeTitle VARCHAR(50) DEFAULT '',
    noticeMessage VARCHAR(200) DEFAULT '',
    dailyStartTime VARCHAR(10) DEFAULT '',
    businessHours VARCHAR(30) DEFAULT '',
    create_time_ DATETIME DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_manage_code (code_),
    KEY ix_manage_code_corp (corp_no_, create_time_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The managers of a site code (data platform); corp_no_ is the manager's own corp
CREATE TABLE IF NOT EXISTS manage_persons (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code_ VARCHAR(30) NOT NULL,
    corp_no_ VARCHAR(10) NOT NULL,
    manage_name_ VARCHAR(30) DEFAULT '',
    manage_phone_ VARCHAR(20) NOT NULL,
    status_ TINYINT(1) DEFAULT 1,
    create_time_ DATETIME DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_manage_persons (code_, manage_phone_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Drivers (DriverInfoEntity); a driver's user is a user of the platform (driver_user_code_)
CREATE TABLE IF NOT EXISTS p_driver_info (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    driver_no_ VARCHAR(20) NOT NULL,
    driver_user_code_ VARCHAR(30) DEFAULT '',
    driver_corp_no_ VARCHAR(10) DEFAULT '',
    driver_id_ VARCHAR(50) DEFAULT '',
    hr_code_ VARCHAR(10) DEFAULT '',
    name_ VARCHAR(30) DEFAULT '',
    phone_num_ VARCHAR(20) DEFAULT '',
    is_work_phone_ TINYINT(1) DEFAULT 0,
    identity_card_ VARCHAR(18) DEFAULT '',
    identity_address_ VARCHAR(100) DEFAULT '',
    identity_issuing_authority_ VARCHAR(30) DEFAULT '',
    start_time_ DATETIME NULL,
    end_time_ DATETIME NULL,
    patente_name_ VARCHAR(30) DEFAULT '',
    patente_no_ VARCHAR(20) DEFAULT '',
    license_type_ VARCHAR(28) DEFAULT '',
    license_address_ VARCHAR(100) DEFAULT '',
    license_first_time_ DATETIME NULL,
    license_start_time_ DATETIME NULL,
    license_end_time_ DATETIME NULL,
    archives_no_ VARCHAR(30) DEFAULT '',
    business_qualification_no_ VARCHAR(28) DEFAULT '',
    qualification_issuing_authority_ VARCHAR(30) DEFAULT '',
    qualification_start_date_ DATETIME NULL,
    qualification_end_date_ DATETIME NULL,
    status_ INT DEFAULT 0,
    auth_type_ INT NULL,
    auth_time_ DATETIME NULL,
    auth_account_ VARCHAR(10) DEFAULT '',
    work_status_ INT DEFAULT 0,
    type_ INT NULL,
    dept_code_ VARCHAR(28) DEFAULT '',
    payee_no_ VARCHAR(20) DEFAULT '',
    source_ VARCHAR(10) DEFAULT '',
    plate_number_ VARCHAR(20) DEFAULT '',
    scan_type_ INT NULL,
    driver_status_ INT NULL,
    edition_ INT NULL,
    detection_notes_ VARCHAR(200) DEFAULT '',
    remark_ VARCHAR(100) DEFAULT '',
    bank_card_ VARCHAR(30) DEFAULT '',
    bank_phone_num_ VARCHAR(11) DEFAULT '',
    bank_gateways_ VARCHAR(100) DEFAULT '',
    enable_designated_ TINYINT(1) DEFAULT 0,
    designated_bank_name_ VARCHAR(10) DEFAULT '',
    designated_identity_card_ VARCHAR(18) DEFAULT '',
    designated_identity_address_ VARCHAR(100) DEFAULT '',
    designated_identity_issuing_authority_ VARCHAR(30) DEFAULT '',
    designated_identity_valid_start_ DATETIME NULL,
    designated_identity_valid_end_ DATETIME NULL,
    designated_bank_card_ VARCHAR(30) DEFAULT '',
    designated_bank_phone_num_ VARCHAR(11) DEFAULT '',
    designated_bank_gateways_ VARCHAR(100) DEFAULT '',
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    update_time_ DATETIME NULL,
    version_ INT DEFAULT 1,
    UNIQUE KEY uk_driver_info (corp_no_, driver_no_),
    KEY ix_driver_info_user (corp_no_, driver_user_code_),
    KEY ix_driver_info_phone (corp_no_, phone_num_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Drivers a user may see when driver authorisation is on (DriverResourceAuthEntity)
CREATE TABLE IF NOT EXISTS driver_resource_auth (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    user_code_ VARCHAR(10) NOT NULL,
    driver_no_ VARCHAR(20) NOT NULL,
    identity_card_ VARCHAR(18) DEFAULT '',
    status_ INT DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_date_ DATETIME NULL,
    update_user_ VARCHAR(10) DEFAULT '',
    update_date_ DATETIME NULL,
    UNIQUE KEY uk_driver_resource_auth (corp_no_, user_code_, driver_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Drivers related with corporations, kept by the DPL stand-in (LocalDriverRelatedModify)
CREATE TABLE IF NOT EXISTS p_driver_related (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    driver_user_code_ VARCHAR(30) NOT NULL,
    related_corporation_ VARCHAR(10) NOT NULL,
    related_corporation_status_ INT DEFAULT 0,
    driver_information_ TINYINT(1) DEFAULT 0,
    disable_ TINYINT(1) DEFAULT 0,
    sync_driver_data_ TINYINT(1) DEFAULT 0,
    UNIQUE KEY uk_driver_related (driver_user_code_, related_corporation_)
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

-- The binding's end and remark, kept by the binding pages (SvrDriverCarBindingBase, SvrPDriverBindingRecord)
ALTER TABLE p_driver_binding_record ADD COLUMN IF NOT EXISTS unbinding_date_ DATETIME NULL,
    ADD COLUMN IF NOT EXISTS remark_ VARCHAR(100) DEFAULT '';

-- Who added a vehicle (the missing-attachment list shows a user the vehicles they added)
ALTER TABLE p_car_registration ADD COLUMN IF NOT EXISTS create_user_ VARCHAR(10) DEFAULT '',
    ADD COLUMN IF NOT EXISTS create_time_ DATETIME NULL;

-- Truck heads bound to trailers (SvrCarHeadBodyBinding), one row a pair
CREATE TABLE IF NOT EXISTS p_car_binding (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    car_no_ VARCHAR(20) NOT NULL,
    car_num_ VARCHAR(20) NOT NULL,
    binding_no_ VARCHAR(20) NOT NULL,
    binding_num_ VARCHAR(20) NOT NULL,
    binding_date_ DATETIME NULL,
    current_binding_ TINYINT(1) DEFAULT 0,
    remark_ VARCHAR(100) DEFAULT '',
    UNIQUE KEY uk_car_binding (corp_no_, car_no_, binding_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Each binding and unbinding of a trailer to a truck head (TrailerBindingRecordEntity)
CREATE TABLE IF NOT EXISTS p_trailer_binding_record (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    car_no_ VARCHAR(20) DEFAULT '',
    car_num_ VARCHAR(20) DEFAULT '',
    trailer_no_ VARCHAR(20) DEFAULT '',
    trailer_num_ VARCHAR(20) DEFAULT '',
    action_ INT DEFAULT 0,
    source_ INT NULL,
    remark_ VARCHAR(100) DEFAULT '',
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    KEY ix_trailer_binding_record (corp_no_, car_num_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- QR codes of the CSP server (QRCodeEntity, stand-in LocalQRCode)
CREATE TABLE IF NOT EXISTS qr_code (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    code_ VARCHAR(30) NOT NULL,
    name_ VARCHAR(50) DEFAULT '',
    data_ VARCHAR(500) DEFAULT '',
    class_ VARCHAR(100) DEFAULT '',
    expiration_time_ DATETIME NULL,
    UNIQUE KEY uk_qr_code (code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Repair settlements of vehicles, kept by the repair module of the platform (SvrPCarRegistration.queryCarAndRepair,
-- SvrCarBusiness.searchCarActions)
CREATE TABLE IF NOT EXISTS p_repair_settle (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    tb_no_ VARCHAR(20) NOT NULL,
    tb_date_ DATETIME NULL,
    car_num_ VARCHAR(20) DEFAULT '',
    amount_ DOUBLE DEFAULT 0,
    is_receive_ TINYINT(1) DEFAULT 0,
    status_ INT DEFAULT 0,
    UNIQUE KEY uk_repair_settle (corp_no_, tb_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Expense reimbursement lines (ChargeReimbursedBEntity), read by CusCostSummaryQueue
CREATE TABLE IF NOT EXISTS ChargeReimbursedB (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    TBNo_ VARCHAR(20) NOT NULL,
    It_ INT NOT NULL,
    TCNo_ VARCHAR(20) DEFAULT '',
    CusNo_ VARCHAR(10) DEFAULT '',
    DriverNo_ VARCHAR(20) DEFAULT '',
    CarNo_ VARCHAR(20) DEFAULT '',
    Remark_ VARCHAR(200) DEFAULT '',
    UNIQUE KEY uk_chargereimbursedb (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Monthly cost summary per customer, driver and car (CostSummaryEntity), kept by CusCostSummaryQueue
CREATE TABLE IF NOT EXISTS t_cost_summary (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    ym_ INT NOT NULL,
    tb_ VARCHAR(4) NOT NULL,
    tb_no_ VARCHAR(30) NOT NULL,
    cus_code_ VARCHAR(10) NOT NULL,
    cus_name_ VARCHAR(30) DEFAULT '',
    driver_code_ VARCHAR(20) NOT NULL,
    driver_name_ VARCHAR(30) DEFAULT '',
    car_code_ VARCHAR(20) NOT NULL,
    car_num_ VARCHAR(20) DEFAULT '',
    subject_ VARCHAR(200) DEFAULT '',
    ar_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    ap_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    ar_adjust_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    ap_adjust_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    cost_direct_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    cost_indirect_amount_ DECIMAL(18,4) NOT NULL DEFAULT 0,
    created_user_ VARCHAR(10) DEFAULT '',
    created_time_ DATETIME NULL,
    UNIQUE KEY index1_ (corp_no_, ym_, tb_no_, cus_code_, driver_code_, car_code_),
    KEY index2_ (corp_no_, ym_, cus_code_, tb_no_),
    KEY index3_ (corp_no_, ym_, driver_code_, tb_no_),
    KEY index4_ (corp_no_, ym_, car_code_, tb_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The operation log (HistoryLevel): level and type by ordinal
CREATE TABLE IF NOT EXISTS history_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    level_ INT DEFAULT 0,
    type_ INT DEFAULT 0,
    content_ VARCHAR(500) DEFAULT '',
    user_code_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    KEY ix_history_log (corp_no_, type_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The day's last document number of each type in each corp (BuildTBNo)
CREATE TABLE IF NOT EXISTS tb_no_sequence (
    corp_no_ VARCHAR(10) NOT NULL,
    tb_ VARCHAR(4) NOT NULL,
    day_ VARCHAR(8) NOT NULL,
    seq_ INT NOT NULL,
    PRIMARY KEY (corp_no_, tb_, day_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Records of Excel imports (ImportLogEntity)
CREATE TABLE IF NOT EXISTS p_import_log (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    tb_no_ VARCHAR(20) NOT NULL,
    file_name_ VARCHAR(100) DEFAULT '',
    import_type_ INT DEFAULT 0,
    import_total_ INT DEFAULT 0,
    amount_ DOUBLE DEFAULT 0,
    invoice_amount_ DOUBLE DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    UNIQUE KEY uk_import_log (corp_no_, tb_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Each binding and unbinding of a driver and a captain (CaptainDriverBindHistoryEntity)
CREATE TABLE IF NOT EXISTS p_captain_driver_bind_history (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    captain_user_code_ VARCHAR(30) NOT NULL,
    driver_user_code_ VARCHAR(30) NOT NULL,
    driver_no_ VARCHAR(30) DEFAULT '',
    operate_type_ INT DEFAULT 0,
    binding_status_ INT DEFAULT 0,
    create_user_ VARCHAR(10) DEFAULT '',
    create_time_ DATETIME NULL,
    KEY ix_captain_driver_bind_history (corp_no_, driver_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Employees' records (PhrEntity) beyond the columns the departments read
ALTER TABLE p_hr ADD COLUMN IF NOT EXISTS Position_ VARCHAR(10) DEFAULT '',
    ADD COLUMN IF NOT EXISTS IDNumber_ VARCHAR(18) DEFAULT '',
    ADD COLUMN IF NOT EXISTS IDAddress_ VARCHAR(100) DEFAULT '',
    ADD COLUMN IF NOT EXISTS ContractType_ INT NULL,
    ADD COLUMN IF NOT EXISTS EntryDate_ DATETIME NULL,
    ADD COLUMN IF NOT EXISTS QuitDate_ DATETIME NULL,
    ADD COLUMN IF NOT EXISTS SeniorManage_ TINYINT(1) DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Remark_ VARCHAR(100) DEFAULT '';

-- Employees' positions (PhrPositionEntity)
CREATE TABLE IF NOT EXISTS p_hr_position (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ VARCHAR(10) NOT NULL,
    Code_ VARCHAR(10) NOT NULL,
    Name_ VARCHAR(30) DEFAULT '',
    Remark_ VARCHAR(100) DEFAULT '',
    UNIQUE KEY uk_hr_position (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The periods in which a driver had a type (SvrDriverTypeChangeRecord); the open one has no end
CREATE TABLE IF NOT EXISTS p_driver_type_change_record (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    driver_user_code_ VARCHAR(30) NOT NULL,
    type_ INT DEFAULT 0,
    start_time_ DATETIME NULL,
    end_time_ DATETIME NULL,
    create_user_ VARCHAR(10) DEFAULT '',
    KEY ix_driver_type_change (corp_no_, driver_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Cargo orders and the cars sent for them, kept by the shipping and dispatching modules (SvrCargoOrderBase,
-- SvrArrangeCarBase)
CREATE TABLE IF NOT EXISTS p_cargo_order (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    cargo_no_ VARCHAR(30) NOT NULL,
    UNIQUE KEY uk_cargo_order (corp_no_, cargo_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS p_arrange_car (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_no_ VARCHAR(10) NOT NULL,
    cargo_no_ VARCHAR(30) NOT NULL,
    car_no_ VARCHAR(20) DEFAULT '',
    driver_no_ VARCHAR(20) DEFAULT '',
    arrange_car_status_ INT DEFAULT 0,
    KEY ix_arrange_car (corp_no_, cargo_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The pictures that drivers send with the watermark camera app (DPL stand-in LocalWatermarkCamera); info_ is JSON
-- with the address_ where it was taken, category_ 0 未分类, 1 装货磅单, 2 卸货磅单
CREATE TABLE IF NOT EXISTS p_watermark_camera (
    UID_ INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    driver_user_code_ VARCHAR(30) NOT NULL,
    src_ VARCHAR(255) DEFAULT '',
    category_ INT DEFAULT 0,
    remark_ VARCHAR(100) DEFAULT '',
    user_name_ VARCHAR(30) DEFAULT '',
    info_ VARCHAR(500) DEFAULT '',
    create_time_ DATETIME NULL,
    KEY ix_watermark_camera (driver_user_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A company's contact (OurInfoEntity)
ALTER TABLE ourinfo ADD COLUMN IF NOT EXISTS Contact_ VARCHAR(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS Tel_ VARCHAR(20) DEFAULT '';

-- When a driver's data was handed in for review (the driver list's 提交时间 and order)
ALTER TABLE p_driver_info ADD COLUMN IF NOT EXISTS post_time_ DATETIME NULL;
