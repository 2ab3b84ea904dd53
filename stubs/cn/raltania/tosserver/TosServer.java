// Stands for TOS object storage: a local TOS-compatible server on 127.0.0.1 that stores what it is sent and serves it back.
package cn.raltania.tosserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path-style requests: /bucket/key with the key URL-encoded. Objects live in dir/bucket/, named by
 * their encoded key, with the Content-Type beside them; multipart uploads collect their parts in
 * dir/.uploads/uploadId/. Credentials are not checked.
 */
public class TosServer {
    private static final Pattern PART_NUMBER = Pattern.compile("\"PartNumber\"\\s*:\\s*(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final long[] CRC_TABLE = new long[256];

    static {
        // CRC-64/ECMA-182 in its reflected form (init and final xor all ones), as the SDK checks it.
        for (int n = 0; n < 256; n++) {
            long crc = n;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            CRC_TABLE[n] = crc;
        }
    }

    private final HttpServer server;
    private final File root;

    public TosServer(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                sendError(exchange, 500, "InternalError", String.valueOf(error));
            } finally {
                exchange.close();
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        File dir = new File(args.length > 1 ? args[1] : "tos-data");
        TosServer server = new TosServer(port, dir);
        server.start();
        System.out.println("TOS stand-in on " + server.getEndpoint() + ", storing in " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        // A request on /bucket/ alone gets 400 here, so listing a bucket's objects fails, while
        // TOS answers such a GET with the bucket's keys.
        if (slash < 0 || slash == path.length() - 1) {
            sendError(exchange, 400, "InvalidObjectName", "path-style /bucket/key expected");
            return;
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        File object = new File(new File(root, bucket), URLEncoder.encode(key, "UTF-8"));
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");

        if (method.equals("PUT") && uploadId != null) {
            File part = new File(uploadDir(uploadId), "part-" + Integer.parseInt(query.get("partNumber")));
            if (!part.getParentFile().isDirectory()) {
                sendError(exchange, 404, "NoSuchUpload", "upload " + uploadId + " not found");
                return;
            }
            receive(exchange, part);
            setHashHeaders(exchange, part);
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("PUT")) {
            // A bucket folder is made on the first PUT, so any bucket name is accepted, while TOS
            // answers NoSuchBucket for a bucket that was never created.
            object.getParentFile().mkdirs();
            File temp = new File(object.getPath() + ".tmp");
            receive(exchange, temp);
            Files.move(temp.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only Content-Type is kept, so x-tos-meta-* user metadata and headers such as
            // Content-Disposition are dropped, while TOS stores them and returns them on GET and
            // HEAD.
            saveType(object, exchange.getRequestHeaders().getFirst("Content-Type"));
            setHashHeaders(exchange, object);
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploadDir(id).mkdirs();
            saveType(new File(uploadDir(id), "object"), exchange.getRequestHeaders().getFirst("Content-Type"));
            sendJson(exchange, 200, "{\"Bucket\":" + quote(bucket) + ",\"Key\":" + quote(key) + ",\"UploadId\":" + quote(id) + "}");
        } else if (method.equals("POST") && uploadId != null) {
            File dir = uploadDir(uploadId);
            if (!dir.isDirectory()) {
                sendError(exchange, 404, "NoSuchUpload", "upload " + uploadId + " not found");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            object.getParentFile().mkdirs();
            File temp = new File(object.getPath() + ".tmp");
            try (OutputStream output = new FileOutputStream(temp)) {
                Matcher matcher = PART_NUMBER.matcher(body);
                while (matcher.find()) {
                    File part = new File(dir, "part-" + matcher.group(1));
                    if (!part.isFile()) {
                        sendError(exchange, 400, "InvalidPart", "part " + matcher.group(1) + " not uploaded");
                        return;
                    }
                    Files.copy(part.toPath(), output);
                }
            }
            Files.move(temp.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            saveType(object, loadType(new File(dir, "object")));
            deleteUpload(dir);
            setHashHeaders(exchange, object);
            sendJson(exchange, 200, "{\"Bucket\":" + quote(bucket) + ",\"Key\":" + quote(key) + ",\"ETag\":" + quote(etag(object))
                + ",\"Location\":" + quote(location(exchange, bucket, key)) + "}");
        } else if (method.equals("DELETE") && uploadId != null) {
            File dir = uploadDir(uploadId);
            if (!dir.isDirectory()) {
                sendError(exchange, 404, "NoSuchUpload", "upload " + uploadId + " not found");
                return;
            }
            deleteUpload(dir);
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("DELETE")) {
            object.delete();
            new File(object.getPath() + ".type").delete();
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("HEAD") || method.equals("GET")) {
            // Conditional headers such as If-None-Match or If-Modified-Since are ignored here and
            // the object is always sent, while TOS can answer them with 304 Not Modified.
            if (!object.isFile()) {
                sendError(exchange, 404, "NoSuchKey", "object " + key + " not found");
                return;
            }
            serve(exchange, object, method.equals("HEAD"));
        } else {
            sendError(exchange, 405, "MethodNotAllowed", method + " not supported");
        }
    }

    private void serve(HttpExchange exchange, File object, boolean headOnly) throws Exception {
        long total = object.length();
        long start = 0;
        long end = total - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                sendError(exchange, 416, "InvalidRange", "range " + range + " not satisfiable");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        setHashHeaders(exchange, object);
        exchange.getResponseHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(object.lastModified()).atZone(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Content-Type", loadType(object));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile input = new RandomAccessFile(object, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[65536];
            long remaining = length;
            while (remaining > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) break;
                output.write(buffer, 0, read);
                remaining -= read;
            }
        }
    }

    private File uploadDir(String uploadId) {
        return new File(new File(root, ".uploads"), uploadId.replaceAll("[^A-Za-z0-9]", "_"));
    }

    private static void deleteUpload(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) file.delete();
        dir.delete();
    }

    private static void receive(HttpExchange exchange, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream input = exchange.getRequestBody(); OutputStream output = new FileOutputStream(target)) {
            input.transferTo(output);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try (InputStream stream = input) {
            return stream.readAllBytes();
        }
    }

    private static void saveType(File object, String contentType) throws IOException {
        Files.write(new File(object.getPath() + ".type").toPath(),
            (contentType == null ? "application/octet-stream" : contentType).getBytes(StandardCharsets.UTF_8));
    }

    private static String loadType(File object) throws IOException {
        File type = new File(object.getPath() + ".type");
        return type.isFile() ? new String(Files.readAllBytes(type.toPath()), StandardCharsets.UTF_8) : "application/octet-stream";
    }

    private static void setHashHeaders(HttpExchange exchange, File file) throws Exception {
        exchange.getResponseHeaders().set("ETag", etag(file));
        exchange.getResponseHeaders().set("x-tos-hash-crc64ecma", Long.toUnsignedString(crc64(file)));
    }

    private static long crc64(File file) throws IOException {
        long crc = -1L;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                for (int i = 0; i < read; i++) crc = CRC_TABLE[(int) ((crc ^ buffer[i]) & 0xff)] ^ (crc >>> 8);
            }
        }
        return ~crc;
    }

    /** The MD5 of the stored bytes, quoted as TOS sends it. */
    private static String etag(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder("\"");
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        return hex.append('"').toString();
    }

    private static String location(HttpExchange exchange, String bucket, String key) {
        StringBuilder path = new StringBuilder();
        for (String segment : key.split("/", -1)) {
            path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + bucket + path;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = java.net.URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            query.put(name, equals < 0 ? "" : java.net.URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        sendJson(exchange, status, "{\"Code\":" + quote(code) + ",\"Message\":" + quote(message) + "}");
    }
}
