package site.obvoro.common.admin.other.passport;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import com.sytenix.npl.entity.CarCaptainInfoEntity;

/**
 * The role of the signed-in user in the corp, read from the corp's data: a user who is one of its working
 * captains (p_car_captain_info) is a 车队长, a user who is one of its owners (p_owner_info) a 货主, any other
 * user an ordinary user.
 */
public class RolePassport {

    public enum RoleEnum {
        普通用户, 车队长, 货主
    }

    public static RoleEnum getRole(IHandle handle) {
        if (exists(handle, "p_car_captain_info", "captain_user_code_"))
            return RoleEnum.车队长;
        if (exists(handle, "p_owner_info", "owner_user_code_"))
            return RoleEnum.货主;
        return RoleEnum.普通用户;
    }

    /** The user works for a customer of the corp (an owner). */
    public static boolean isCusUser(IHandle handle) {
        return getRole(handle) == RoleEnum.货主;
    }

    private static boolean exists(IHandle handle, String table, String userField) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", userField, table);
        var where = query.addWhere().eq("corp_no_", handle.getCorpNo()).eq(userField, handle.getUserCode());
        if ("p_car_captain_info".equals(table))
            where.eq("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
        where.build();
        query.openReadonly();
        return !query.eof();
    }
}
