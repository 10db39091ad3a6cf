// Stand-in for the summer framework's file store on MongoDB: files kept by name in GridFS, served by the host
// at getUrl(name).
package cn.cerc.db.mongo;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.bson.Document;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

public class MongoOSS {

    private static GridFSBucket bucket() {
        return GridFSBuckets.create(MongoConfig.getDatabase());
    }

    /** Keeps the stream under the name (a newer file of the same name is the one read); returns the file's id. */
    public static String upload(String name, InputStream in, Document metadata) {
        GridFSUploadOptions options = new GridFSUploadOptions();
        if (metadata != null)
            options.metadata(metadata);
        return bucket().uploadFromStream(name, in, options).toHexString();
    }

    /** The newest file of the name. */
    public static Optional<GridFSFile> findByName(String name) {
        return Optional.ofNullable(bucket().find(Filters.eq("filename", name)).sort(Sorts.descending("uploadDate")).first());
    }

    /** The newest file of the name, or null when there is none. */
    public static InputStream download(String name) {
        Optional<GridFSFile> file = findByName(name);
        return file.isEmpty() ? null : bucket().openDownloadStream(file.get().getObjectId());
    }

    /**
     * The link at which the host serves the kept file: /forms/{name}. Names have a folder ({corpNo}/…), so that a
     * name is also a link relative to any page.
     */
    public static String getUrl(String name) {
        return "/forms/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("%2F", "/");
    }
}
