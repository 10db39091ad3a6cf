// Stand-in for the summer framework's MongoDB access: the database of the settings, on the local MongoDB
// replacement (mongo-java-server with its H2 backend, data kept in the file mongodb.file) that start() runs.
package cn.cerc.db.mongo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import cn.cerc.mis.core.Application;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;

public class MongoConfig {
    private static MongoServer server;
    private static MongoClient client;

    /** Serves MongoDB on mongodb.host:mongodb.port, unless another run of the program serves it there already. */
    public static synchronized void start() {
        if (server != null)
            return;
        String host = Application.getProperty("mongodb.host", "127.0.0.1");
        int port = Integer.parseInt(Application.getProperty("mongodb.port", "27027"));
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            return;
        }
        java.io.File file = new java.io.File(Application.getProperty("mongodb.file", "data/mongodb.mv"));
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        server = new MongoServer(new H2Backend(file.getPath()));
        server.bind(host, port);
    }

    public static synchronized MongoDatabase getDatabase() {
        if (client == null)
            client = MongoClients.create(String.format("mongodb://%s:%s", Application.getProperty("mongodb.host", "127.0.0.1"),
                    Application.getProperty("mongodb.port", "27027")));
        return client.getDatabase(Application.getProperty("mongodb.database", "npl"));
    }
}
