package site.obvoro.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.LocalSession;

import site.obvoro.common.admin.entity.UserInfoEntity;

/**
 * Users by code, read from the user table (userinfo).
 */
@Component
public class UserList {

    public Optional<UserInfoEntity> get(String userCode) {
        if (Utils.isEmpty(userCode))
            return Optional.empty();
        return Optional.ofNullable(EntityOne.open(LocalSession.signedIn(), UserInfoEntity.class, userCode).get());
    }

    /** The user's name; the code itself when there is no such user. */
    public String getName(String userCode) {
        return get(userCode).map(UserInfoEntity::getName_).orElse(Utils.isEmpty(userCode) ? "" : userCode);
    }
}
