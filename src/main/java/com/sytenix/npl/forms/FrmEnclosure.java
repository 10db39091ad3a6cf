package com.sytenix.npl.forms;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.forms.ui.UIAccessoryTable;

import site.obvoro.common.admin.config.MongoTable;
import site.obvoro.common.api.services.OcrScan;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.sign.FplServices;

/**
 * Attachments' pictures: a page uploads a picture here (ocrScan_new), which is kept in GridFS with a document in
 * MongoTable.ObjectEnclosure() until the page's save moves it into the attachment table; the answer is the
 * document's object id and what could be read off the picture. viewEnclosure shows an object's attachments.
 */
@Webform(module = "FrmCarManager", name = "附件资料", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmEnclosure extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return viewEnclosure();
    }

    /** The attachments in use of objCode in the corp corpNoWant (the signed-in corp when not given). */
    public IPage viewEnclosure() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("附件资料"));
        String url = getRequest().getParameter("url");
        if (!Utils.isEmpty(url))
            page.getHeader().addLeftMenu(url, Lang.as("上级页面"));
        String objCode = getRequest().getParameter("objCode");
        if (Utils.isEmpty(objCode))
            return page.setMessage(Lang.as("对象代码不允许为空"));
        String corpNoWant = getRequest().getParameter("corpNoWant");
        ServiceSign svr = FplServices.SvrEnclosure.search.callLocal(this,
                DataRow.of("obj_code_", objCode, "corp_no_want_", Utils.isEmpty(corpNoWant) ? getCorpNo() : corpNoWant));
        if (svr.isFail())
            return page.setMessage(svr.message());
        new UIAccessoryTable(page.getContent(), svr.dataOut(), false, url);
        return page;
    }

    /**
     * Keeps the uploaded picture (file1) of objType for the object objCode of kind type, and answers JSON: the
     * object id to save it with, its path, and the fields read off it.
     */
    public IPage ocrScan_new() throws IOException {
        FileItem<?> file = null;
        List<FileItem<?>> items = readFiles();
        for (FileItem<?> item : items)
            file = item.isFormField() ? file : item;
        if (file == null || file.getSize() == 0)
            return answer(new DataSet().setMessage(Lang.as("请选择要上传的文件")));
        String fileName = file.getName();
        String suffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "";
        String objCode = getRequest().getParameter("objCode");
        String objectId = new ObjectId().toHexString();
        String path = String.join("/", getCorpNo(), Utils.isEmpty(objCode) ? "new" : objCode, objectId + suffix);
        byte[] bytes = file.get();
        try (InputStream in = file.getInputStream()) {
            MongoOSS.upload(path, in, null);
        } finally {
            for (FileItem<?> item : items)
                item.delete();
        }
        int objType = Integer.parseInt(Utils.isEmpty(getRequest().getParameter("objType")) ? "0" : getRequest().getParameter("objType"));
        Document doc = new Document("corp_no_", getCorpNo()).append("object_id_", objectId)
                .append("obj_code_", objCode).append("obj_type_", objType)
                .append("type_", getRequest().getParameter("type")).append("file_stream_", PAccessorysEntity.getFileKeyMD5(new String(bytes, "ISO-8859-1")))
                .append("path_", path).append("name_", fileName).append("suffix_", suffix)
                .append("site_", (long) bytes.length).append("scan_type_", 0).append("final_", false);
        MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure()).insertOne(doc);
        DataSet dataOut = new DataSet().setOk();
        dataOut.head().setValue("object_id_", objectId).setValue("path_", path).setValue("obj_type_", objType);
        dataOut.append().current().copyValues(OcrScan.scan(objType, bytes));
        return answer(dataOut);
    }

    /** Reads the picture of path again; answers the fields read off it. */
    public IPage ocrScan_re() throws IOException {
        String path = getRequest().getParameter("path");
        int objType = Integer.parseInt(Utils.isEmpty(getRequest().getParameter("objType")) ? "0" : getRequest().getParameter("objType"));
        try (InputStream in = Utils.isEmpty(path) ? null : MongoOSS.download(path)) {
            if (in == null)
                return answer(new DataSet().setMessage(Lang.as("图片不存在，请重新上传")));
            DataSet dataOut = new DataSet().setOk();
            dataOut.append().current().copyValues(OcrScan.scan(objType, in.readAllBytes()));
            return answer(dataOut);
        }
    }

    private List<FileItem<?>> readFiles() throws IOException {
        var upload = new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
        @SuppressWarnings("unchecked")
        List<FileItem<?>> items = (List<FileItem<?>>) (List<?>) upload.parseRequest(getRequest());
        return items;
    }

    /** Writes the data set as JSON; nothing is left for the host to write. */
    private IPage answer(DataSet dataOut) throws IOException {
        getResponse().setContentType("application/json;charset=UTF-8");
        getResponse().getWriter().write(dataOut.json());
        return null;
    }
}
