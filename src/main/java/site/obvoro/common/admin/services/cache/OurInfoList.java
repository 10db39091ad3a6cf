package site.obvoro.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.LocalSession;

import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.OurInfoEntity.CorpStatus;
import site.obvoro.common.admin.other.exception.WorkingException;

/**
 * Companies by corp, read from the company table (ourinfo).
 */
@Component
public class OurInfoList {

    public Optional<OurInfoEntity> get(String corpNo) {
        if (Utils.isEmpty(corpNo))
            return Optional.empty();
        return Optional.ofNullable(EntityOne.open(LocalSession.signedIn(), OurInfoEntity.class, corpNo).get());
    }

    /** The company's full name; the corp itself when there is no such company. */
    public String getName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getName_).orElse(Utils.isEmpty(corpNo) ? "" : corpNo);
    }

    /** The company's short name; the corp itself when there is no such company. */
    public String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse(Utils.isEmpty(corpNo) ? "" : corpNo);
    }

    /** Whether the company is in use (已启用), and so may add and change its data. */
    public boolean isPermit(String corpNo) {
        return get(corpNo).map(item -> item.getStatus_() != null && item.getStatus_() == CorpStatus.已启用.ordinal())
                .orElse(false);
    }

    /** Refuses a corp that is unknown or not in use. */
    public void validate(String corpNo) throws WorkingException {
        if (get(corpNo).isEmpty())
            throw new WorkingException(Lang.as("公司别 %s 不存在"), corpNo);
        if (!isPermit(corpNo))
            throw new WorkingException(Lang.as("公司别 %s 未启用，不能登记资料"), corpNo);
    }
}
