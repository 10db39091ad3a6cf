/*
 * Manages truck-head/trailer bindings in p_car_binding for the signed-in corp. car resolves each
 * plate to its registration, headAndTrailer sorts the two cars into head and trailer, and open
 * finds the pair's row whichever plate comes first. append and modify write the pair row, then
 * setCurrent changes its current_binding_, clearing any other current row of the same head or
 * trailer. log appends a TrailerBindingRecordEntity row for every row whose flag setCurrent posts,
 * and searchRecord reads that log by plate.
 */
package com.sytenix.npl.services;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.npl.entity.PCarRegistrationEntity;
import com.sytenix.npl.entity.TrailerBindingRecordEntity;
import com.sytenix.npl.entity.TrailerBindingRecordEntity.TrailerAction;

import site.obvoro.common.car.entity.BaseCarInfoEntity.VehicleFabric;
import site.obvoro.common.sign.FplServices;

/**
 * Binding a truck head to a trailer (p_car_binding), given by their plates in either order: a head has one
 * trailer in use and a trailer one head, so making a binding current ends the others of both. Each binding and
 * unbinding is kept in TrailerBindingRecordEntity's table.
 */
@Component
public class SvrCarHeadBodyBinding implements IService {

    @Description("查询车辆的车头挂车绑定")
    public DataSet search(IHandle handle, DataRow headIn) {
        // A trailer's car_no_ is searched as binding_no_, the trailer side of a binding. Any other
        // fabric is searched as a head.
        boolean trailer = headIn.getEnum("vehicle_fabric_", VehicleFabric.class) == VehicleFabric.挂车厢;
        return FplServices.SvrCarHeadBodyBindingBase.search
                .callLocal(handle, DataRow.of(trailer ? "binding_no_" : "car_no_", headIn.getString("car_no_"))).dataOut();
    }

    @Description("新增车头挂车绑定")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // The order of the two plates does not matter: cars[0] is the head and cars[1] the
        // trailer, or a DataValidateException stops the call.
        DataRow[] cars = headAndTrailer(handle, headIn.getString("car_num_"), headIn.getString("binding_num_"));
        MysqlQuery binding = open(handle, cars[0].getString("car_num_"), cars[1].getString("car_num_"));
        // A pair keeps one row. If a row already exists, current or not, it must be re-bound from
        // the list instead.
        DataValidateException.stopRun(String.format(Lang.as("车头 %s 与挂车 %s 已有绑定记录，请在列表中重新绑定"),
                cars[0].getString("car_num_"), cars[1].getString("car_num_")), !binding.eof());
        // The row is inserted as not current, so that setCurrent does the clearing of other rows
        // and writes the history when current is asked for.
        binding.append().setValue("corp_no_", handle.getCorpNo()).setValue("car_no_", cars[0].getString("car_no_"))
                .setValue("car_num_", cars[0].getString("car_num_")).setValue("binding_no_", cars[1].getString("car_no_"))
                .setValue("binding_num_", cars[1].getString("car_num_")).setValue("remark_", headIn.getString("remark_"))
                .setValue("current_binding_", false);
        binding.post();
        if (headIn.getBoolean("current_binding_"))
            setCurrent(handle, binding, true, headIn);
        return binding.setOk();
    }

    @Description("查询一条车头挂车绑定")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        // The registration of car_num_ must exist; it supplies the plate and the vehicle_fabric_
        // of the answer.
        DataRow car = car(handle, headIn.getString("car_num_"));
        // Plates are taken as given here, so either plate may be the head.
        MysqlQuery binding = open(handle, headIn.getString("car_num_"), headIn.getString("binding_num_"));
        DataValidateException.stopRun(Lang.as("未查询到该绑定记录"), binding.eof());
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(binding.current()).setValue("car_num_", car.getString("car_num_"))
                .setValue("binding_num_", headIn.getString("binding_num_")).setValue("vehicle_fabric_", car.getInt("vehicle_fabric_"));
        // The single body row copies the head, so callers reading either part get the same values.
        dataOut.append().current().copyValues(dataOut.head());
        return dataOut.setOk();
    }

    /**
     * Changes the binding of car_num_ and binding_num_: its other car (binding_car_num_, where given and
     * different), its remark, and whether it is in use (current_binding_).
     */
    @Description("修改车头挂车绑定")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String carNum = headIn.getString("car_num_");
        MysqlQuery binding = open(handle, carNum, headIn.getString("binding_num_"));
        DataValidateException.stopRun(Lang.as("未查询到该绑定记录"), binding.eof());
        String other = headIn.getString("binding_car_num_");
        // Example: with binding_num_ B1 and binding_car_num_ B2 the row is moved to B2. If
        // binding_car_num_ is empty or B1, only the remark and the current flag can change.
        boolean changed = !other.isEmpty() && !other.equals(headIn.getString("binding_num_"));
        if (changed) {
            // carNum may be the head or the trailer; the pair is re-sorted and both fabrics are
            // checked again.
            DataRow[] cars = headAndTrailer(handle, carNum, other);
            // The new pair must not already have its own row.
            DataValidateException.stopRun(String.format(Lang.as("车头 %s 与挂车 %s 已有绑定记录"), cars[0].getString("car_num_"),
                    cars[1].getString("car_num_")), !open(handle, carNum, other).eof());
            // A current binding is ended first, so 解绑 is logged for the old pair before its
            // numbers are rewritten. The new pair becomes current only if current_binding_ asks
            // for it below.
            if (binding.getBoolean("current_binding_"))
                setCurrent(handle, binding, false, headIn);
            binding.setValue("car_no_", cars[0].getString("car_no_")).setValue("car_num_", cars[0].getString("car_num_"))
                    .setValue("binding_no_", cars[1].getString("car_no_")).setValue("binding_num_", cars[1].getString("car_num_"));
        }
        // exists rather than hasValue, so a remark sent empty clears the old one.
        if (headIn.exists("remark_"))
            binding.setValue("remark_", headIn.getString("remark_"));
        binding.post();
        // setCurrent is called only when the flag changes, so resending the same value writes no
        // history. After a move ended the old pair, the flag is false here, so sending true makes
        // the new pair current.
        if (headIn.exists("current_binding_") && headIn.getBoolean("current_binding_") != binding.getBoolean("current_binding_"))
            setCurrent(handle, binding, headIn.getBoolean("current_binding_"), headIn);
        return binding.setOk();
    }

    @Description("查询车头挂车绑定历史")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchRecord(IHandle handle, DataRow headIn) {
        String carNum = headIn.getString("car_num_");
        // Matches the plate on either side, so a head and a trailer each see their own history,
        // sorted newest first.
        return EntityMany.open(handle, TrailerBindingRecordEntity.class, where -> where.AND().eq("car_num_", carNum)
                .or().eq("trailer_num_", carNum)).dataSet().setSort("UID_ desc").setOk();
    }

    private static DataRow car(IHandle handle, String carNum) throws DataValidateException {
        // The registration is looked up by plate. A missing plate throws with that plate in the
        // message.
        return EntityOne.open(handle, PCarRegistrationEntity.class, where -> where.eq("car_num_", carNum))
                .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("未查询到车辆 %s 的信息"), carNum))).current();
    }

    /** The truck head and the trailer of two plates, in either order. */
    private static DataRow[] headAndTrailer(IHandle handle, String carNum, String bindingNum) throws DataValidateException {
        DataRow head = car(handle, carNum), trailer = car(handle, bindingNum);
        // If the first plate is a trailer the two are swapped, and then both fabrics are checked.
        // Two heads fail the trailer check, and two trailers fail the head check after the swap.
        // Example: (T1 trailer, H1 head) becomes head H1, trailer T1.
        if (head.getEnum("vehicle_fabric_", VehicleFabric.class) == VehicleFabric.挂车厢) {
            DataRow car = head;
            head = trailer;
            trailer = car;
        }
        DataValidateException.stopRun(String.format(Lang.as("车辆 %s 不是货车头"), head.getString("car_num_")),
                head.getEnum("vehicle_fabric_", VehicleFabric.class) != VehicleFabric.货车头);
        DataValidateException.stopRun(String.format(Lang.as("车辆 %s 不是挂车厢"), trailer.getString("car_num_")),
                trailer.getEnum("vehicle_fabric_", VehicleFabric.class) != VehicleFabric.挂车厢);
        return new DataRow[] { head, trailer };
    }

    /** The binding of two plates, in either order. */
    private static MysqlQuery open(IHandle handle, String carNum, String bindingNum) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_binding");
        // Both plates go into both IN lists, so (H1, T1) and (T1, H1) find the same row.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).in("car_num_", List.of(carNum, bindingNum))
                .in("binding_num_", List.of(carNum, bindingNum)).build();
        return query.open();
    }

    /** Puts the binding in use (ending the others of its head and its trailer) or out of use, and keeps the history. */
    private static void setCurrent(IHandle handle, MysqlQuery binding, boolean current, DataRow headIn) {
        if (current) {
            MysqlQuery others = new MysqlQuery(handle);
            others.add("select * from %s", "p_car_binding");
            // Selects current rows of the same head or the same trailer. The corp and current
            // conditions apply to both sides of the OR.
            SqlWhere where = others.addWhere().eq("corp_no_", handle.getCorpNo()).eq("current_binding_", true);
            where.AND().eq("car_no_", binding.getString("car_no_")).or().eq("binding_no_", binding.getString("binding_no_"));
            where.build();
            others.open();
            while (others.fetch()) {
                // Skips the binding itself, which may already be current.
                if (others.getString("car_no_").equals(binding.getString("car_no_"))
                        && others.getString("binding_no_").equals(binding.getString("binding_no_")))
                    continue;
                // Each cleared row is posted and logged as 解绑 on its own.
                others.setValue("current_binding_", false);
                others.post();
                log(handle, others.current(), TrailerAction.解绑, headIn);
            }
            // binding_date_ is set only when a binding is made current; ending it keeps the
            // earlier date.
            binding.setValue("binding_date_", new Datetime());
        }
        binding.setValue("current_binding_", current);
        binding.post();
        log(handle, binding.current(), current ? TrailerAction.绑定 : TrailerAction.解绑, headIn);
    }

    private static void log(IHandle handle, DataRow binding, TrailerAction action, DataRow headIn) {
        // The UID_ 0 condition opens the entity only to insert one row, not to read existing rows.
        EntityMany.open(handle, TrailerBindingRecordEntity.class, where -> where.eq("UID_", 0)).insert(item -> {
            item.setCarNo_(binding.getString("car_no_"));
            item.setCarNum_(binding.getString("car_num_"));
            item.setTrailerNo_(binding.getString("binding_no_"));
            item.setTrailerNum_(binding.getString("binding_num_"));
            item.setAction_(action);
            // Source and remark come from the request, so every row logged by one call shares
            // them, including the other bindings that were cleared.
            item.setSource_(headIn.getEnum("source_", TrailerBindingRecordEntity.TrailerSource.class));
            item.setRemark_(headIn.getString("remark_"));
        });
    }
}
