// Stand-in for the DPL server's watermark camera service (ApiWatermarkCamera): the pictures that the camera app
// would have sent are read from the local table p_watermark_camera.
package site.obvoro.dpl.api.camera;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class LocalWatermarkCamera implements ApiWatermarkCamera {

    @Override
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow in = dataIn.isEmpty() ? dataIn.head() : dataIn.records().get(0);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_watermark_camera");
        SqlWhere where = query.addWhere().eq("driver_user_code_", in.getString("driver_user_code_"));
        if (in.hasValue("start_time_"))
            where.gte("create_time_", in.getDatetime("start_time_").toDayStart());
        if (in.hasValue("end_time_"))
            where.lte("create_time_", in.getDatetime("end_time_").toDayEnd());
        if (in.hasValue("category_"))
            where.eq("category_", in.getInt("category_"));
        where.build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
