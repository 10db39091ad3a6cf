package site.obvoro.common.manufacture.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;

/**
 * Process outsourcing orders: heads (ProcDeputeH) give the date and the department that does the work,
 * bodies (ProcDeputeB) the parts, processes and unit prices.
 */
@Component
@Scope("prototype")
public class TAppProcDepute extends CustomService {

    /**
     * The order lines of the department DeptCode_ dated from TBDate_From to TBDate_To, newest first.
     * With deleteRepeatData only the newest line of each part and process is kept: its latest price.
     */
    @Description("委外单明细报价")
    @DataValidate(value = "DeptCode_", name = "部门代码")
    public boolean Search_ProcDeputeBDetail() {
        DataRow headIn = dataIn().head();
        List<Object> values = new ArrayList<>(List.of(getCorpNo(), headIn.getString("DeptCode_")));
        StringBuilder where = new StringBuilder("where h.CorpNo_=? and h.DeptCode_=?");
        if (headIn.hasValue("TBDate_From")) {
            where.append(" and h.TBDate_>=?");
            values.add(headIn.getFastDate("TBDate_From").getDate());
        }
        if (headIn.hasValue("TBDate_To")) {
            where.append(" and h.TBDate_<=?");
            values.add(headIn.getFastDate("TBDate_To").getDate());
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.ProcCode_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeH", "ProcDeputeB");
        query.sql().addValues(where.toString(), values);
        query.add("order by h.TBDate_ desc,h.TBNo_ desc,b.It_");
        query.openReadonly();
        Set<String> seen = new HashSet<>();
        boolean deleteRepeat = headIn.getBoolean("deleteRepeatData");
        for (DataRow row : query) {
            if (deleteRepeat && !seen.add(row.getString("PartCode_") + "\u0001" + row.getString("ProcCode_")))
                continue;
            dataOut().append().current().copyValues(row);
        }
        return true;
    }
}
