// Stand-in for the school web portal's (SWOP) Untis upload and for the update server's version
// file, for runs and tests on this machine; bound to 127.0.0.1 only.
// Start: java stubs/SwopStub.java PORT API_KEY FOLDER   (PORT 0 takes a free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SwopStub {

    static String apiKey;
    static Path folder;

    public static void main(String[] args) throws IOException {
        apiKey = args[1];
        folder = Paths.get(args[2]);
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/admin/untis_anbindung_upload", SwopStub::upload);
        server.createContext("/attachment/0/latest-untis-connector.txt", SwopStub::latestVersion);
        server.start();
        System.out.println("SwopStub http://127.0.0.1:" + server.getAddress().getPort() + " API-Key " + apiKey + " Ordner " + folder);
    }

    static void upload(HttpExchange ex) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the body can be searched as text and cut back into bytes.
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        if (type == null || !type.contains("boundary=") || !parse(body, type.substring(type.indexOf("boundary=") + 9), fields, fileNames)) {
            answer(ex, 400, "Fehlerhafter multipart/form-data Inhalt");
            return;
        }
        if (!apiKey.equals(fields.get("api_key"))) {
            answer(ex, 403, "Falscher API-Key");
            return;
        }
        if (!fields.containsKey("datafile")) {
            answer(ex, 400, "datafile fehlt");
            return;
        }
        byte[] content = fields.get("datafile").getBytes(StandardCharsets.ISO_8859_1);
        String name = fileNames.get("datafile");
        if (name.endsWith(".zip")) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                answer(ex, 400, "leeres Zip");
                return;
            }
            name = entry.getName();
            content = readAll(zip);
        }
        name = Paths.get(name.replace('\\', '/')).getFileName().toString();
        Files.write(folder.resolve(name), content);
        int lines = 0;
        for (byte b : content) {
            if (b == '\n') lines++;
        }
        if (content.length > 0 && content[content.length - 1] != '\n') lines++;
        System.out.println(name + ", " + content.length + " Bytes, " + lines + " Zeilen, import_stundenplan=" + fields.get("import_stundenplan"));
        answer(ex, 200, "OK");
    }

    /**
     * Splits the body as RFC 2046 says: each part's content ends at CRLF "--" boundary, the body at
     * "--" boundary "--". Returns false when the closing delimiter is missing.
     */
    static boolean parse(String body, String boundary, Map<String, String> fields, Map<String, String> fileNames) {
        String delimiter = "\r\n--" + boundary;
        int pos = body.startsWith("--" + boundary) ? 0 : body.indexOf(delimiter);
        if (pos < 0) return false;
        pos = body.indexOf("--" + boundary, pos) + boundary.length() + 2;
        while (!body.startsWith("--", pos)) {
            int headersEnd = body.indexOf("\r\n\r\n", pos);
            if (headersEnd < 0) return false;
            int next = body.indexOf(delimiter, headersEnd + 4);
            if (next < 0) return false;
            String headers = body.substring(pos, headersEnd);
            String value = body.substring(headersEnd + 4, next);
            String name = attribute(headers, "name");
            if (name != null) {
                fields.put(name, name.equals("datafile") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                String fileName = attribute(headers, "filename");
                if (fileName != null) fileNames.put(name, fileName);
            }
            pos = next + delimiter.length();
        }
        return true;
    }

    static String attribute(String headers, String attribute) {
        int start = headers.indexOf(" " + attribute + "=\"");
        if (start < 0) return null;
        start += attribute.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static void latestVersion(HttpExchange ex) throws IOException {
        Path file = folder.resolve("latest-untis-connector.txt");
        if (!Files.exists(file)) {
            answer(ex, 404, "nicht gefunden");
            return;
        }
        answer(ex, 200, Files.readAllBytes(file));
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        answer(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange ex, int code, byte[] content) throws IOException {
        ex.sendResponseHeaders(code, content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        byte[] content = in.readAllBytes();
        in.close();
        return content;
    }
}
