package com.sytenix.npl.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.npl.entity.CaptainBaseHeadInEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.forms.FrmCaptainManage;

import site.obvoro.common.admin.other.RemoteToken;
import site.obvoro.common.admin.services.cache.BufferType;
import site.obvoro.common.admin.utils.ObvoroCommon;
import site.obvoro.common.sign.FplServices;

/**
 * Copies the group's captains, chosen in the group captain check, into the other corps of the group: the
 * captain (added where the corp lacks one of that name and phone, else changed) with its supplier and customer
 * (SvrCarCaptain.syncPayeeCaptain), and its pictures; opera 1 copies the pictures only. A line of another corp
 * is copied into that corp; a line of the group's own corp into each corp of the group that lacks it. Each call
 * runs under the target corp, as its server would (callRemote).
 */
@Component
public class CaptainSyncToOrderCorp implements FrmCaptainManage.Plugin_FrmCaptainManage_syncToOrderCorp {
    private static final Logger log = LoggerFactory.getLogger(CaptainSyncToOrderCorp.class);
    private static final ServiceSign append = new ServiceSign("SvrCarCaptainAppend");
    private static final ServiceSign modify = new ServiceSign("SvrCarCaptainModify");

    @Override
    public void syncToOrderCorp_sync(IHandle handle, List<Map<String, String>> codeList, String opera) {
        int done = 0;
        StringBuilder errors = new StringBuilder();
        for (Map<String, String> item : codeList) {
            DataRow captain = find(handle, handle.getCorpNo(), item.get("captain_name_"), item.get("captain_phone_"));
            if (captain == null) {
                errors.append(String.format(Lang.as("%s：集团没有该车队长；"), item.get("captain_name_")));
                continue;
            }
            boolean groupLine = item.get("corp_no_").equals(handle.getCorpNo());
            for (String corp : groupLine ? ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet() : Set.of(item.get("corp_no_"))) {
                RemoteToken token = new RemoteToken(handle, corp);
                DataRow target = find(token, corp, captain.getString("captain_name_"), captain.getString("captain_phone_"));
                if (groupLine && target != null)
                    continue;
                String code = target == null ? captain.getString("captain_user_code_") : target.getString("captain_user_code_");
                String message = "0".equals(opera) ? syncCaptain(handle, token, captain, target, code) : "";
                if (message.isEmpty())
                    message = syncFiles(handle, token, captain.getString("captain_user_code_"), code);
                if (message.isEmpty())
                    done++;
                else
                    errors.append(String.format("%s %s：%s；", corp, captain.getString("captain_name_"), message));
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(),
                "FrmCaptainManage.groupCaptainCheck")) {
            buff.setValue("msg", String.format(Lang.as("同步成功 %s 条"), done) + (errors.length() == 0 ? "" : "，" + errors));
        }
    }

    private static String syncCaptain(IHandle handle, IHandle token, DataRow captain, DataRow target, String code) {
        DataSet dataIn = new DataSet();
        for (String field : CaptainBaseHeadInEntity.fieldList)
            dataIn.head().setValue(field, captain.getValue(field));
        dataIn.head().copyValues(captain, "captain_name_", "captain_phone_", "sup_code_", "remark_", "register_time_");
        dataIn.head().setValue("captain_user_code_", code).setValue("sync_data_", true)
                .setValue("sync_source_corp_", handle.getCorpNo());
        ServiceSign svr = (target == null ? append : modify).callRemote(token, dataIn);
        if (svr.isFail())
            return svr.message();
        svr = FplServices.SvrCarCaptain.syncPayeeCaptain.callRemote(token, DataRow.of("captain_user_code_", code));
        // the captain's supplier is found in the target corp only once syncPayeeCaptain has made it there
        if (svr.isOk() && captain.hasValue("sup_code_"))
            svr = modify.callRemote(token, dataIn);
        return svr.isFail() ? svr.message() : "";
    }

    /** The captain's pictures in use, added in the target corp where it lacks one of the same file. */
    private static String syncFiles(IHandle handle, IHandle token, String groupCode, String code) {
        DataSet files = FplServices.SvrEnclosure.search.callLocal(handle,
                DataRow.of("obj_code_", groupCode, "type_", PAccessorysEntity.Type.车队长)).dataOut();
        DataSet kept = FplServices.SvrEnclosure.search.callRemote(token,
                DataRow.of("obj_code_", code, "type_", PAccessorysEntity.Type.车队长)).dataOut();
        DataSet dataIn = new DataSet();
        for (DataRow file : files) {
            if (kept.locate("path_", file.getString("path_")))
                continue;
            dataIn.append().current().copyValues(file, "type_", "obj_type_", "file_key_", "path_", "name_", "suffix_",
                    "site_", "scan_type_");
            dataIn.setValue("obj_code_", code);
        }
        if (dataIn.eof())
            return "";
        ServiceSign svr = FplServices.SvrEnclosureBase.append.callRemote(token, dataIn);
        if (svr.isFail())
            log.error("{} 车队长 {} 附件同步失败 {}", token.getCorpNo(), code, svr.message());
        return svr.isFail() ? svr.message() : "";
    }

    private static DataRow find(IHandle handle, String corpNo, String name, String phone) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");
        query.addWhere().eq("corp_no_", corpNo).eq("captain_name_", name).eq("captain_phone_", phone).build();
        query.openReadonly();
        return query.eof() ? null : query.current();
    }
}
