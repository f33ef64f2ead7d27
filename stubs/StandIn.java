// Stand-in, not the real services: one small server for the outside servers that the player names.
//  - licence API (license.example, tv.license.example): POST /api/tv/check answers {"active": false},
//    POST /api/tv/activate answers {"ok": false, "error": ...}: it always refuses;
//  - EPG source (epg-source.example, tv.epg-source.example): /dl/epg.json.gz is the gzip of the EPG
//    JSON file named at the start ({"channels": {"<tvg-id>": [[start, stop, "title"], ...]}});
//  - update source (the licence API hosts): /api/tv/update describes the APK file named at the start
//    with its version code and name, and /dl/app.apk serves it.
// It listens on 127.0.0.1:443 over TLS with a self-signed certificate for those names that it makes
// at the start in target/stubs.p12 (password changeit); stubs/hosts maps the names to 127.0.0.1.
// Run (as root, from the project's root): java stubs/StandIn.java [epg.json [app.apk versionCode versionName]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final char[] PASS = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path store = Path.of("target/stubs.p12");
        Files.createDirectories(store.getParent());
        Files.deleteIfExists(store);
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "stubs", "-keyalg", "RSA", "-dname", "CN=stubs", "-validity", "30",
                "-ext", "SAN=dns:license.example,dns:tv.license.example,dns:epg-source.example,dns:tv.epg-source.example")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Path epg = args.length > 0 ? Path.of(args[0]) : null;
        Path apk = args.length > 3 ? Path.of(args[1]) : null;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/tv/check", ex -> send(ex, 200, "{\"active\": false}"));
        server.createContext("/api/tv/activate", ex -> send(ex, 200,
                "{\"ok\": false, \"error\": \"Код не принят: сервер лицензий отказал\"}"));
        server.createContext("/dl/epg.json.gz", ex -> {
            if (epg == null) { send(ex, 404, ""); return; }
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(Files.readAllBytes(epg));
            }
            send(ex, 200, gz.toByteArray());
        });
        server.createContext("/api/tv/update", ex -> {
            if (apk == null) { send(ex, 404, ""); return; }
            send(ex, 200, String.format("{\"version_code\": %s, \"version_name\": \"%s\", \"url\": \"https://%s/dl/app.apk\"}",
                    args[2], args[3], ex.getRequestHeaders().getFirst("Host")));
        });
        server.createContext("/dl/app.apk", ex -> {
            if (apk == null) send(ex, 404, ""); else send(ex, 200, Files.readAllBytes(apk));
        });
        server.start();
        System.out.println("stand-in listening on https://127.0.0.1:443");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (var out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
