/*
 * Lists the bind and unbind operations, and writes a captain relation log record tagged with the
 * chosen operation.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.npl.entity.CaptainRelationLogEntity;

import java.util.function.Consumer;

/**
 * @fileName  RelationOperateEnum.java
 * @description: 绑定解绑操作枚举类
 **/
public enum RelationOperateEnum {
    已绑定,
    已解绑;

    public void append(IHandle handle, CaptainRelationLogEntity record) {
        record.setOperate_(this.ordinal());
        // operate_ stores this constant's ordinal (已绑定 is 0, 已解绑 is 1), so reordering the
        // constants changes the logged values.
        EntityOne.open(handle, CaptainRelationLogEntity.class, (Consumer<SqlWhere>) where -> where.neq("1", "1")).post(record);
    }
}
