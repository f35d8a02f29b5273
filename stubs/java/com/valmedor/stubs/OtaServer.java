/*
 * Stand-in for the OTA update server: a small HTTPS static file server, on loopback only, that
 * serves the files of one folder (GET only, nothing outside the folder) with the certificate for
 * localhost in stubs/ota/localhost.p12. Its port and folder are settings:
 *   java stubs/java/com/valmedor/stubs/OtaServer.java [port, 8443] [folder, ota-bundles]
 */
package com.valmedor.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OtaServer {
    private static final char[] PASSWORD = "valmedor".toCharArray();

    private OtaServer() {}

    /** Starts serving folder at https://localhost:port/ (port 0: any free port). */
    public static HttpsServer start(int port, Path folder, Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server =
            HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8443");
        Path folder = Path.of(args.length > 1 ? args[1] : "ota-bundles");
        start(port, folder, Path.of("stubs/ota/localhost.p12"));
        System.out.println("OTA server: https://localhost:" + port + "/ serves " + folder.toAbsolutePath());
    }
}
