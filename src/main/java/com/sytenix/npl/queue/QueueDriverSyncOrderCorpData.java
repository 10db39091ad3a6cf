package com.sytenix.npl.queue;

import java.util.List;
import java.util.Map;

import com.sytenix.npl.entity.PAccessorysEntity;

/**
 * A message of QueueDriverSyncOrderCorp: the drivers to sync, each its corp (corp_no_) and user
 * (driver_user_code_).
 */
public class QueueDriverSyncOrderCorpData {
    /** The kinds of a driver's attachments that the group check compares and the sync copies. */
    public static final List<PAccessorysEntity.ObjType> objTypeList = List.of(PAccessorysEntity.ObjType.身份证,
            PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.ObjType.驾驶证, PAccessorysEntity.ObjType.驾驶证副页面,
            PAccessorysEntity.ObjType.从业资格证);

    private List<Map<String, String>> list;

    public QueueDriverSyncOrderCorpData(List<Map<String, String>> list) {
        this.list = list;
    }

    public List<Map<String, String>> getList() {
        return list;
    }
}
