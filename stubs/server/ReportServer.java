/*
 * Stand-in for the report and stats servers that GameCrashReporter and StatReporter post to
 * (crash reports, uploaded logs, install and game events). Not part of the SDK's build: start it
 * with `java stubs/server/ReportServer.java <port> <dir>` and point the SDK at it with the
 * report.server setting (-Dreport.server=http://127.0.0.1:<port>). It checks each post's
 * signature as HttpUtil.postSigned makes it, keeps each accepted body in <dir> as
 * <n>-<page>.json and prints a line for it; a post with a wrong signature is refused (403).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {
    /** The signing key that HttpUtil.postSigned uses. */
    private static final String KEY = "YOUR_SECRET_KEY";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        dir.mkdirs();
        AtomicInteger received = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String page = exchange.getRequestURI().getPath().replaceAll("^/|\\.html$", "");
            boolean signed = query.containsKey("token") && query.get("token").equals(
                    md5(KEY + "|" + query.get("now") + "|" + md5(String.valueOf(Integer.parseInt(query.getOrDefault("rand", "0")) + 4399))));
            if (!"POST".equals(exchange.getRequestMethod()) || !signed) {
                answer(exchange, 403, "{\"code\":403}");
                return;
            }
            File file = new File(dir, received.incrementAndGet() + "-" + page + ".json");
            Files.write(file.toPath(), body);
            System.out.println("received " + page + " (" + body.length + " bytes): " + file);
            answer(exchange, 200, "{\"code\":100}");
        });
        server.start();
        System.out.println("report server on http://127.0.0.1:" + port + ", keeping posts in " + dir);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
