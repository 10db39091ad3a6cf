package site.obvoro.common.my.services;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;

/**
 * The corp's files in the file store (MongoOSS), kept under the names {corpNo}/{folder}/{file name}.
 */
public class MyOss {
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /**
     * The corp's files (the handle's corp where corpNo is empty) in folder (any where empty) whose file name holds
     * name (fuzzy) or is name without its extension, ending with suffix where one is given, newest first: name_ and
     * its link url_.
     */
    public DataSet getFileLinkList(String folder, String corpNo, String suffix, String name, boolean fuzzy) {
        String prefix = (Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo) + "/" + (Utils.isEmpty(folder) ? "" : folder + "/");
        DataSet result = new DataSet();
        Set<String> names = new HashSet<>();
        for (GridFSFile file : GridFSBuckets.create(MongoConfig.getDatabase())
                .find(Filters.regex("filename", "^" + Pattern.quote(prefix))).sort(Sorts.descending("uploadDate"))) {
            String fileName = file.getFilename().substring(file.getFilename().lastIndexOf('/') + 1);
            boolean match = fuzzy ? fileName.contains(name) : fileName.replaceFirst("\\.[^.]*$", "").equals(name);
            if (match && (Utils.isEmpty(suffix) || fileName.endsWith(suffix)) && names.add(file.getFilename()))
                result.append().setValue("name_", file.getFilename()).setValue("url_", MongoOSS.getUrl(file.getFilename()));
        }
        return result.setOk();
    }
}
