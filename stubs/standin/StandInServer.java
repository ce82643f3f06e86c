// Stand-in (not served here): the video host, report upload and dump-key servers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to, which are not here: the video host (files from a
 * folder, with Range support), the report upload at {@code /uploadsample} (stores the multipart
 * file and answers {@code 0}, anything else on failure) and the dump-key query (answered and
 * recorded). It listens on the loopback address and becomes the JVM's HTTP proxy
 * ({@code http.proxyHost} / {@code http.proxyPort}), so it sees the app's absolute URIs and uses
 * their path.
 */
public class StandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final File uploads;
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /** Off, a range request gets the whole file with 200, as from a server without ranges. */
    public volatile boolean rangeSupported = true;
    private HttpServer server;

    public StandInServer(File root, File uploads) {
        this.root = root;
        this.uploads = uploads;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/uploadsample")) {
                        upload(exchange);
                    } else if (path.endsWith("/querydumpkey.php")) {
                        queries.add(exchange.getRequestURI().getRawQuery());
                        answer(exchange, 200, "0");
                    } else {
                        serve(exchange, new File(root, path));
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The dump-key queries received, as raw query strings. */
    public List<String> getQueries() {
        return queries;
    }

    private void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            answer(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = rangeSupported && matcher != null && matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        long count = end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    /** Stores the file part of a multipart POST under its file name in the uploads folder. */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        boolean stored = false;
        if (at != -1) {
            String boundary = "--" + contentType.substring(at + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary))) {
                Matcher name = Pattern.compile("filename=\"([^\"/]+)\"").matcher(part);
                int data = part.indexOf("\r\n\r\n");
                if (name.find() && data != -1 && part.endsWith("\r\n")) {
                    uploads.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(new File(uploads, name.group(1)))) {
                        out.write(part.substring(data + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    }
                    stored = true;
                }
            }
        }
        answer(exchange, 200, stored ? "0" : "1");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
