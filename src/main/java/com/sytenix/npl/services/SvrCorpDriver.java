/*
 * Creates drivers and moves their uploaded images into the attachment table. append rejects a
 * phone number that is already registered, creates the driver through ApiDriverAppend and reads
 * back the generated driver number. It then attaches the comma-separated image ids as
 * identity-card front and back files under that number, and runs an optional plugin only for a
 * corp that is not a child corp. The static updateFile copies one image stored in Mongo into the
 * attachment service and then flags the Mongo document as final.
 */
package com.sytenix.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.npl.entity.DriverInfoEntity;
import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.utils.EnclsureUtils;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.admin.services.CompanyGroupInfo;
import site.obvoro.common.sign.FplServices;
import site.obvoro.fpl.api.driver.ApiDriverAppend;

@Component
@Scope("prototype")
public class SvrCorpDriver implements IService {

    /**
     * Standalone entry that passes this class to ServiceSign.buildSourceCode; the service methods
     * never call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCorpDriver.class);
    }

    @Description("新增司机(会同时将附件写入附件表)")
    @DataValidates({ @DataValidate(value = "name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s 不能为空") })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        // The phone check runs before creation, so a duplicate never reaches the driver API.
        DataSet driverByPhoneSet = EntityQuery.findDataSet(handle, DriverInfoEntity.class,
                where -> where.eq("phone_num_", headIn.getString("phone_num_")));
        if (!driverByPhoneSet.eof()) {
            throw new DataValidateException(
                    String.format(Lang.as("手机号 %s ，在系统中已存在，不允许重复添加"), headIn.getString("phone_num_")));
        }

        // 先生成司机信息
        ApiDriverAppend apiDriverAppend = SpringBean.get(ApiDriverAppend.class);
        // elseThrow aborts on a failed append, so attachments are never stored under a driver
        // number that was not created.
        DataSet dataOut = apiDriverAppend.append(handle, headIn).elseThrow();
        String driverNo = dataOut.getString("driver_no_");

        // 再将上传图片转到附件中保存
        if (headIn.hasValue("object_id_0")) {
            // The ids arrive as one comma-separated string, e.g. "a,b" becomes ["a","b"]; the
            // object_id_0 key holds front images and object_id_1 holds back images.
            List<String> objectID4 = Arrays.asList(headIn.getString("object_id_0").split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.身份证, PAccessorysEntity.Type.司机,
                    driverNo, objectID4);
        }

        if (headIn.hasValue("object_id_1")) {
            List<String> objectID4 = Arrays.asList(headIn.getString("object_id_1").split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.Type.司机,
                    driverNo, objectID4);
        }

        CompanyGroupInfo companyGroupInfo = new CompanyGroupInfo(handle);
        // The plugin receives the created driver's dataset and runs only for a corp that is not a
        // child corp.
        if (!companyGroupInfo.isChildCorp()) {
            Optional<Plugin_SvrCorpDriver_append> plugin = PluginFactory.getPlugin(this,
                    Plugin_SvrCorpDriver_append.class);
            if (plugin.isPresent()) {
                plugin.get().SvrCorpDriver_append(handle, dataOut);

            }
        }

        return dataOut.setOk();
    }

    /**
     * Looks up the upload by current corp and object id, and an unknown id is reported as an
     * expired upload; otherwise one row is built from the Mongo fields and sent to the attachment
     * append service.
     */
    @Description("将指定附件从Mongo中取出存入到附件表中")
    public static void updateFile(IHandle handle, PAccessorysEntity.ObjType objType, PAccessorysEntity.Type type,
            String objCode, String objectId) throws DataValidateException {
        DataRow fileRow = new DataRow();
        ServiceSign svr3;
        fileRow.setValue("obj_code_", objCode);
        fileRow.setValue("type_", type);
        Document doc = null;
        MongoCollection<Document> collection = null;
        DataSet dataIn = new DataSet();

        // 从mongo中获取指定的图片
        doc = new Document();
        doc.append("corp_no_", handle.getCorpNo()).append("object_id_", objectId);
        collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
        Document find = collection.find(doc).first();
        if (find != null) {
            dataIn.append().copyRecord(fileRow);
            // The ordinal is stored, so reordering ObjType's constants would change the values
            // written for new attachments.
            dataIn.setValue("obj_type_", objType.ordinal());
            dataIn.setValue("objType_", objType.ordinal());
            dataIn.setValue("file_key_", find.getString("file_stream_"));
            dataIn.setValue("path_", find.getString("path_"));
            dataIn.setValue("name_", find.getString("name_"));
            dataIn.setValue("suffix_", find.getString("suffix_"));
            dataIn.setValue("site_", find.getLong("site_"));
            dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
            if (!dataIn.eof()) {
                svr3 = FplServices.SvrEnclosureBase.append.callLocal(handle, dataIn);
                // A failed append throws before the Mongo document is touched, leaving it
                // unflagged.
                if (svr3.isFail())
                    throw new DataValidateException(svr3.message());
                if (collection != null && doc != null) {
                    // final_ is set only after the attachment row is saved, using the same corp
                    // and object-id filter as the lookup.
                    collection.updateOne(doc, Updates.set("final_", true));
                }
            }
        } else
            throw new DataValidateException(Lang.as("扫描的附件已过期，请重新上传之后再保存。"));
    }

    /**
     * Implemented elsewhere and found through PluginFactory; it receives the dataset returned by
     * the driver append.
     */
    public interface Plugin_SvrCorpDriver_append extends Plugin {
        void SvrCorpDriver_append(IHandle handle, DataSet dataOut) throws ServiceExecuteException;
    }

}
