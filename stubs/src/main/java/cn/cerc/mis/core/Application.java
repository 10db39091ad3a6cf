// Stand-in for the summer framework's application: holds the Spring context the host creates, and the settings.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Application {
    private static ApplicationContext context;
    private static Properties config;

    /** Creates the Spring context once (scanning the program and the stand-ins) and prepares the database. */
    public static synchronized ApplicationContext startContext() {
        if (context == null) {
            AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
            ctx.scan("com.sytenix", "site.obvoro", "cn.cerc");
            ctx.refresh();
            cn.cerc.db.mysql.MysqlServer.runScript("schema.sql");
            cn.cerc.db.mysql.MysqlServer.runScript("data.sql");
            cn.cerc.db.mongo.MongoConfig.start();
            context = ctx;
            cn.cerc.mis.queue.QueueConsumer.startAll(ctx);
        }
        return context;
    }

    /** The session of the signed-in user, with the user's name from the user table where it is found. */
    public static LocalSession signedInSession() {
        LocalSession session = LocalSession.signedIn();
        session.setUserName(cn.cerc.db.mysql.MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement("select Name_ from userinfo where CorpNo_=? and Code_=?")) {
                ps.setString(1, session.getCorpNo());
                ps.setString(2, session.getUserCode());
                try (var rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : session.getUserCode();
                }
            }
        }));
        return session;
    }

    /** Starts the program: the Spring context, then HTTP on app.http.host:app.http.port. */
    public static void main(String[] args) throws Exception {
        startContext();
        String host = getProperty("app.http.host", "127.0.0.1");
        int port = Integer.parseInt(getProperty("app.http.port", "8080"));
        org.eclipse.jetty.server.Server server = WebHost.start(host, port);
        System.out.printf("Serving http://%s:%d/forms/FrmDept%n", host, port);
        server.join();
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static Object getBean(String beanName) {
        return context.getBean(beanName);
    }

    /** application.properties from the class path, read once. */
    public static synchronized Properties getConfig() {
        if (config == null) {
            config = new Properties();
            try (InputStream in = Application.class.getResourceAsStream("/application.properties")) {
                if (in != null)
                    config.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return config;
    }

    public static String getProperty(String key, String def) {
        return System.getProperty(key, getConfig().getProperty(key, def));
    }
}
