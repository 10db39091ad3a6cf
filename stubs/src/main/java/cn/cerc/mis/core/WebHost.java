// Stand-in for the summer framework's web host, part 3: Jetty with the forms, services and static servlets.
package cn.cerc.mis.core;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class WebHost {

    /** Starts Jetty on host:port (port 0 picks a free one) and returns the running server. */
    public static Server start(String host, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new FormServlet(Application.getContext())), "/forms/*");
        handler.addServlet(new ServletHolder(new ServiceServlet()), "/services/*");
        handler.addServlet(new ServletHolder(new StaticServlet()), "/static/*");
        server.setHandler(handler);
        server.start();
        return server;
    }
}
