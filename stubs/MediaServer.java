// Stand-in, not part of the app: a small HTTP server on 127.0.0.1 that plays the radio station,
// the file host and the podcast host the app talks to. Run: java stubs/MediaServer.java PORT DIR
//   GET /<file>         the file from DIR or its folders, with Content-Length; 404 when DIR has no such file.
//   GET /stream/<file>  a live stream: DIR's <file> looped without end, sent at BITRATE kbit/s, to at
//                       most MAX_LISTENERS listeners at once (503 when full).
//   GET /7.html         SHOUTcast v1 status of the streams: <html><body>current listeners,status,
//                       peak listeners,max listeners,unique listeners,bitrate,song title</body></html>.
//                       Counts are of the /stream/ connections open now (unique = distinct addresses),
//                       peak is the most at once since start, status is 1 while DIR holds an audio file,
//                       and the song title is the name of the file the most listeners hear ("" for none).
//   GET /feed.rss       RSS 2.0 feed with one <item> and <enclosure url=...> per audio file in DIR and its folders.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class MediaServer {
  static final int BITRATE = 128;
  static final int MAX_LISTENERS = 32;
  static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg", "oga", "audio/ogg",
      "opus", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac",
      "3gp", "audio/3gpp", "mid", "audio/midi");

  final File dir;
  // One entry per open /stream/ connection: the file it hears and the listener's address.
  final List<String[]> listeners = new ArrayList<>();
  int peak;

  MediaServer(File dir) {
    this.dir = dir;
  }

  public static void main(String[] args) throws IOException {
    MediaServer media = new MediaServer(new File(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        Integer.parseInt(args[0])), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        media.handle(exchange);
      } catch (IOException e) {
        // The client went away.
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("MediaServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + media.dir);
  }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/7.html")) {
      send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/feed.rss")) {
      send(exchange, "application/rss+xml", feed(exchange).getBytes(StandardCharsets.UTF_8));
    } else if (path.startsWith("/stream/")) {
      stream(exchange, file(path.substring("/stream".length())));
    } else {
      File file = file(path);
      if (file == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", type(file.getName(), "application/octet-stream"));
      exchange.sendResponseHeaders(200, file.length());
      try (OutputStream out = exchange.getResponseBody()) {
        Files.copy(file.toPath(), out);
      }
    }
  }

  // The regular file under DIR that a request path names, or null.
  File file(String path) throws IOException {
    File file = new File(dir, path).getCanonicalFile();
    return file.isFile() && file.toPath().startsWith(dir.getCanonicalFile().toPath()) ? file : null;
  }

  static String type(String name, String otherwise) {
    return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), otherwise);
  }

  File[] audioFiles() {
    try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
      return paths.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && type(f.getName(), null) != null)
          .sorted().toArray(File[]::new);
    } catch (IOException e) {
      return new File[0];
    }
  }

  static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  synchronized String status() {
    Map<String, Integer> heard = new HashMap<>();
    HashSet<String> addresses = new HashSet<>();
    String song = "";
    for (String[] listener : listeners) {
      int n = heard.merge(listener[0], 1, Integer::sum);
      if (n > heard.getOrDefault(song, 0) || n == heard.get(song) && listener[0].compareTo(song) < 0) {
        song = listener[0];
      }
      addresses.add(listener[1]);
    }
    if (song.lastIndexOf('.') > 0) {
      song = song.substring(0, song.lastIndexOf('.'));
    }
    return listeners.size() + "," + (audioFiles().length > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
        + addresses.size() + "," + BITRATE + "," + song;
  }

  void stream(HttpExchange exchange, File file) throws IOException {
    if (file == null || type(file.getName(), null) == null || file.length() == 0) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    String[] listener = {file.getName(), exchange.getRemoteAddress().getAddress().getHostAddress()};
    synchronized (this) {
      if (listeners.size() >= MAX_LISTENERS) {
        exchange.sendResponseHeaders(503, -1);
        return;
      }
      listeners.add(listener);
      peak = Math.max(peak, listeners.size());
    }
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", type(file.getName(), null));
      exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
      // This stub answers with an ordinary HTTP 200 status line and sends only icy-br among the
      // ICY headers, unlike a SHOUTcast v1 server, which replies ICY 200 OK and also names the
      // station in headers such as icy-name.
      exchange.sendResponseHeaders(200, 0);
      // An Icy-MetaData request header is ignored here, so no icy-metaint header or interleaved
      // title blocks are ever sent, unlike a SHOUTcast server, which inserts them when the client
      // asks for them.
      byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
      while (true) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
          for (int n; (n = in.readNBytes(chunk, 0, chunk.length)) > 0; ) {
            out.write(chunk, 0, n);
            out.flush();
            Thread.sleep(100L * n / chunk.length);
          }
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      synchronized (this) {
        listeners.remove(listener);
      }
    }
  }

  String feed(HttpExchange exchange) {
    String host = exchange.getRequestHeaders().getFirst("Host");
    if (host == null) {
      host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }
    SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    date.setTimeZone(TimeZone.getTimeZone("GMT"));
    StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
        .append("<title>").append(xml(dir.getName())).append("</title>\n<link>http://").append(xml(host))
        .append("/</link>\n<description>Audio files of ").append(xml(dir.getName())).append("</description>\n");
    for (File file : audioFiles()) {
      String url;
      try {
        url = new URI("http", host, "/" + dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), null, null).toASCIIString();
      } catch (Exception e) {
        continue;
      }
      String name = file.getName();
      rss.append("<item>\n<title>").append(xml(name.substring(0, Math.max(name.lastIndexOf('.'), 1))))
          .append("</title>\n<enclosure url=\"").append(xml(url)).append("\" length=\"").append(file.length())
          .append("\" type=\"").append(type(name, null)).append("\"/>\n<guid>").append(xml(url))
          .append("</guid>\n<pubDate>").append(date.format(new Date(file.lastModified())))
          .append("</pubDate>\n</item>\n");
    }
    return rss.append("</channel>\n</rss>\n").toString();
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
