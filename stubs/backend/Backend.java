// Stand-in for the app's backend and image hosts, which can't be had here: a small HTTP server on
// 127.0.0.1 that computes every answer from a data folder, pictures.json (a list of
// {user_id, atlas, postdate, url}) and the image files beside it. The widgets keep their https
// URLs; a URL stream handler, installed once per JVM, sends them here with path and query kept.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend implements AutoCloseable {
  private static final String PORT = "backend.port";

  private final HttpServer server;
  private final File dataDir;

  private Backend(File dataDir) throws IOException {
    this.dataDir = dataDir;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the stand-in on the data folder and sends the code's https URLs to it. */
  public static Backend start(File dataDir) throws IOException {
    Backend backend = new Backend(dataDir);
    // The handler lives as long as the JVM, so it reads the port of whichever server runs now.
    if (System.getProperty(PORT) == null) {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
        }
      } : null);
    }
    System.setProperty(PORT, String.valueOf(backend.server.getAddress().getPort()));
    return backend;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if ("POST".equals(exchange.getRequestMethod())) {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
        send(exchange, answer == null ? 404 : 200, "application/json",
            answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
      } else {
        // The image hosts: the file named by the last path segment, without a "!W_H" thumbnail suffix.
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("!.*$", "");
        File file = new File(dataDir, name);
        boolean found = !name.isEmpty() && file.isFile();
        send(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(file.toPath()) : new byte[0]);
      }
    } catch (Exception e) {
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private JSONObject answer(String method, JSONObject body) throws Exception {
    JSONObject answer = new JSONObject();
    switch (method) {
      case "getPicInfosByRange": {
        JSONArray data = new JSONArray();
        for (JSONObject picture : pictures(body.optString("user_id"), body.optString("atlas"))) {
          String day = day(picture);
          if (day.compareTo(body.optString("first_date")) >= 0 && day.compareTo(body.optString("last_date")) <= 0) {
            data.put(picture);
          }
        }
        return answer.put("data", data);
      }
      case "getRecordDays": {
        Set<String> days = new HashSet<>();
        for (JSONObject picture : pictures(body.optString("user_id"), null)) {
          days.add(day(picture));
        }
        return answer.put("data", new JSONObject().put("recordday", days.size()));
      }
      case "getPicRandomWidget": {
        List<JSONObject> pictures = pictures(body.optString("author_id"), body.optString("atlas"));
        if (!pictures.isEmpty()) {
          JSONObject picture = pictures.get(ThreadLocalRandom.current().nextInt(pictures.size()));
          answer.put("data", new JSONObject().put("url", picture.optString("url")).put("postdate", picture.optString("postdate")));
        }
        return answer;
      }
      default:
        return null;
    }
  }

  /** The user's pictures, in the atlas when one is given. */
  private List<JSONObject> pictures(String userId, String atlas) throws Exception {
    File file = new File(dataDir, "pictures.json");
    JSONArray all = file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    List<JSONObject> pictures = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject picture = all.getJSONObject(i);
      if (picture.optString("user_id").equals(userId) && (atlas == null || picture.optString("atlas").equals(atlas))) {
        pictures.add(picture);
      }
    }
    return pictures;
  }

  private static String day(JSONObject picture) {
    String postdate = picture.optString("postdate");
    return postdate.length() >= 10 ? postdate.substring(0, 10) : postdate;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
