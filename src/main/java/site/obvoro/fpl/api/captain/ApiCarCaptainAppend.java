package site.obvoro.fpl.api.captain;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

import com.sytenix.npl.entity.CaptainBaseHeadInEntity;

/**
 * Adding a captain to a corp, for other servers of the platform.
 */
public interface ApiCarCaptainAppend {
    boolean doAppend(IHandle handle, CaptainBaseHeadInEntity headIn) throws DataException;
}
