/*
 * Copies scanned attachment details from a Mongo collection into the accessory table through a
 * local service call, then marks those Mongo documents as final. For each id, batchUpdateFile
 * looks up the document by corp number and object_id_ and appends one DataSet row built from the
 * shared obj_code_ and type_ values plus the document's fields. The first id with no document
 * aborts the batch with DataValidateException before the service is called. Only after the service
 * succeeds are the documents flagged with final_ = true.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.npl.entity.PAccessorysEntity;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.List;

import org.bson.Document;
import org.springframework.context.annotation.Description;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.sign.FplServices;

public class EnclsureUtils {
    
    @Description("批量从Mongo中取出存入到附件表中")
    public static void batchUpdateFile(IHandle handle,
                                       PAccessorysEntity.ObjType objType,
                                       PAccessorysEntity.Type type,
                                       String objCode,
                                       List<String> idList) throws DataValidateException {
        // A null or empty id list returns at once, without touching Mongo or calling the service.
        if (Utils.isEmpty(idList)) {
            return;
        }

        // Template row copied into every appended record, so obj_code_ and type_ are the same for
        // the whole batch.
        DataRow fileRow = new DataRow();
        fileRow.setValue("obj_code_", objCode);
        fileRow.setValue("type_", type);

        Document doc = null;
        MongoCollection<Document> collection = null;
        DataSet dataIn = new DataSet();
        for (String id : idList) {
            doc = new org.bson.Document();
            doc.append("corp_no_", handle.getCorpNo()).append(
                    "object_id_", id);
            collection = MongoConfig.getDatabase()
                    .getCollection(MongoTable.ObjectEnclosure());
            // Only the first document matching this corp number and object id is used.
            Document find = collection.find(doc).first();
            if (find != null) {
                dataIn.append().copyRecord(fileRow);
                // obj_type_ is stored as the enum's ordinal, so reordering the
                // PAccessorysEntity.ObjType constants changes the stored values.
                dataIn.setValue("obj_type_", objType.ordinal());
                dataIn.setValue("file_key_", find.getString("file_stream_"));
                dataIn.setValue("path_", find.getString("path_"));
                dataIn.setValue("name_", find.getString("name_"));
                dataIn.setValue("suffix_", find.getString("suffix_"));
                dataIn.setValue("site_", find.getLong("site_"));
                dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
            } else {
                // One missing document fails the whole batch: rows already appended are dropped,
                // and neither the accessory table nor Mongo is written.
                throw new DataValidateException(Lang.as("扫描的附件已过期，请重新上传之后再保存。"));
            }
        }
        if (!dataIn.eof()) {
            ServiceSign svr = FplServices.SvrEnclosure.appendAccessorysAndReplacement
                    .callLocal(handle, dataIn);
            // The service's failure message is rethrown, and the Mongo documents are left without
            // the final_ flag.
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            // collection and doc are assigned on every loop pass, so they are set whenever idList
            // had entries. The update filters on the full idList rather than on the last doc, so
            // all listed documents for this corp are flagged in one call.
            if (collection != null && doc != null) {
                collection.updateMany(Filters.and(Filters.eq("corp_no_", handle.getCorpNo()), Filters.in("object_id_", idList)),
                        Updates.set("final_", true));
            }
        }
    }
}
