// Stand-in for the summer framework's application: holds the Spring context the host creates, and the settings.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

public class Application {
    private static ApplicationContext context;
    private static Properties config;

    public static ApplicationContext getContext() {
        return context;
    }

    public static void setContext(ApplicationContext context) {
        Application.context = context;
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
