// Stand-in for Box's API servers: serves an account file over HTTPS behind a CONNECT proxy on localhost, every
// answer computed from that file and what was done since.
package boxapi;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BoxApiServer {

  private final JsonObject account;
  private final Set<String> refreshTokens = new HashSet<>();
  private final Set<String> accessTokens = new HashSet<>();
  private final HttpsServer https;
  private final ServerSocket proxy;

  // serves with the key store that javax.net.ssl.keyStore names; proxyPort 0 takes a free port
  public BoxApiServer(final Path accountFile, final int proxyPort) throws Exception {
    this.account = Json.parse(Files.readString(accountFile)).asObject();
    this.refreshTokens.add(this.account.getString("refresh_token", null));
    this.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    this.https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    this.https.createContext("/", this::handle);
    this.https.start();
    this.proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          final Socket client = this.proxy.accept();
          new Thread(() -> tunnel(client)).start();
        }
      } catch (final IOException e) {
        // the proxy is closed
      }
    }).start();
  }

  public static void main(final String[] args) throws Exception {
    final BoxApiServer server = new BoxApiServer(Paths.get(args[0]), Integer.parseInt(args[1]));
    System.out.println("Box API stand-in: proxy on localhost:" + server.getProxyPort());
  }

  public int getProxyPort() {
    return this.proxy.getLocalPort();
  }

  // tunnels a CONNECT, whatever host it names, to the HTTPS server
  private void tunnel(final Socket client) {
    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), this.https.getAddress().getPort())) {
      final InputStream in = client.getInputStream();
      for (int lineEnds = 0; lineEnds < 4; ) { // the request's head ends with an empty line
        final int c = in.read();
        lineEnds = c < 0 ? 4 : c == '\r' || c == '\n' ? lineEnds + 1 : 0;
      }
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
      new Thread(() -> {
        try {
          in.transferTo(server.getOutputStream());
          server.shutdownOutput();
        } catch (final IOException e) {
          // the tunnel is closed
        }
      }).start();
      server.getInputStream().transferTo(client.getOutputStream());
    } catch (final IOException e) {
      // either side closed the tunnel
    }
  }

  private void handle(final HttpExchange ex) throws IOException {
    final String path = ex.getRequestURI().getPath().replaceAll("/$", "");
    final String id = path.replaceAll("^.*?/(\\d+)(/.*)?$", "$1");
    final String route = ex.getRequestMethod() + " " + path.replaceAll("/\\d+(?=/|$)", "/{id}");
    final Map<String, String> query = form(ex.getRequestURI().getRawQuery());
    final String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
    final JsonObject item = find(id);
    final JsonArray entries = new JsonArray();
    JsonObject answer = null;
    byte[] out = null;
    int status = 200;
    if (route.equals("POST /oauth2/token")) {
      answer = token(form(body));
      status = answer.get("error") == null ? 200 : 400;
    } else if (route.matches("(GET|HEAD) /dl/\\{id}") && item != null) {
      out = route.startsWith("HEAD") ? new byte[0] : item.getString("content", "").getBytes(UTF_8);
      ex.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(item.getString("name", "")));
    } else if (!this.accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")))) {
      status = 401;
      answer = new JsonObject().add("code", "unauthorized");
    } else if (route.equals("GET /2.0/users")) {
      for (final JsonObject.Member user : this.account.get("users").asObject()) {
        if (user.getValue().asString().startsWith(query.getOrDefault("filter_term", ""))) {
          entries.add(who("user", user.getName()));
        }
      }
    } else if (route.equals("GET /2.0/users/{id}/memberships")) {
      for (final JsonObject.Member group : this.account.get("members").asObject()) {
        if (group.getValue().asArray().values().contains(Json.value(id))) {
          entries.add(new JsonObject().add("type", "group_membership").add("id", group.getName() + "-" + id)
              .add("group", who("group", group.getName())));
        }
      }
    } else if (item == null) {
      status = 404;
      answer = new JsonObject().add("code", "not_found");
    } else if (route.matches("GET /2.0/(files|folders)/\\{id}")) {
      // The fields query parameter is ignored and the whole stored entry comes back; real Box
      // returns only the fields asked for, plus a few basic ones.
      answer = item(item);
    } else if (route.matches("PUT /2.0/(files|folders)/\\{id}")) {
      // Only shared_link is applied from the PUT body; real Box also applies the other fields it
      // is sent, such as a new name.
      final JsonObject link = Json.parse(body).asObject().get("shared_link").asObject();
      item.set("shared_link", link.set("access", link.getString("access", "open"))
          .set("url", "https://app.box.com/s/" + UUID.randomUUID().toString().replace("-", "")));
      answer = item(item);
    } else if (route.equals("GET /2.0/folders/{id}/items")) {
      this.account.get("items").asArray().values().stream().map(JsonValue::asObject)
          .filter(child -> id.equals(child.getString("parent_id", null))).forEach(child -> entries.add(item(child)));
    } else if (route.equals("GET /2.0/folders/{id}/collaborations")) {
      for (final JsonValue collaborator : item.get("collaborators").asArray()) {
        final String[] kindAndId = collaborator.asString().split(" ");
        entries.add(new JsonObject().add("type", "collaboration").add("id", id + "-" + kindAndId[1])
            .add("accessible_by", who(kindAndId[0], kindAndId[1])));
      }
    } else if (route.equals("GET /2.0/files/{id}/content")) {
      ex.getResponseHeaders().set("Location", "https://localhost:" + this.https.getAddress().getPort() + "/dl/" + id);
      status = 302;
      out = new byte[0];
    }
    if (answer == null && out == null) { // a page of the entries from the offset asked
      final JsonArray page = new JsonArray();
      // Only offset is applied and limit is ignored, so every entry from the offset comes back in
      // one page; real Box caps each page at the limit asked for.
      entries.values().stream().skip(Long.parseLong(query.getOrDefault("offset", "0"))).forEach(page::add);
      answer = new JsonObject().add("total_count", entries.size()).add("entries", page);
    }
    if (out == null) {
      out = answer.toString().getBytes(UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
    }
    ex.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
    ex.getResponseBody().write(out);
    ex.close();
  }

  // from the account's client: a grant with a refresh token it knows, or a jwt-bearer grant
  private JsonObject token(final Map<String, String> form) {
    // A jwt-bearer grant passes without its assertion being read, and a used refresh token stays
    // valid; real Box verifies the signed assertion and accepts each refresh token only once.
    if (!this.account.getString("client_id", "").equals(form.get("client_id"))
        || !this.account.getString("client_secret", "").equals(form.get("client_secret"))
        || !form.getOrDefault("grant_type", "").endsWith("jwt-bearer")
            && !this.refreshTokens.contains(form.get("refresh_token"))) {
      return new JsonObject().add("error", "invalid_grant");
    }
    final String accessToken = UUID.randomUUID().toString();
    final String refreshToken = UUID.randomUUID().toString();
    // Access tokens here never expire, whatever expires_in says; real Box rejects them once that
    // time has passed.
    this.accessTokens.add("Bearer " + accessToken);
    this.refreshTokens.add(refreshToken);
    return new JsonObject().add("access_token", accessToken).add("refresh_token", refreshToken)
        .add("expires_in", 3600).add("token_type", "bearer");
  }

  private JsonObject find(final String id) {
    return this.account.get("items").asArray().values().stream().map(JsonValue::asObject)
        .filter(item -> item.getString("id", "").equals(id)).findFirst().orElse(null);
  }

  // the item as Box gives it: its account entry with its owner, size and the folders above it
  private JsonObject item(final JsonObject item) {
    final JsonArray path = parents(item);
    return Json.parse(item.toString()).asObject().set("owned_by", who("user", item.getString("owner", null)))
        .set("size", item.getString("content", "").getBytes(UTF_8).length)
        .set("path_collection", new JsonObject().add("total_count", path.size()).add("entries", path));
  }

  // the folders above the item, the root first
  private JsonArray parents(final JsonObject item) {
    final JsonObject parent = find(item.getString("parent_id", null));
    return parent == null ? new JsonArray() : parents(parent)
        .add(new JsonObject().add("type", "folder").add("id", parent.get("id")).add("name", parent.get("name")));
  }

  private JsonObject who(final String kind, final String id) {
    return new JsonObject().add("type", kind).add("id", id)
        .add(kind.equals("user") ? "login" : "name", this.account.get(kind + "s").asObject().get(id));
  }

  private static Map<String, String> form(final String encoded) {
    final Map<String, String> form = new HashMap<>();
    for (final String pair : String.valueOf(encoded).split("&")) {
      final String[] nameValue = pair.split("=", 2);
      form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", UTF_8));
    }
    return form;
  }
}
