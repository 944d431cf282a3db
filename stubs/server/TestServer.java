/*
 * Stands in for the servers the network test screens talk to (they cannot be had): the
 * download/upload test server (file list, test files, Upload.aspx), the page GPRSActivity fetches,
 * and the service page with its MAC-binding endpoints.
 *
 * Run (single-file source launch, not part of the app build):
 *   java stubs/server/TestServer.java <port> <dir>      (port 0 = any free port)
 * It listens on 127.0.0.1 only and prints "TestServer http://127.0.0.1:<port>/" when ready.
 * Point the app at it with the setting "server" = 127.0.0.1:<port> (AppConfig.getServer).
 *
 * <dir>/dfile/        files offered for download: GET /test/dfile/<name>, listed by GET /test/filelist.txt
 * <dir>/upload/       files stored by POST /test/upload.aspx (multipart/form-data, every file part)
 * <dir>/bindings.properties   nid=mac bound by bindmac.ashx / bindmacNew.ashx
 * <dir>/macstr.properties     nid=mac uploaded by openmacstr.ashx
 * GET /taob6/xqds.htm shows the stored bindings and calls the page's bridge ("dictionary").
 * Paths are matched without regard to case (as the original IIS server did).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Each request runs on a pooled thread through handle. The only state requests share is the data
 * folder. The two methods that read or rewrite its properties files, pda and servicePage, are
 * synchronized on the server object, so a bind and a service page read cannot interleave.
 */
public class TestServer {

    /**
     * Root folder for everything served and stored; main creates its dfile and upload subfolders
     * before the server starts.
     */
    private final File dir;

    TestServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        // When arguments are left out, the port is 8032 and the folder is server-data relative to
        // the working directory. A port that is not a number makes parseInt throw before anything
        // is bound.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8032;
        File dir = new File(args.length > 1 ? args[1] : "server-data");
        // mkdirs returns false when the folder already exists, and that result is ignored. If
        // upload/ cannot be created, writing an upload fails and the request gets 500.
        new File(dir, "dfile").mkdirs();
        new File(dir, "upload").mkdirs();
        TestServer server = new TestServer(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        // The cached pool creates threads as needed, so a slow upload does not hold up other
        // requests. Without an executor, handlers would run on the server's own dispatcher thread.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // The port is read back from the bound address because a requested port of 0 means any
        // free port.
        System.out.println("TestServer http://127.0.0.1:" + http.getAddress().getPort() + "/");
        System.out.flush();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Lowercasing the path makes every route below case-insensitive. The file name taken
            // from it is lowercased too, which is why find compares names without case. The query
            // keeps its case and is parsed separately.
            String path = ex.getRequestURI().getPath().toLowerCase();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            // Routes are tried in this order. upload.aspx matches only for POST, so a GET to it
            // falls through to 404.
            if (path.equals("/test/filelist.txt")) {
                send(ex, 200, "text/plain", fileList(ex).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/test/dfile/")) {
                File f = find(new File(dir, "dfile"), path.substring("/test/dfile/".length()));
                if (f == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes());
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else if (path.equals("/test/upload.aspx") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else if (path.startsWith("/android_client/ashx/pda/")) {
                pda(ex, path.substring("/android_client/ashx/pda/".length()), query);
            } else if (path.equals("/taob6/xqds.htm")) {
                send(ex, 200, "text/html; charset=UTF-8", servicePage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                send(ex, 200, "text/html; charset=UTF-8", index().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes());
            }
        } catch (Exception e) {
            // Any exception from a route, such as an IOException from a file read, becomes a 500
            // whose body is the exception text.
            send(ex, 500, "text/plain", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {"list":[{"name":..,"path":"http://<host>/test/dfile/<name>"},..]} for the files in dfile/. */
    private String fileList(HttpExchange ex) {
        // The Host header is copied into each path, so the client downloads from the same host and
        // port it asked. A missing header gives an empty host through json(null).
        String host = ex.getRequestHeaders().getFirst("Host");
        StringBuilder sb = new StringBuilder("{\"list\":[");
        File[] files = new File(dir, "dfile").listFiles(File::isFile);
        if (files != null) {
            // File sorts by path, and all these files share one folder, so the list is ordered by
            // name and stays stable between calls.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                // A comma goes before every entry but the first, which keeps the JSON valid. With
                // no files the result is {"list":[]}.
                if (i > 0) sb.append(',');
                sb.append("{\"name\":\"").append(json(files[i].getName())).append("\",\"path\":\"http://")
                        .append(json(host)).append("/test/dfile/").append(json(files[i].getName())).append("\"}");
            }
        }
        return sb.append("]}").toString();
    }

    /** Stores every file part under upload/ and answers "Success" with the names and sizes stored. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "text/plain", "Error: not multipart".getBytes());
            return;
        }
        // Nine characters skip "boundary=". Anything after a following semicolon is dropped and
        // quotes are removed, so boundary="abc"; x=1 gives abc.
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = readAll(ex.getRequestBody());
        // ISO-8859-1 maps each character to one byte, so the delimiter bytes match the raw body.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder stored = new StringBuilder();
        // pos points at a delimiter. The part header runs from after that delimiter's CRLF to the
        // blank line, and the content runs up to the CRLF that precedes the next delimiter.
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // A delimiter followed by two dashes is the closing one and ends the parse.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            // The search includes the CRLF before the delimiter so that this line break is not
            // stored as part of the file content.
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            // Parts without a quoted filename, such as plain form fields, are not stored, but the
            // loop still moves on to the next part.
            String name = headerParam(head, "filename");
            if (name != null && !name.isEmpty()) {
                // Backslashes become slashes so that getName strips both kinds of directory
                // prefix. For example, C:\tmp\a.txt is stored as a.txt. A later part with the same
                // name overwrites the earlier file.
                name = new File(name.replace('\\', '/')).getName();
                try (FileOutputStream out = new FileOutputStream(new File(new File(dir, "upload"), name))) {
                    // For example, with headEnd 100 and next 150, the 46 bytes from offset 104 are
                    // written.
                    out.write(body, headEnd + 4, next - headEnd - 4);
                }
                stored.append(' ').append(name).append(" (").append(next - headEnd - 4).append(" bytes)");
            }
            // Adding 2 skips the CRLF, so pos lands on the first dash of the next delimiter, as
            // the loop expects.
            pos = next + 2;
        }
        // A body with only form fields, or one whose parse stopped before any file part, gets 400.
        if (stored.length() == 0) {
            send(ex, 400, "text/plain", "Error: no file".getBytes());
        } else {
            send(ex, 200, "text/plain", ("Success:" + stored).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * bindmac/bindmacNew: binds mac to nid; "true" when the nid now holds this mac (a nid bound to
     * another mac stays so: "false"). openmacstr: stores the mac for the nid; "true" when stored.
     */
    private synchronized void pda(HttpExchange ex, String endpoint, Map<String, String> q) throws IOException {
        // A missing parameter becomes an empty string, which makes ok false. parseQuery lowercased
        // the keys, so MAC= and Mac= are found as well.
        String mac = q.getOrDefault("mac", "");
        String nid = q.getOrDefault("nid", "");
        boolean ok;
        if (endpoint.equals("bindmac.ashx") || endpoint.equals("bindmacnew.ashx")) {
            Properties bindings = load("bindings.properties");
            // Passing mac as the default makes an unbound nid count as a match, so a first bind
            // succeeds and repeating the same mac stays true. For example, with 1=AA stored,
            // nid=1&mac=BB gives false and nothing is saved.
            ok = !mac.isEmpty() && !nid.isEmpty() && mac.equals(bindings.getProperty(nid, mac));
            if (ok) {
                // The check, change and save all happen under the method's lock, so two concurrent
                // binds cannot both pass the check against the same old file.
                bindings.setProperty(nid, mac);
                save(bindings, "bindings.properties");
            }
        } else if (endpoint.equals("openmacstr.ashx")) {
            Properties macs = load("macstr.properties");
            ok = !mac.isEmpty() && !nid.isEmpty();
            if (ok) {
                // A later upload for the same nid replaces the earlier mac.
                macs.setProperty(nid, mac);
                save(macs, "macstr.properties");
            }
        } else {
            // An unknown endpoint under this path gets 404 rather than "false".
            send(ex, 404, "text/plain", "Not found".getBytes());
            return;
        }
        send(ex, 200, "text/plain", (ok ? "true" : "false").getBytes());
    }

    private synchronized String servicePage() throws IOException {
        StringBuilder sb = new StringBuilder("<html><head><title>Service</title></head><body>\n<h3>Bound devices</h3>\n<ul id=\"bound\">\n");
        // Properties iterates in hash order, not file order, so the list order is not the order of
        // binding.
        for (Map.Entry<Object, Object> e : load("bindings.properties").entrySet()) {
            // html escapes &, < and >, which is enough for element text.
            sb.append("<li>").append(html(e.getKey() + " = " + e.getValue())).append("</li>\n");
        }
        sb.append("</ul>\n<h3>Uploaded MACs</h3>\n<ul id=\"macstr\">\n");
        for (Map.Entry<Object, Object> e : load("macstr.properties").entrySet()) {
            sb.append("<li>").append(html(e.getKey() + " = " + e.getValue())).append("</li>\n");
        }
        // These controls call a bridge object named dictionary that the hosting page must provide.
        // The window.dictionary check skips the script where it is absent, but clicking a button
        // there still fails.
        sb.append("</ul>\n<p id=\"device\"></p>\n<input id=\"nid\" value=\"1\"/>\n")
                .append("<button onclick=\"dictionary.bindMac(document.getElementById('nid').value)\">Bind MAC</button>\n")
                .append("<button onclick=\"dictionary.upMacStr(document.getElementById('nid').value)\">Upload MAC</button>\n")
                .append("<script>if (window.dictionary) { dictionary.set_title('Service');\n")
                .append("document.getElementById('device').innerText = 'IMEI ' + dictionary.getLocalIMEI()")
                .append(" + ', MAC ' + dictionary.getLocalMac() + ', SN ' + dictionary.getLocalSN() + ', ' + dictionary.getMac(); }</script>\n")
                .append("</body></html>\n");
        return sb.toString();
    }

    private String index() {
        StringBuilder sb = new StringBuilder("<html><body><h3>Test server</h3><ul>");
        // This is the same listing as fileList, shown as links with sizes. Names are HTML-escaped
        // but not URL-encoded in the href.
        File[] files = new File(dir, "dfile").listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                sb.append("<li><a href=\"/test/dfile/").append(html(f.getName())).append("\">")
                        .append(html(f.getName())).append("</a> ").append(f.length()).append(" bytes</li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    /**
     * A missing file gives empty Properties, so the first write starts from nothing.
     */
    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(dir, name);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private void save(Properties p, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // store rewrites the whole file. With a null comment it writes only its timestamp
            // comment line before the entries.
            p.store(out, null);
        }
    }

    /**
     * Only plain files directly inside the folder are compared, so a requested name containing a
     * slash never matches.
     */
    private static File find(File folder, String name) {
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            for (File f : files) {
                if (f.getName().equalsIgnoreCase(name)) return f;
            }
        }
        return null;
    }

    /**
     * A pair without '=' maps to an empty value, and a repeated key keeps its last value.
     * URLDecoder also turns + into a space.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String headerParam(String head, String param) {
        // Only quoted values are recognised; an unquoted filename=x gives null, and the part is
        // skipped.
        String key = param + "=\"";
        int i = head.indexOf(key);
        if (i < 0) return null;
        int end = head.indexOf('"', i + key.length());
        return end < 0 ? null : head.substring(i + key.length(), end);
    }

    /**
     * Returns the first match at or after from, or -1 when the pattern does not fit in the
     * remaining bytes. A negative from is treated as 0.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows; a length of 0 would mean a chunked
        // body instead.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String s) {
        // Only backslash and quote are escaped. Null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String html(String s) {
        // The ampersand is replaced first so that the & in the entities added for < and > is not
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
