-- The corp and user of the sign-in stand-in (app.corpNo, app.userCode). Safe to run again.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('164003', '示范物流', '示范物流有限公司', 1);
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_) VALUES ('164003', '16400301', '管理员');
-- The platform corp (DPL, the driver home): drivers' own users and the platform's drivers are kept under it.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('220701', '物流平台', '物流平台（司机之家）', 1);
-- One user for each role the pages branch on (RolePassport): 16400301 an ordinary user, 16400302 a fleet captain
-- (车队长), 16400303 an owner (货主) working for the customer C001. Sign in as one with -Dapp.userCode=….
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_, Mobile_) VALUES ('164003', '16400302', '张队长', '13900000002');
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_, Mobile_) VALUES ('164003', '16400303', '李货主', '13900000003');
INSERT IGNORE INTO p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, captain_status_, captain_type_, register_status_, create_time_) VALUES ('164003', '16400302', '张队长', '13900000002', 1, 0, 0, NOW());
INSERT IGNORE INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, Contact_, Mobile_) VALUES ('164003', 'C001', '示范货主', '示范货主贸易有限公司', '李货主', '13900000003');
INSERT IGNORE INTO p_owner_info (corp_no_, owner_user_code_, owner_name_, owner_phone_, cus_code_) VALUES ('164003', '16400303', '李货主', '13900000003', 'C001');
-- The vehicle energy types common to all corps (category type 车辆能源类型, parent code 2)
INSERT IGNORE INTO category (corp_no_, code_, parent_code_, name_) VALUES ('000000', '21001', '2', '柴油'),
    ('000000', '21002', '2', '汽油'), ('000000', '21003', '2', '天然气'), ('000000', '21004', '2', '纯电动'),
    ('000000', '21005', '2', '混合动力');
-- The corp's system administrator (user code corp + SS), who may copy the group's drivers to the other corps of the
-- group; and a second corp, which a group of two corps takes as its child (see README)
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_) VALUES ('164003', '164003SS', '系统管理员');
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('164005', '示范分公司', '示范物流分公司', 1);
