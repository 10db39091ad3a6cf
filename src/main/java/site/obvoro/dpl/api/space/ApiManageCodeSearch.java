package site.obvoro.dpl.api.space;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The queueing sites' codes of a corp (the record's corp_no_), newest first: SearchText_ (in the code, using unit,
 * address or remark), use_unit_ and status_ narrow them; each carries its number of managers (manage_num_).
 */
public interface ApiManageCodeSearch {
    DataSet execute(IHandle handle, DataSet dataIn);
}
