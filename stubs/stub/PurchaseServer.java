package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the purchase server at my.talkwave.example, for tests and the example only: an HTTPS
 * server on 127.0.0.1:443 with the key in stubs/server.p12. /getbalance checks the accounts in
 * stubs/accounts.txt (username, imei, wifi mac, balance, currency on each line); /innapp stands in
 * for the billing service and always answers unpaid.
 */
public final class PurchaseServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private PurchaseServer() {
    }

    public static HttpsServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/getbalance", PurchaseServer::balance);
        server.createContext("/innapp", exchange -> {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, 200, "{\"return\":200,\"purchaseState\":0}");
        });
        server.start();
        return server;
    }

    private static void balance(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 5 && account[0].equals(query.get("username"))
                    && sha256Hex(account[1] + "talkwave" + account[2]).equals(query.get("hash"))) {
                reply(exchange, 200, "{\"balance\":\"" + account[3] + "\",\"currency\":\"" + account[4] + "\"}");
                return;
            }
        }
        reply(exchange, 400, "{\"error\":\"unknown user or device\"}");
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
