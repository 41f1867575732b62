/*
 * Stand-in for the log upload server (upload.example, which can't be had): an HTTPS server on
 * this machine that takes the multipart POST at /autoplaybox/upload_log.php, keeps its log_file
 * part, and answers {"error":0}, or {"error":1} when no log_file part came or it is over the
 * server's size limit. Runs point the host name at 127.0.0.1 (jdk.net.hosts.file) and trust its
 * certificate (javax.net.ssl.trustStore); its key store is named by the upload.keystore property
 * (see pom.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer {
    public static final String PATH = "/autoplaybox/upload_log.php";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    /** The last log_file part received, or null. */
    public volatile byte[] log;
    private final int maxLog;

    public UploadServer(int port, int maxLog) throws IOException, GeneralSecurityException {
        this.maxLog = maxLog;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("upload.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        // The first provider's TLS: inside Robolectric's JVM that is Conscrypt, the JDK's own fails there.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] part = "POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")
                ? part(body, type.substring(type.indexOf("boundary=") + 9), "log_file") : null;
        boolean taken = part != null && part.length <= maxLog;
        if (taken) {
            log = part;
        }
        byte[] answer = ("{\"error\":" + (taken ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The content of the form part with this name, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                String content = part.substring(start + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
