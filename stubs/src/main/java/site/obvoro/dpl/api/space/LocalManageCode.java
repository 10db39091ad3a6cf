// Stand-in for the data platform's (DPL) site service: the site codes and their managers, read and written in the local tables manage_code (ManageCodeEntity) and manage_persons. Making a WeChat mini-program code is WeChat's service and can't be had here: BuildQrCode draws a plain QR code of the site's mini-program path instead.
package site.obvoro.dpl.api.space;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;

import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.lineup.entity.ManageCodeEntity;
import site.obvoro.common.my.forms.ui.qrcode.UIQrCode;

public class LocalManageCode {

    /** The request: the first record, as callers send row.toDataSet(), else the head. */
    private static DataRow in(DataSet dataIn) {
        return dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
    }

    private static DataSet fail(String format, Object... args) {
        return new DataSet().setMessage(String.format(format, args));
    }

    /** The site code of the handle's corp, not opened yet. */
    private static MysqlQuery site(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "manage_code");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", code).build();
        return query;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Component
    public static class Search implements ApiManageCodeSearch {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            DataRow head = in(dataIn);
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select m.*, (select count(*) from manage_persons p where p.code_=m.code_) as manage_num_");
            query.add("from %s m", "manage_code");
            SqlWhere where = query.addWhere().eq("m.corp_no_",
                    head.hasValue("corp_no_") ? head.getString("corp_no_") : handle.getCorpNo());
            if (head.hasValue("status_"))
                where.eq("m.status_", head.getInt("status_"));
            if (head.hasValue("use_unit_"))
                where.like("m.use_unit_", head.getString("use_unit_"), SqlWhere.LinkOptionEnum.All);
            where.build();
            if (head.hasValue("SearchText_")) {
                String text = "%" + head.getString("SearchText_") + "%";
                query.sql().addValues("and (m.code_ like ? or m.use_unit_ like ? or m.address_ like ? or m.remark_ like ?)",
                        List.of(text, text, text, text));
            }
            query.add("order by m.create_time_ desc");
            return query.openReadonly().setOk();
        }
    }

    @Component
    public static class Download implements ApiManageCodeDownload {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            String code = in(dataIn).getString("manage_code_");
            MysqlQuery query = site(handle, code).openReadonly();
            return query.eof() ? fail("场地码 %s 不存在", code) : query.setOk();
        }
    }

    @Component
    public static class Modify implements ApiManageCodeModify {
        /** Kept by the platform: the page shows them and may not change them. */
        private static final Set<String> FIXED = Set.of("UID_", "corp_no_", "code_", "lon_", "lat_", "address_", "create_time_");

        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            DataRow row = in(dataIn);
            MysqlQuery query = site(handle, row.getString("code_")).open();
            if (query.eof())
                return fail("场地码 %s 不存在", row.getString("code_"));
            query.edit();
            for (Field field : DataRow.entityFields(ManageCodeEntity.class)) {
                if (!FIXED.contains(field.getName()) && row.exists(field.getName()))
                    query.setValue(field.getName(), DataRow.convert(row.getValue(field.getName()), field.getType()));
            }
            query.post();
            return query.setOk();
        }
    }

    @Component
    public static class PersonsSearch implements ApiManagePersonsSearch {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select code_,corp_no_,manage_name_,manage_phone_,status_,create_time_ from %s", "manage_persons");
            query.addWhere().eq("code_", in(dataIn).getString("code_")).build();
            query.add("order by create_time_");
            return query.openReadonly().setOk();
        }
    }

    @Component
    public static class PersonsModify implements ApiManagePersonsModify {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            DataRow row = in(dataIn);
            if (!row.hasValue("code_") || !row.hasValue("manage_phone_"))
                return fail("场地码和管理员手机不允许为空");
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "manage_persons");
            SqlWhere where = query.addWhere().eq("code_", row.getString("code_")).eq("manage_phone_", row.getString("manage_phone_"));
            if (row.hasValue("corp_no_"))
                where.eq("corp_no_", row.getString("corp_no_"));
            where.build();
            if (query.open().eof())
                return fail("场地码 %s 没有手机号为 %s 的管理员", row.getString("code_"), row.getString("manage_phone_"));
            query.edit();
            query.setValue("status_", row.getBoolean("status_"));
            query.post();
            return query.setOk();
        }
    }

    /** The app's link: this program's page of the site, or of the corp's sites. */
    @Component
    public static class AppBuildQrCode implements ApiManageCodeAppBuildQrCode {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            DataRow row = in(dataIn);
            String code = row.getString("manage_code_");
            if (site(handle, code).openReadonly().eof())
                return fail("场地码 %s 不存在", code);
            String url = String.format("http://%s:%s/forms/", Application.getProperty("app.http.host", "127.0.0.1"),
                    Application.getProperty("app.http.port", "8080"));
            url += row.getBoolean("select_all_") ? "FrmLineUpBase?corp_no_=" + encode(handle.getCorpNo())
                    : "FrmLineUpBase.modify?code=" + encode(code);
            url += "&space_role_=" + encode(row.getString("space_role_"));
            return DataRow.of("url", url).toDataSet().setOk();
        }
    }

    /** In place of WeChat's mini-program code: a QR code of the mini-program's path of the site (type_ 1) or corp (2). */
    @Component
    public static class BuildQrCode implements ApiManageCodeBuildQrCode {
        @Override
        public DataSet execute(IHandle handle, DataSet dataIn) {
            DataRow row = in(dataIn);
            String code = row.getString("manage_code_");
            MysqlQuery site = site(handle, code).openReadonly();
            if (site.eof())
                return fail("场地码 %s 不存在", code);
            boolean corp = row.getInt("type_") == 2;
            String path = "pages/lineup/index?" + (corp ? "corp_no_=" + encode(handle.getCorpNo()) : "manage_code_=" + encode(code));
            String name = corp ? Application.getBean(OurInfoList.class).getShortName(handle.getCorpNo()) : site.getString("use_unit_");
            return DataRow.of("qr_code_", UIQrCode.toBase64Png(path), "name_", name, "use_unit_", site.getString("use_unit_"))
                    .toDataSet().setOk();
        }
    }
}
