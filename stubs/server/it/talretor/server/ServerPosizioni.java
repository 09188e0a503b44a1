// Stand-in for the server that receives the shared positions, which is not here: a plain HTTP
// server on loopback. A POST to /posizione whose "Authorization: Bearer <token>" names a known
// token has its JSON body {lat, lon, precisione, batteria} stored for that token and printed, and
// is answered 204; an unknown or missing token is answered 401, another path 404.
// Start: java stubs/server/it/talretor/server/ServerPosizioni.java PORT TOKEN...
package it.talretor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerPosizioni {

  private final HttpServer server;
  private final Map<String, List<String>> posizioni = new ConcurrentHashMap<>();

  /** Listens on loopback; port 0 takes a free one. */
  public ServerPosizioni(int porta, String... token) throws IOException {
    for (String t : token) posizioni.put(t, new CopyOnWriteArrayList<>());
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
    server.createContext("/posizione", this::ricevi);
    server.start();
  }

  private void ricevi(HttpExchange s) throws IOException {
    String auth = s.getRequestHeaders().getFirst("Authorization");
    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    List<String> elenco = posizioni.get(token);
    int codice = 401;
    if (!"POST".equals(s.getRequestMethod())) {
      codice = 405;
    } else if (elenco != null) {
      String corpo = new String(s.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      elenco.add(corpo);
      System.out.println(token + " " + corpo);
      codice = 204;
    }
    s.sendResponseHeaders(codice, -1);
    s.close();
  }

  /** The url to give the app. */
  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/posizione";
  }

  /** The bodies received for a known token, oldest first. */
  public List<String> posizioni(String token) {
    return posizioni.get(token);
  }

  public void ferma() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ServerPosizioni s = new ServerPosizioni(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("In ascolto su " + s.url());
  }
}
