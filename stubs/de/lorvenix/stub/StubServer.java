/*
 * Serves the data folder over HTTP on a free localhost port, and the first path segment picks the
 * reply. JSON files are read with "{server}/" replaced by the live URL, and a missing file or any
 * exception gives an empty 404. A device's info is loaded from device.json on the first request
 * for that app and device and then kept, so beacon activations set components VISIBLE in that kept
 * copy. Answers are built under synchronization.
 */
package de.lorvenix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's server, which can't be had here: a small HTTP server (JDK only) that
 * answers the calls of the app's API (de.lorvenix.de.tellavio.api.chat.Tellavio) from a data folder:
 * <pre>
 * apps.json                       apps the switcher offers
 * &lt;appId&gt;/spec.json               the app's specification
 * &lt;appId&gt;/device.json             the device info a new device starts with
 * &lt;appId&gt;/beacons.json            the app's beacons; "activates" names the components a beacon unlocks
 * components/&lt;ref&gt;.json           components by ref
 * cards.json                      sportausweis cards (id, birthday, postal_code)
 * chat/&lt;ref&gt;.html, files/&lt;name&gt;  pages and files
 * </pre>
 * "{server}/" in a JSON file stands for this server's URL.
 * Each device's info is kept per app and device and changes with activations; uploads (for a known
 * component ref), card registrations and push tokens are kept in the public lists and maps.
 */
public class StubServer {

    private final File data;
    private final HttpServer server;
    private final Map<String, JsonObject> devices = new HashMap<>();
    public final List<Map<String, String>> uploads = new ArrayList<>();
    public final List<Map<String, String>> registrations = new ArrayList<>();
    public final Map<String, String> pushTokens = new HashMap<>();

    public StubServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer;
        try {
            answer = answer(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (Exception e) {
            answer = null;
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer == null ? new byte[0]
                : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof JsonElement ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized Object answer(String[] path, String contentType, byte[] body) throws IOException {
        switch (path[0]) {
            case "spec":
                return json(path[1] + "/spec.json");
            case "device":
                return device(path[1], path[2]);
            case "component":
                return json("components/" + path[1] + ".json");
            case "beacons":
                return json(path[1] + "/beacons.json");
            case "apps":
                return json("apps.json");
            case "activate":
                return activate(path[1], path[2], form(body));
            case "dsa":
                return register(path[1], path[2], form(body));
            case "pushtoken":
                pushTokens.put(path[1] + "/" + path[2], form(body).get("token"));
                return "ok";
            case "upload":
                Map<String, String> upload = multipart(contentType, body);
                if (!new File(data, "components/" + upload.get("ref") + ".json").isFile()) {
                    return null;
                }
                uploads.add(upload);
                return "ok";
            case "chat":
                return Files.readAllBytes(new File(data, "chat/" + path[1] + ".html").toPath());
            case "files":
                return Files.readAllBytes(new File(data, "files/" + path[1]).toPath());
            default:
                return null;
        }
    }

    private JsonElement json(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{server}/", url())) : null;
    }

    private JsonObject device(String appId, String deviceId) throws IOException {
        String key = appId + "/" + deviceId;
        if (!devices.containsKey(key)) {
            JsonElement start = json(appId + "/device.json");
            if (start == null) {
                return null;
            }
            devices.put(key, start.getAsJsonObject());
        }
        return devices.get(key);
    }

    /**
     * A beacon activates the components its "activates" lists: they become VISIBLE for the device.
     */
    private JsonObject activate(String appId, String deviceId, Map<String, String> form) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        JsonElement beacons = json(appId + "/beacons.json");
        JsonObject device = device(appId, deviceId);
        if (!"beacon".equals(form.get("type")) || beacons == null || device == null) {
            return response;
        }
        for (JsonElement beacon : beacons.getAsJsonArray()) {
            if (form.get("id").equals(beacon.getAsJsonObject().get("id").getAsString()) && beacon.getAsJsonObject().has("activates")) {
                JsonArray activated = beacon.getAsJsonObject().getAsJsonArray("activates");
                for (JsonElement component : device.getAsJsonArray("components")) {
                    if (activated.contains(component.getAsJsonObject().get("name"))) {
                        component.getAsJsonObject().addProperty("state", "VISIBLE");
                    }
                }
                response.addProperty("success", true);
                response.add("activatedComponents", activated);
                response.add("deviceInfo", device);
            }
        }
        return response;
    }

    /**
     * Registers a card when its id is known and birthday and postal code match it.
     */
    private JsonObject register(String ref, String deviceId, Map<String, String> form) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("registrationError", "Die Ausweisnummer ist nicht bekannt.");
        for (JsonElement element : json("cards.json").getAsJsonArray()) {
            JsonObject card = element.getAsJsonObject();
            if (!card.get("id").getAsString().equals(form.get("cardId"))) {
                continue;
            }
            if (!card.get("birthday").getAsString().equals(form.get("birthday"))
                    || !card.get("postal_code").getAsString().equals(form.get("zip"))) {
                response.addProperty("registrationError", "Geburtsdatum oder Postleitzahl passen nicht zum Ausweis.");
                return response;
            }
            form.put("ref", ref);
            form.put("deviceId", deviceId);
            registrations.add(form);
            JsonObject cardInfo = new JsonObject();
            cardInfo.add("id", card.get("id"));
            JsonObject ownerInfo = new JsonObject();
            ownerInfo.add("birthday", card.get("birthday"));
            ownerInfo.add("postal_code", card.get("postal_code"));
            response = new JsonObject();
            response.add("cardInfo", cardInfo);
            response.add("ownerInfo", ownerInfo);
        }
        return response;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * The fields of a multipart/form-data body; a file field's value is its size in bytes, and its
     * file name goes under "&lt;field&gt;.filename".
     */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fields.put(name + ".filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                fields.put(name, String.valueOf(value.length()));
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("stub server for " + stub.data + " at " + stub.url());
    }
}
