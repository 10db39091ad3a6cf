-- The corp and user of the sign-in stand-in (app.corpNo, app.userCode). Safe to run again.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('164003', '示范物流', '示范物流有限公司', 1);
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_) VALUES ('164003', '16400301', '管理员');
-- The vehicle energy types common to all corps (category type 车辆能源类型, parent code 2)
INSERT IGNORE INTO category (corp_no_, code_, parent_code_, name_) VALUES ('000000', '21001', '2', '柴油'),
    ('000000', '21002', '2', '汽油'), ('000000', '21003', '2', '天然气'), ('000000', '21004', '2', '纯电动'),
    ('000000', '21005', '2', '混合动力');
