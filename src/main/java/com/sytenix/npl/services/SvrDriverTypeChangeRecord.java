/*
 * Keeps the history of a driver's type as periods, each with a start time and an end time that
 * stays empty while the period is open. The static record method closes the open period and starts
 * one of the new type at the same moment, so periods meet without a gap. search, download and
 * modify list the periods with the driver's name and phone, read one, and correct its times.
 */
package com.sytenix.npl.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.DriverTypeEnum;

/**
 * The periods in which a driver had a type (table p_driver_type_change_record): a change of the type ends the open
 * period and starts one of the new type.
 */
@Component
public class SvrDriverTypeChangeRecord implements IService {

    @Description("司机类型变更记录")
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = open(handle, "r.UID_,r.driver_user_code_,r.type_,r.start_time_,r.end_time_,d.name_,d.phone_num_");
        SqlWhere where = query.addWhere().eq("r.corp_no_", handle.getCorpNo());
        // Name and phone are like matches on the trimmed input, and the type is an exact match on
        // its stored ordinal.
        if (headIn.hasValue("name_"))
            where.like("d.name_", headIn.getString("name_").trim());
        if (headIn.hasValue("phone_num_"))
            where.like("d.phone_num_", headIn.getString("phone_num_").trim());
        if (headIn.hasValue("type_"))
            where.eq("r.type_", headIn.getInt("type_"));
        if (headIn.hasValue("ym_")) {
            String ym = headIn.getString("ym_").trim();
            // ym_ must be exactly six digits, year then month, and becomes the first day of that
            // month.
            DataValidateException.stopRun(Lang.as("年月格式应当为 yyyyMM"), !ym.matches("\\d{6}"));
            // A period is kept when it overlaps the month: it starts before the first of the next
            // month, and it is either still open or ends on or after the first of this month.
            Datetime month = new Datetime(ym.substring(0, 4) + "-" + ym.substring(4));
            where.lt("r.start_time_", month.inc(Datetime.DateType.Month, 1));
            where.AND().isNull("r.end_time_", true).or().gte("r.end_time_", month);
        }
        where.build();
        query.add("order by r.start_time_ desc");
        // At most maxRecord rows are returned, 500 when none is given, with the newest start
        // first.
        query.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 500);
        return query.openReadonly().setOk();
    }

    @Description("司机类型变更记录详情")
    @DataValidate(value = "UID_", name = "业务主键", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, "r.UID_,r.driver_user_code_,r.type_,r.start_time_,r.end_time_,d.name_,d.phone_num_");
        query.addWhere().eq("r.corp_no_", handle.getCorpNo()).eq("r.UID_", headIn.getLong("UID_")).build();
        return query.openReadonly().setOk();
    }

    @Description("修改司机类型变更记录的起止时间")
    @DataValidate(value = "UID_", name = "业务主键", message = "%s 不能为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_type_change_record");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", headIn.getLong("UID_")).build();
        query.open();
        DataValidateException.stopRun(Lang.as("数据已不存在或已过期"), query.eof());
        Datetime start = headIn.hasValue("start_time_") ? headIn.getDatetime("start_time_") : null;
        Datetime end = headIn.hasValue("end_time_") ? headIn.getDatetime("end_time_") : null;
        DataValidateException.stopRun(Lang.as("起始时间不允许为空"), start == null);
        // Only the start is required, and an empty end reopens the period. An end before the start
        // is refused, but an end equal to it is allowed.
        DataValidateException.stopRun(Lang.as("结束时间不能早于起始时间"), end != null && end.before(start));
        query.setValue("start_time_", start).setValue("end_time_", end);
        query.post();
        return new DataSet().setOk();
    }

    /**
     * The driver's type changes from oldType (held since the time since where no period of it is kept) to type: the
     * period of the old type ends, and one of the new type starts.
     */
    public static void record(IHandle handle, String driverUserCode, DriverTypeEnum oldType, Datetime since,
            DriverTypeEnum type) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_type_change_record");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", driverUserCode).isNull("end_time_", true)
                .build();
        query.open();
        Datetime now = new Datetime();
        // With no open period but an old type, a period of the old type from since is appended
        // first, so that the step below closes it. With neither, the driver simply starts in the
        // new type.
        if (query.eof() && oldType != null)
            query.append().setValue("corp_no_", handle.getCorpNo()).setValue("driver_user_code_", driverUserCode)
                    .setValue("type_", oldType.ordinal()).setValue("start_time_", since).setValue("create_user_", handle.getUserCode());
        // Only the row under the cursor is closed, which is the first open one found.
        if (!query.eof()) {
            query.setValue("end_time_", now);
            query.post();
        }
        // type_ holds the enum ordinal, so reordering DriverTypeEnum changes what the stored rows
        // mean.
        query.append().setValue("corp_no_", handle.getCorpNo()).setValue("driver_user_code_", driverUserCode)
                .setValue("type_", type.ordinal()).setValue("start_time_", now).setValue("create_user_", handle.getUserCode());
        query.post();
    }

    private static MysqlQuery open(IHandle handle, String fields) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s r", fields, "p_driver_type_change_record");
        // A left join keeps periods whose driver has no info row, with an empty name and phone.
        query.add("left join %s d on d.corp_no_=r.corp_no_ and d.driver_user_code_=r.driver_user_code_", "p_driver_info");
        return query;
    }
}
