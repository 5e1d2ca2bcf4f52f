/*
 * Stand-in for the management server (outside code, not served here): an HTTP server on localhost
 * (JDK com.sun.net.httpserver) that keeps devices in memory and answers every RequestProxy call.
 * A device it has not seen gets a pairing code and an auto-pairing URL and starts unpaired.
 *
 * Operator calls (plain HTTP on the same port; CODE is the pairing code shown on the screen):
 *   POST /op/pair?code=CODE      body: JSON array of slides, each with a "type" member, e.g.
 *                                [{"type":"advancedWeb","url":"http://..."}]; pairs the device and assigns
 *                                them (an empty body pairs without content)
 *   POST /op/unpair?code=CODE    unpairs and drops the content
 *   POST /op/block?code=CODE     the device's calls then answer 403 {"error":403}
 *   POST /op/command?code=CODE   body: a command, e.g. {"type":"message","message":"hi","alert":true}
 *   POST /op/version?v=5.20.0    sets the latest app version
 *   POST /op/configs             body: JSON array of device configs, e.g. [{"_id":"c1","config":{}}]
 *   GET  /op/device?code=CODE    the device as stored, with the values it sent
 * Also: GET /media/<name> (404 for names starting with "missing"), GET /vimeo/resolve?url=<page>.
 * Run alone: java stubs.server.ManagementServer [port]   (default 8080)
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class ManagementServer {
  private final Map<String, JsonObject> devices = new LinkedHashMap<>();
  private final Map<String, JsonArray> commands = new HashMap<>();
  private JsonElement configs =
      JsonParser.parseString("[{\"_id\":\"server\",\"config\":{\"refreshInterval\":5}}]");
  private String latestVersion = "5.19.43";
  private final Random random = new Random();
  private HttpServer server;
  private int counter;

  public ManagementServer start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ManagementServer server = new ManagementServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("management server on http://localhost:" + server.port() + "/");
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String[] segments = ex.getRequestURI().getPath().substring(1).split("/");
    Map<String, String> query = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String kv : raw == null ? new String[0] : raw.split("&")) {
      int i = kv.indexOf('=');
      query.put(kv.substring(0, i < 0 ? kv.length() : i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String method = ex.getRequestMethod();
    try {
      if (segments[0].equals("media")) {
        boolean missing = segments[1].startsWith("missing");
        send(ex, missing ? 404 : 200, missing ? "" : "media " + segments[1]);
      } else if (segments[0].equals("vimeo")) {
        String page = query.getOrDefault("url", "");
        String id = page.substring(page.lastIndexOf('/') + 1);
        send(ex, 200, id.matches("\\d+") ? "{\"url\":\"http://localhost:" + port() + "/media/" + id + ".mp4\"}" : "{}");
      } else if (segments[0].equals("version")) {
        send(ex, 200, new JsonPrimitive(latestVersion).toString());
      } else if (segments[0].equals("configs")) {
        send(ex, 200, configs.toString());
      } else if (segments[0].equals("autopair")) {
        String mac = JsonParser.parseString(body).getAsJsonObject().get("mac").getAsString();
        answer(ex, mac.isEmpty() ? null : find("mac", mac));
      } else if (segments[0].equals("devices")) {
        handleDevice(ex, method, segments, query, body);
      } else if (segments[0].equals("op")) {
        handleOperator(ex, segments[1], query, body);
      } else {
        send(ex, 404, "{\"error\":404}");
      }
    } catch (RuntimeException e) {
      send(ex, 400, "{\"error\":400}");
    }
  }

  private void handleDevice(HttpExchange ex, String method, String[] segments, Map<String, String> query, String body) throws IOException {
    String uuid = segments[1];
    JsonObject device = devices.get(uuid);
    String mac = query.getOrDefault("mac", "");
    if (device == null && method.equals("POST") && segments.length == 2) {
      device = create(uuid, mac, !"false".equals(query.get("requiresPairing")));
    } else if (device == null || blocked(device)) {
      answer(ex, device);
      return;
    } else if (segments.length == 2 && method.equals("POST")
        && !device.get("mac").getAsString().isEmpty() && !mac.equals(device.get("mac").getAsString())) {
      send(ex, 409, "{\"error\":409}");
      return;
    } else if (segments.length == 2 && method.equals("PUT")) {
      for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
        device.add(e.getKey(), e.getValue());
      }
    } else if (segments.length == 3) {
      JsonArray queued = commands.getOrDefault(uuid, new JsonArray());
      commands.remove(uuid);
      send(ex, 200, queued.toString());
      return;
    } else if (segments.length == 4) {
      if (!device.has("commandResults")) {
        device.add("commandResults", new JsonObject());
      }
      device.getAsJsonObject("commandResults").add(segments[3], JsonParser.parseString(body).getAsJsonObject().get("result"));
    }
    answer(ex, device);
  }

  private void handleOperator(HttpExchange ex, String call, Map<String, String> query, String body) throws IOException {
    if (call.equals("version")) {
      latestVersion = query.get("v");
    } else if (call.equals("configs")) {
      configs = JsonParser.parseString(body);
    }
    JsonObject device = find("pairingCode", query.get("code"));
    if (device == null) {
      send(ex, call.equals("version") || call.equals("configs") ? 200 : 404, "{}");
      return;
    }
    if (call.equals("pair")) {
      JsonArray slides = body.isBlank() ? new JsonArray() : JsonParser.parseString(body).getAsJsonArray();
      device.addProperty("paired", true);
      device.add("slides", slides);
      device.addProperty("assignmentId", slides.isEmpty() ? null : "a" + ++counter);
      device.addProperty("lastUpdateDate", System.currentTimeMillis());
    } else if (call.equals("unpair")) {
      device.addProperty("paired", false);
      device.remove("slides");
      device.remove("assignmentId");
    } else if (call.equals("block")) {
      device.addProperty("blocked", true);
    } else if (call.equals("command")) {
      JsonObject command = JsonParser.parseString(body).getAsJsonObject();
      command.addProperty("_id", "c" + ++counter);
      commands.computeIfAbsent(device.get("UUID").getAsString(), k -> new JsonArray()).add(command);
    }
    send(ex, 200, device.toString());
  }

  private JsonObject create(String uuid, String mac, boolean requiresPairing) {
    JsonObject device = new JsonObject();
    String code = String.valueOf(100000 + random.nextInt(900000));
    device.addProperty("_id", "d" + ++counter);
    device.addProperty("UUID", uuid);
    device.addProperty("cpuid", uuid);
    device.addProperty("mac", mac);
    device.addProperty("pairingCode", code);
    device.addProperty("autoPairingUrl", "http://localhost:" + port() + "/pair/" + code);
    device.addProperty("paired", !requiresPairing);
    device.addProperty("deviceName", "Device " + counter);
    devices.put(uuid, device);
    return device;
  }

  private JsonObject find(String member, String value) {
    for (JsonObject device : devices.values()) {
      if (device.get(member).getAsString().equals(value)) {
        return device;
      }
    }
    return null;
  }

  private static boolean blocked(JsonObject device) {
    return device.has("blocked");
  }

  private void answer(HttpExchange ex, JsonObject device) throws IOException {
    if (device == null) {
      send(ex, 404, "{\"error\":404}");
    } else if (blocked(device)) {
      send(ex, 403, "{\"error\":403}");
    } else {
      send(ex, 200, device.toString());
    }
  }

  private static void send(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
