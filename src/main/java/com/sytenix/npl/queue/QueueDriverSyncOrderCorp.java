/*
 * Queue consumer that copies a driver's attachments from the account set holding the driver to the
 * group's other account sets. execute builds the target set from the group's subsidiary map plus
 * the group itself. For each list entry it loads the driver and its undeleted driver-type
 * attachments from the source set: locally when the source is the group, otherwise through a
 * RemoteToken. It then looks up the same driver user code in every other set and passes the
 * attachments and that set's driver number to the optional Plugin_SynQueueEnclosurec, writing a
 * permanent history entry that lists the sets reached. When it finishes without an exception,
 * execute returns true.
 */
package com.sytenix.npl.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.PAccessorysEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.HistoryLevel;
import site.obvoro.common.admin.entity.HistoryType;
import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.sign.FplServices;

@Component
@Description(value = "同步司机到其他帐套")
public class QueueDriverSyncOrderCorp extends AbstractObjectQueue<QueueDriverSyncOrderCorpData> {
    private static final Logger log = LoggerFactory.getLogger(QueueDriverSyncOrderCorpData.class);

    public Class<QueueDriverSyncOrderCorpData> getClazz() {
        return QueueDriverSyncOrderCorpData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueDriverSyncOrderCorpData entity, MessageProps props) {
        // 获取集团下属子公司帐套
        Set<String> set = new HashSet<>(ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet());
        // With no subsidiaries only a warning is logged, and the message still counts as handled
        // by returning true.
        if (Utils.isEmpty(set)) {
            log.warn(Lang.as("该帐套不是集团帐套或未设置所属子公司！"));
            return true;
        }

        // 集团帐套本身也加入同步范围
        String groupCorp = handle.getCorpNo();
        set.add(groupCorp);

        // Each entry gives the set that holds the driver (corp_no_) and the driver's user code
        // (driver_user_code_).
        for (Map<String, String> map : entity.getList()) {
            String sourceCorp = map.get("corp_no_");
            String driverUserCode = map.get("driver_user_code_");
            List<PAccessorysEntity> appendList = new ArrayList<PAccessorysEntity>();
            /** **获取附件***/
            if (groupCorp.equals(sourceCorp)) {
                DataSet sourceCar = EntityQuery.findDataSet(handle, DriverInfoEntity.class,
                        (cdn) -> cdn.eq("driver_user_code_", driverUserCode)).disableStorage();
                if (sourceCar.eof()) {
                    log.warn(Lang.as("同步司机附件到其他帐套失败！失败原因：未找到帐套 {} 下的司机 {} ！"), sourceCorp, driverUserCode);
                    // A missing driver skips only this entry; the remaining entries are still
                    // processed.
                    continue;
                } else {
                    // 获取附件信息
                    FplServices.SvrEnclosureBase.search
                            .callLocal(handle,
                                    DataRow.of("obj_code_", sourceCar.getString("driver_no_"),
                                            "type_", PAccessorysEntity.Type.司机,
                                            "status_",
                                            PAccessorysEntity.Status.未删除.ordinal()))
                            .elseThrow().forEach(row -> {
                                appendList.add((PAccessorysEntity) row.asEntity(PAccessorysEntity.class));
                            });
                }
            } else {
                RemoteToken remoteToken = new RemoteToken(handle, sourceCorp);
                DataSet sourceCar = FplServices.SvrDriverInfoBase.search
                        .callRemote(remoteToken, DataRow.of("driver_user_code_", driverUserCode)).elseThrow();
                if (sourceCar.eof()) {
                    log.warn(Lang.as("同步司机附件到其他帐套失败！失败原因：未找到帐套 {} 下的司机 {} ！"), sourceCorp, driverUserCode);
                    continue;
                } else {
                    // 获取附件信息
                    FplServices.SvrEnclosureBase.search
                            .callRemote(remoteToken,
                                    DataRow.of("obj_code_", sourceCar.getString("driver_no_"),
                                            "type_", PAccessorysEntity.Type.司机,
                                            "status_",
                                            PAccessorysEntity.Status.未删除.ordinal()))
                            .elseThrow().forEach(row -> {
                                appendList.add((PAccessorysEntity) row.asEntity(PAccessorysEntity.class));
                            });
                }
            }

            /** ***上传附件*****/
            Optional<Plugin_SynQueueEnclosurec> plugins = PluginFactory.getPlugin(this,
                    Plugin_SynQueueEnclosurec.class);
            String syncCorps = "";
            for (String corp : set) {
                // The source set is skipped because it already holds the attachments.
                if (corp.equals(sourceCorp))
                    continue;

                DataSet dataSet;
                if (corp.equals(groupCorp)) {
                    dataSet = FplServices.SvrDriverInfoBase.search
                            .callLocal(handle, DataRow.of("driver_user_code_", driverUserCode)).elseThrow();
                } else {
                    RemoteToken remoteToken = new RemoteToken(handle, corp);
                    dataSet = FplServices.SvrDriverInfoBase.search
                            .callRemote(remoteToken, DataRow.of("driver_user_code_", driverUserCode)).elseThrow();
                }

                // 如果该公司找不到这个司机就跳过 或者 附件数据为空跳过
                if (dataSet.eof() || Utils.isEmpty(appendList))
                    continue;

                // 处理数据
                plugins.ifPresent(
                        item -> item.syncSendQueueEnclosure(handle, corp, appendList, dataSet.getString("driver_no_")));
                // Each reached corp is prefixed with a comma, so targets A and B give ",A,B", and
                // the substring(1) below yields "A,B".
                syncCorps += ",".concat(corp);
            }

            // History is written only when at least one target set was reached.
            if (!Utils.isEmpty(syncCorps)) {
                var msg = String.format("同步司机附件到其他帐套，将司机 %s，由 %s 帐套同步到其他帐套 (%s)！", driverUserCode, sourceCorp,
                        syncCorps.substring(1));
                HistoryLevel.Forever.append(handle, HistoryType.司机管理, msg);
            }
        }
        return true;
    }

    /**
     * Hook found through PluginFactory; it receives the target corp, the collected attachment
     * entities and the target set's driver number.
     */
    public interface Plugin_SynQueueEnclosurec extends Plugin {
        void syncSendQueueEnclosure(IHandle handle, String corp, List<PAccessorysEntity> appendList, String objectNo);
    }
}
