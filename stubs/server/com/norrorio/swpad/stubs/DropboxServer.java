// Stand-in for Dropbox's content host (the Dropbox service is not rebuilt). It takes the SDK's
// uploads (POST /2/files/upload) on this machine, keeps the bytes by path and answers the
// uploaded file's metadata, computed from the request. The app reaches it through the setting
// GlobalConfig.DROPBOX_SERVER_ADDRESS, set to address().
package com.norrorio.swpad.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves only uploads, from memory, keyed by the lower-cased path, and its metadata has no
 * content_hash, which Dropbox's file metadata carries.
 */
public class DropboxServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final AtomicLong revisions = new AtomicLong(0x100000000L);

    /** Starts on a free port of 127.0.0.1. */
    public DropboxServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/upload", this::upload);
        server.start();
    }

    /** The value for GlobalConfig.DROPBOX_SERVER_ADDRESS. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bytes last uploaded to the path (any case), or null. */
    public byte[] file(String path) {
        return files.get(path.toLowerCase(Locale.ROOT));
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        // Any non-empty Bearer token passes here, whereas Dropbox refuses a token it did not
        // issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() == "Bearer".length()) {
            answer(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        JsonObject request = arg == null ? null : JsonParser.parseString(arg).getAsJsonObject();
        String path = request == null || !request.has("path") ? "" : request.get("path").getAsString();
        if (!path.startsWith("/") || path.endsWith("/")) {
            answer(exchange, 400, "Error in call to API function \"files/upload\": invalid path: " + path);
            return;
        }
        String pathLower = path.toLowerCase(Locale.ROOT);
        // The write mode in Dropbox-API-Arg is ignored and any earlier upload at the path is
        // replaced; Dropbox applies the mode sent.
        files.put(pathLower, body);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
        metadata.addProperty("path_lower", pathLower);
        metadata.addProperty("path_display", path);
        metadata.addProperty("id", ids.computeIfAbsent(pathLower, p -> "id:" + UUID.randomUUID()));
        metadata.addProperty("client_modified", request.has("client_modified") ? request.get("client_modified").getAsString() : now);
        metadata.addProperty("server_modified", now);
        metadata.addProperty("rev", Long.toHexString(revisions.incrementAndGet()));
        metadata.addProperty("size", body.length);
        answer(exchange, 200, metadata.toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 400 ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
