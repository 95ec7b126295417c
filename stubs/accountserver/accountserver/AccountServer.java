/*
 * Stand-in for the account server behind hence.techsoft.Helper.Apis (Login.php,
 * UpdateUserDetails.php, GetSwitch.php), which can't be had here: a small HTTP server on this
 * machine that keeps the accounts of stubs/accountserver/accounts.json in memory. The app reaches
 * it through the http.proxyHost / http.proxyPort settings, so the URLs in Apis stay as they are.
 */
package accountserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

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

    private final Data data;
    private final HttpServer server;

    private AccountServer(Data data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public static AccountServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/accountserver/accounts.json"))) {
            AccountServer accountServer = new AccountServer(new Gson().fromJson(reader, Data.class));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(accountServer.server.getAddress().getPort()));
            return accountServer;
        }
    }

    public void stop() {
        server.stop(0);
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
