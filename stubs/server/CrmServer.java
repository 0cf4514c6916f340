/*
 * Stand-in for the CRM servers (service.example, <domain>.service.example, logs.example,
 * portal.example), which can't be had here. Run it in its own process, from the project's root:
 *
 *     java stubs/server/CrmServer.java <folder>
 *
 * It serves <folder> over HTTPS on 443 (certificate server.p12 beside this file) and HTTP on 80,
 * for every host name: files by path (/crm/cache.txt, /crm/cache.zip, an apk), /crm/app.action (a
 * GET query or a POST form) and /crm/log/ (a multipart upload). Each call to the last two is
 * recorded as a line "<host> <path> <form-encoded fields>" in <folder>/calls.txt; an uploaded file
 * is saved under <folder>/uploads/. It prints "ready" once both ports listen.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrmServer {

    private static Path folder;

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args[0]).toAbsolutePath();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", CrmServer::handle);
            server.start();
        }
        System.out.println("ready");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/crm/app.action")) {
                Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                record(exchange, path, fields);
                respond(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/crm/log/")) {
                record(exchange, path, parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                respond(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    respond(exchange, 200, Files.readAllBytes(file));
                } else {
                    respond(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized void record(HttpExchange exchange, String path, Map<String, String> fields) throws IOException {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            line.append(line.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Files.write(folder.resolve("calls.txt"), (host + " " + path + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * Text parts become fields; a part with a file name is saved under uploads/ and recorded as
     * its field name with the saved file's name.
     */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            String headers = text.substring(headersStart, headersEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                Path uploads = Files.createDirectories(folder.resolve("uploads"));
                Files.write(uploads.resolve(Paths.get(fileName).getFileName()), content);
                fields.put(name, fileName);
            }
            start = next + 2;
        }
        return fields;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int valueStart = at + name.length() + 3;
        return headers.substring(valueStart, headers.indexOf('"', valueStart));
    }
}
