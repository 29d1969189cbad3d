// Stand-in for the ad server that the library fetches from: a small HTTP server on 127.0.0.1:80
// serving, from a plain data file, the delivery scripts that the code calls under /www/delivery/
// (avw.php, mobile.php, edito-select.php, lg.php) and the banner images under /www/images/<bannerid>.png.
// It prints one line per request. Start it from the project's root:
//   java stubs/adserver/src/adserver/AdServer.java [data file]
// The hosts file stubs/hosts points the code's ad server hosts at it.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer
{
   public static final int PORT = 80;
   private static final String DEFAULT_ZONE = "*";

   private final Map<String, String> refreshByZone = new HashMap<>();
   private final Map<String, List<Banner>> bannersByZone = new HashMap<>();
   private final Map<String, Long> delayByScript = new HashMap<>();
   private final Map<String, AtomicInteger> nextBannerByZone = new ConcurrentHashMap<>();
   private final Map<String, AtomicInteger> impressions = new ConcurrentHashMap<>();
   private final List<String> requests = new CopyOnWriteArrayList<>();
   private final Path imageDir;
   private HttpServer server;

   private record Banner(String id, String image, String title, String description) {}

   public static void main(String[] args) throws IOException
   {
      start(Path.of(args.length > 0 ? args[0] : "stubs/adserver/ads.txt"));
      System.out.println("stand-in ad server on 127.0.0.1:" + PORT);
   }

   /** Reads the data file and serves it until stop(). */
   public static AdServer start(Path dataFile) throws IOException
   {
      AdServer adServer = new AdServer(dataFile);
      adServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
      adServer.server.createContext("/", exchange -> {
         try
         {
            adServer.handle(exchange);
         } finally
         {
            exchange.close();
         }
      });
      adServer.server.start();
      return adServer;
   }

   public void stop()
   {
      server.stop(0);
   }

   /** Each request served so far, as its path and query. */
   public List<String> requests()
   {
      return requests;
   }

   /**
    * Data lines, fields split by '|', '#' starts a comment:
    *   refresh|zone|milliseconds              (zone "*": any other zone)
    *   banner|zone|bannerid|image|title|description  (image: a PNG file, its path relative to the data file's folder)
    *   delay|script|milliseconds              (a slow network: the script answers after this wait)
    */
   private AdServer(Path dataFile) throws IOException
   {
      imageDir = dataFile.toAbsolutePath().getParent();
      for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8))
      {
         if (line.isBlank() || line.startsWith("#"))
            continue;
         String[] f = line.split("\\|", -1);
         if (f[0].equals("refresh"))
            refreshByZone.put(f[1], f[2]);
         else if (f[0].equals("banner"))
            bannersByZone.computeIfAbsent(f[1], z -> new ArrayList<>())
                  .add(new Banner(f[2], f[3], f[4], f[5]));
         else if (f[0].equals("delay"))
            delayByScript.put(f[1], Long.parseLong(f[2]));
         else
            throw new IOException("unknown record in " + dataFile + ": " + line);
      }
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      requests.add(path + (query == null ? "" : "?" + query));
      Map<String, String> params = parseQuery(query);
      String zone = params.get("zoneid");
      String script = path.startsWith("/www/delivery/") ? path.substring("/www/delivery/".length()) : path;
      String note;
      try
      {
         Thread.sleep(delayByScript.getOrDefault(script, 0L));
      } catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
      switch (script)
      {
      case "avw.php" -> note = serveBanner(exchange, zone, params.get("n"));
      case "mobile.php" -> note = serveRefresh(exchange, zone);
      case "edito-select.php" -> note = serveEditos(exchange, zone, params.get("limit"));
      case "lg.php" -> note = logImpression(exchange, params.get("bannerid"), zone);
      default -> note = path.startsWith("/www/images/") ? serveImage(exchange, path.substring("/www/images/".length()).replace(".png", ""))
            : send(exchange, 404, "text/plain", new byte[0], "not found");
      }
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
            + exchange.getRequestURI() + " -> " + note);
   }

   /** The zone's next banner image; the OAVARS cookie names the banner that was sent. */
   private String serveBanner(HttpExchange exchange, String zone, String cookieName) throws IOException
   {
      List<Banner> banners = bannersByZone.getOrDefault(zone, List.of());
      if (banners.isEmpty())
         return send(exchange, 404, "text/plain", new byte[0], "no banner in zone " + zone);
      int next = nextBannerByZone.computeIfAbsent(zone, z -> new AtomicInteger()).getAndIncrement();
      Banner banner = banners.get(next % banners.size());
      String vars = "a:2:{s:8:\"bannerid\";s:" + banner.id().length() + ":\"" + banner.id() + "\";"
            + "s:6:\"zoneid\";s:" + zone.length() + ":\"" + zone + "\";}";
      exchange.getResponseHeaders().add("Set-Cookie",
            "OAVARS[" + cookieName + "]=" + URLEncoder.encode(vars, StandardCharsets.UTF_8) + "; path=/");
      return sendImage(exchange, banner.image(), "banner " + banner.id());
   }

   private String serveRefresh(HttpExchange exchange, String zone) throws IOException
   {
      String refresh = refreshByZone.getOrDefault(zone, refreshByZone.get(DEFAULT_ZONE));
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mobile><zoneid>" + escape(zone)
            + "</zoneid><mobileRefresh>" + refresh + "</mobileRefresh></mobile>\n";
      return send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), "refresh " + refresh);
   }

   private String serveEditos(HttpExchange exchange, String zone, String limit) throws IOException
   {
      List<Banner> banners = bannersByZone.getOrDefault(zone, List.of());
      banners = banners.subList(0, Math.min(banners.size(), limit == null ? banners.size() : Integer.parseInt(limit)));
      String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/www/";
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<banners>\n");
      for (Banner banner : banners)
      {
         xml.append("<banner><bannerid>").append(banner.id()).append("</bannerid><title>")
               .append(escape(banner.title())).append("</title><description>").append(escape(banner.description()))
               .append("</description><image>").append(base).append("images/").append(banner.id()).append(".png")
               .append("</image><clickURL>").append(escape(base + "delivery/ck.php?bannerid=" + banner.id()
                     + "&zoneid=" + zone)).append("</clickURL></banner>\n");
      }
      xml.append("</banners>\n");
      return send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8),
            banners.size() + " banners");
   }

   private String logImpression(HttpExchange exchange, String bannerId, String zone) throws IOException
   {
      int count = impressions.computeIfAbsent(bannerId + "@" + zone, k -> new AtomicInteger()).incrementAndGet();
      return send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8),
            "impression " + count + " of banner " + bannerId + " in zone " + zone);
   }

   /** The image of a banner, by its id. */
   private String serveImage(HttpExchange exchange, String bannerId) throws IOException
   {
      for (List<Banner> banners : bannersByZone.values())
         for (Banner banner : banners)
            if (banner.id().equals(bannerId))
               return sendImage(exchange, banner.image(), "image of banner " + bannerId);
      return send(exchange, 404, "text/plain", new byte[0], "no banner " + bannerId);
   }

   // Images go out as application/octet-stream: the library reads edito images with
   // URL.getContent(), which is a stream on Android, but on the JVM an image/* type
   // turns it into an ImageProducer.
   private String sendImage(HttpExchange exchange, String name, String note) throws IOException
   {
      return send(exchange, 200, "application/octet-stream", Files.readAllBytes(imageDir.resolve(name)), note);
   }

   private static String send(HttpExchange exchange, int status, String type, byte[] body, String note)
         throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
      return status + " " + note;
   }

   private static Map<String, String> parseQuery(String query)
   {
      Map<String, String> params = new HashMap<>();
      if (query == null)
         return params;
      for (String pair : query.split("&"))
      {
         int eq = pair.indexOf('=');
         if (eq > 0)
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                  URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      return params;
   }

   private static String escape(String text)
   {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
