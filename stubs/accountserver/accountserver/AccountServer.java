/*
 * Stand-in for the account server behind hence.techsoft.Helper.Apis (Login.php,
 * UpdateUserDetails.php, GetSwitch.php), which can't be had here: a small HTTPS server on this
 * machine that keeps the accounts of stubs/accountserver/accounts.json in memory. The app reaches
 * it through the https.proxyHost / https.proxyPort settings, which point at a tunnel in front of
 * it, so the URLs in Apis stay as they are. Its key, for the host names in Apis, is made once
 * with the JDK's keytool under target/, and this JVM is told to trust it.
 */
package accountserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AccountServer {

    static class Data {
        List<SwitchType> switchTypes;
        List<Account> accounts;
    }

    static class SwitchType {
        String id, name, color;
    }

    static class Account {
        String userName, password, userId, customerId;
        List<Device> devices;
    }

    static class Device {
        String id, number, name;
        List<String> switches;
    }

    private static final String KEY_PASSWORD = "accountserver";

    private final Data data;
    private final HttpsServer server;
    private final ServerSocket tunnels;

    private AccountServer(Data data, SSLContext tls) throws IOException {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
    }

    /**
     * Starts the server on a free port of 127.0.0.1, points the JVM's HTTPS proxy at its tunnel
     * and makes HTTPS in this JVM trust its key.
     */
    public static AccountServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/accountserver/accounts.json"))) {
            SSLContext tls = tls(Paths.get("target/accountserver.p12"));
            AccountServer accountServer = new AccountServer(new Gson().fromJson(reader, Data.class), tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(accountServer.tunnels.getLocalPort()));
            return accountServer;
        }
    }

    public void stop() {
        try {
            tunnels.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
    }

    /** The key for the host names in Apis, made once with keytool, as both key and trust. */
    private static SSLContext tls(Path store) throws IOException {
        try {
            if (!Files.exists(store)) {
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD,
                        "-alias", "accountserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=hub.example", "-ext", "SAN=dns:hub.example,dns:switches.example").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make " + store);
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, KEY_PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes the CONNECT requests that the proxy setting makes the app send. */
    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket app = tunnels.accept();
                daemon(() -> tunnel(app));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT, whatever host it names, and joins the app to the server. */
    private void tunnel(Socket app) {
        try (app; Socket https = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) { // the request ends with an empty line
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = last << 8 | b;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(https.getOutputStream());
                    https.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            https.getInputStream().transferTo(app.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        JsonObject reply;
        synchronized (this) {
            if (path.endsWith("/Login.php")) {
                reply = login(params.get("UserName"), params.get("Password"));
            } else if (path.endsWith("/UpdateUserDetails.php")) {
                Device device = device(params.get("DeviceID"));
                if (device != null && params.get("DeviceNo") != null) {
                    device.number = params.get("DeviceNo");
                }
                reply = result(device != null, "Unknown device " + params.get("DeviceID"));
            } else if (path.endsWith("/GetSwitch.php")) {
                Device device = device(params.get("DeviceID"));
                reply = result(device != null, "Unknown device " + params.get("DeviceID"));
                if (device != null) {
                    reply.add("Switch", new Gson().toJsonTree(device.switches));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject login(String userName, String password) throws IOException {
        for (Account account : data.accounts) {
            if (account.userName.equals(userName) && account.password.equals(password)) {
                JsonObject msg = new JsonObject();
                msg.addProperty("UserID", account.userId);
                msg.addProperty("CustomerID", account.customerId);
                JsonArray devices = new JsonArray();
                for (Device device : account.devices) {
                    JsonObject item = new JsonObject();
                    item.addProperty("ID", device.id);
                    item.addProperty("Device", device.number);
                    item.addProperty("Name", device.name);
                    devices.add(item);
                }
                msg.add("DeviceID", devices);
                JsonArray types = new JsonArray();
                for (SwitchType type : data.switchTypes) {
                    JsonObject item = new JsonObject();
                    item.addProperty("ID", type.id);
                    item.addProperty("Name", type.name);
                    item.addProperty("Image", Base64.getEncoder().encodeToString(png(type.color)));
                    types.add(item);
                }
                msg.add("SwitchType", types);
                JsonObject reply = result(true, null);
                reply.add("msg", msg);
                return reply;
            }
        }
        return result(false, "Invalid Username or Password");
    }

    private Device device(String id) {
        for (Account account : data.accounts) {
            for (Device device : account.devices) {
                if (device.id.equals(id)) {
                    return device;
                }
            }
        }
        return null;
    }

    private static JsonObject result(boolean success, String failure) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        if (!success) {
            reply.addProperty("msg", failure);
        }
        return reply;
    }

    /** A small square of one solid colour, as PNG. */
    private static byte[] png(String color) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.substring(1), 16);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
