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
