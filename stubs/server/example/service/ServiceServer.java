/*
 * Stand-in for the service's server (see README), JDK only: an HTTPS server for the paths that the
 * app calls on https://service.example, and no others. It requires "Authorization: Bearer <token>"
 * (401 without), parses the JSON body and checks the fields its caller sends (400 when one is
 * missing), keeps each accepted record, prints it (path and body) and answers 200.
 * It listens on 127.0.0.1:443 with the key pair that the build makes with keytool
 * (target/service-example.p12); the app reaches it through the JVM options in the README.
 *
 * Run: java stubs/server/example/service/ServiceServer.java
 */
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServiceServer {
  /** The fields each path's caller sends. */
  private static final Map<String, List<String>> FIELDS = Map.of(
      "/api/log", List.of("key", "logMessage"),
      "/api/sensor/hex", List.of("leftHexData", "rightHexData", "isStandard"),
      "/api/location/periodic", List.of("latitude", "longitude", "accuracy"),
      "/api/location/emergency", List.of("latitude", "longitude", "accuracy"));

  /** One accepted request: its path, its bearer token and its JSON fields (null for JSON null). */
  public record Record(String path, String token, Map<String, Object> fields, String body) {}

  private static ServiceServer running;
  private final List<Record> records = new CopyOnWriteArrayList<>();

  private ServiceServer() {}

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("[server] listening on https://service.example (127.0.0.1:443)");
  }

  /** Starts the server once in this JVM and returns it. */
  public static synchronized ServiceServer start() throws Exception {
    if (running != null) {
      return running;
    }
    char[] password = System.getProperty("service.storepass", "changeit").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("service.keystore", "target/service-example.p12"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    ServiceServer server = new ServiceServer();
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", server::handle);
    https.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "service-server");
      thread.setDaemon(true);
      return thread;
    }));
    https.start();
    running = server;
    return server;
  }

  public List<Record> records(String path) {
    List<Record> found = new ArrayList<>();
    for (Record record : records) {
      if (record.path().equals(path)) {
        found.add(record);
      }
    }
    return found;
  }

  public void clear() {
    records.clear();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    List<String> fields = FIELDS.get(path);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    int status;
    if (fields == null) {
      status = 404;
    } else if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
    } else if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
      status = 401;
    } else {
      Map<String, Object> json = parseObject(body);
      if (json == null || !json.keySet().containsAll(fields)) {
        status = 400;
      } else {
        records.add(new Record(path, authorization.substring(7), json, body));
        System.out.println("[server] " + path + " " + body);
        status = 200;
      }
    }
    byte[] answer = (status == 200 ? "{\"result\":\"OK\"}" : "{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, answer.length);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  /** A flat JSON object (strings, numbers, booleans, null), or null when the text is not one. */
  static Map<String, Object> parseObject(String text) {
    Map<String, Object> object = new LinkedHashMap<>();
    int[] at = {skip(text, 0)};
    if (!take(text, at, '{')) {
      return null;
    }
    if (take(text, at, '}')) {
      return at[0] == text.length() ? object : null;
    }
    do {
      String key = parseString(text, at);
      if (key == null || !take(text, at, ':')) {
        return null;
      }
      int start = at[0];
      Object value;
      if (start < text.length() && text.charAt(start) == '"') {
        value = parseString(text, at);
        if (value == null) {
          return null;
        }
      } else {
        while (at[0] < text.length() && ",} \t\r\n".indexOf(text.charAt(at[0])) < 0) {
          at[0]++;
        }
        String literal = text.substring(start, at[0]);
        if (literal.equals("null")) {
          value = null;
        } else if (literal.equals("true") || literal.equals("false")) {
          value = Boolean.valueOf(literal);
        } else {
          try {
            value = Double.valueOf(literal);
          } catch (NumberFormatException e) {
            return null;
          }
        }
        at[0] = skip(text, at[0]);
      }
      object.put(key, value);
    } while (take(text, at, ','));
    return take(text, at, '}') && at[0] == text.length() ? object : null;
  }

  private static String parseString(String text, int[] at) {
    if (at[0] >= text.length() || text.charAt(at[0]) != '"') {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (int i = at[0] + 1; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"') {
        at[0] = skip(text, i + 1);
        return out.toString();
      }
      if (c == '\\' && i + 1 < text.length()) {
        char e = text.charAt(++i);
        if (e == 'u' && i + 4 < text.length()) {
          out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
          i += 4;
        } else {
          out.append(switch (e) {
            case 'n' -> '\n';
            case 't' -> '\t';
            case 'r' -> '\r';
            case 'b' -> '\b';
            case 'f' -> '\f';
            default -> e;
          });
        }
      } else {
        out.append(c);
      }
    }
    return null;
  }

  private static boolean take(String text, int[] at, char c) {
    if (at[0] < text.length() && text.charAt(at[0]) == c) {
      at[0] = skip(text, at[0] + 1);
      return true;
    }
    return false;
  }

  private static int skip(String text, int i) {
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
      i++;
    }
    return i;
  }
}
