/*
 * Serves the file at each request's path in ten chunks; pause is read before every chunk's sleep,
 * so tests can change it while an answer is still being sent.
 */
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the more-games (ad) server, for trying and testing the more-games screen: a
 * JDK HttpServer on 127.0.0.1 that answers every request, GET or POST, with the file of the same
 * path under stubs/ (query ignored, 404 when there is none), and prints each request. App.jad's
 * MG-Server points at http://127.0.0.1:8123/. Start it from the repository root:
 *   java stubs/MoreGamesServer.java 8123 [PAUSE_MS]
 * PAUSE_MS spreads each answer over that many milliseconds, so the progress bars can be watched.
 */
public class MoreGamesServer
{
  public static int pause;

  public static HttpServer start(int port) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange ->
    {
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      File file = new File("stubs", exchange.getRequestURI().getPath());
      if (!file.isFile())
      {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] data = Files.readAllBytes(file.toPath());
      exchange.sendResponseHeaders(200, data.length);
      OutputStream out = exchange.getResponseBody();
      // Ten parts, pause / 10 ms apart.
      for (int i = 0; i < 10; i++)
      {
        out.write(data, i * data.length / 10, (i + 1) * data.length / 10 - i * data.length / 10);
        out.flush();
        try
        {
          Thread.sleep(pause / 10);
        }
        catch (InterruptedException e) {}
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length > 1) pause = Integer.parseInt(args[1]);
    start(Integer.parseInt(args[0]));
  }
}
