/*
 * Starts the program's context and an embedded Jetty host once per test run, then sends HTTP
 * requests to it the way a browser, an upload form or another server would. Every request helper
 * calls base() first, so the host starts on the first request of whichever test runs first. All
 * helpers share one HttpClient with a cookie store, so a session that one request sets up carries
 * over to the next.
 */
package com.sytenix.npl;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebHost;

/** Starts the program once for the tests, on a free port, and calls it as a browser would. */
public class TestHost {
    /**
     * The two User-Agent values that get picks between; the tests expect the desktop page for PC
     * and the phone layout for PHONE.
     */
    public static final String PC = "Mozilla/5.0 (X11; Linux x86_64)";
    public static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile";
    private static String base;
    /**
     * The CookieManager keeps the session cookie the host sets, so consecutive requests, even from
     * different tests, run in one session.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new java.net.CookieManager()).build();

    /**
     * synchronized so that two callers cannot both find base null and start the host twice.
     */
    public static synchronized String base() {
        if (base == null) {
            try {
                Application.startContext();
                // Port 0 lets Jetty take any free port; the port actually bound is read back from
                // the first connector on the next line.
                Server server = WebHost.start("127.0.0.1", 0);
                base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            } catch (Exception e) {
                // base is still null when the start fails, so the next call tries again rather
                // than using a half-built address.
                throw new IllegalStateException(e);
            }
        }
        return base;
    }

    public static HttpResponse<String> get(String path, String agent) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", agent).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(String path, Map<String, String> form) throws IOException, InterruptedException {
        // Only values are URL-encoded and keys are sent as they are; Map.of gives no order, which
        // a form body does not need.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", PC)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<byte[]> getBytes(String path) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", PC).build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Sends a file as a page's upload does (multipart/form-data, the file in the part named field). */
    public static HttpResponse<String> upload(String path, String field, String fileName, byte[] content)
            throws IOException, InterruptedException {
        // nanoTime makes it unlikely that the boundary text also occurs inside the file bytes.
        String boundary = "----npl" + System.nanoTime();
        var body = new java.io.ByteArrayOutputStream();
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", boundary, field, fileName).getBytes(StandardCharsets.UTF_8));
        // The content is written raw between the part header and the closing boundary; only this
        // one part is sent.
        body.write(content);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", PC)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Calls a service as another server would: POST /services/SvrName.method with a DataSet in JSON. */
    public static HttpResponse<String> service(String sign, String dataSetJson) throws IOException, InterruptedException {
        // The sign is appended to /services/ as given, such as SvrCarCaptain.download, and no
        // User-Agent header is set.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + "/services/" + sign))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(dataSetJson)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
