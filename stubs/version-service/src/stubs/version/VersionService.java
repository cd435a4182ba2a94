// Stand-in for the program's version service, used only to run the program here: an HTTPS server
// on 127.0.0.1 answering GET <base path><OS> (OS = WINDOWS, LINUX or MAC) with
// {"status":"OK","bissVersion":"<version>","downloadLink":"<link>"}; every other path gives 404.
// Usage: java -jar version-service.jar <port> <keystore.p12> <keystore password> <version> <link> [base path]
// (base path defaults to /version/; the key in the PKCS12 keystore is used as the server key).
package stubs.version;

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
import java.security.KeyStore;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VersionService {
    private static final Set<String> SYSTEMS = Set.of("WINDOWS", "LINUX", "MAC");

    public static void main(String[] args) throws Exception {
        if (args.length < 5 || args.length > 6) {
            System.err.println("usage: <port> <keystore.p12> <password> <version> <download link> [base path]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        String version = args[3];
        String link = args[4];
        String base = args.length > 5 ? args[5] : "/version/";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String body = "{\"status\":\"OK\",\"bissVersion\":\"" + json(version)
                + "\",\"downloadLink\":\"" + json(link) + "\"}";
        server.createContext("/", exchange -> answer(exchange, base, body));
        server.start();
        System.out.println("version service stand-in on https://127.0.0.1:" + port + base + "<OS>");
    }

    private static void answer(HttpExchange exchange, String base, String body) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.startsWith(base) && SYSTEMS.contains(path.substring(base.length()));
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, found ? 405 : 404, "text/plain", found ? "method not allowed" : "not found");
            } else if (found) {
                send(exchange, 200, "application/json", body);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
