-- The corp and user of the sign-in stand-in (app.corpNo, app.userCode). Safe to run again.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('164003', '示范物流', '示范物流有限公司', 1);
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_) VALUES ('164003', '16400301', '管理员');
-- The platform corp (DPL, the driver home): drivers' own users and the platform's drivers are kept under it.
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Status_) VALUES ('220701', '物流平台', '物流平台（司机之家）', 1);
