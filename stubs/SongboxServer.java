/*
 * Stand-in for the web server www.songbox.example, which can't be had here. It answers on port 80
 * of 127.0.0.1 (stubs/hosts maps the name there) from the folder given as its argument:
 * songs.txt lists the songs that its NCT lookup knows, one a line, tab-separated: page address,
 * id, name, cover file, stream file; the cover and stream files lie beside it.
 *
 *   /jsonsearch/playnct/?url=<page address>  the song's JSON: id, name, icon, urlmp3; 404 if unlisted
 *   /data/upload/<file>                      a cover file, or 404
 *   /api/music/mp3/box/0/<file>              a stream file, or 404
 *
 * Run: java stubs/SongboxServer.java stubs/songbox
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class SongboxServer {
    static final String SITE = "http://www.songbox.example";
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/jsonsearch/playnct/", SongboxServer::lookup);
        server.createContext("/data/upload/", exchange -> file(exchange, "/data/upload/"));
        server.createContext("/api/music/mp3/box/0/", exchange -> file(exchange, "/api/music/mp3/box/0/"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("songbox.example stand-in on 127.0.0.1:80, serving " + folder);
    }

    static void lookup(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String url = query == null || !query.startsWith("url=") ? ""
                : URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        for (String line : Files.readAllLines(folder.resolve("songs.txt"))) {
            String[] song = line.split("\t");
            if (song[0].equals(url)) {
                byte[] json = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"icon\":\"%s/data/upload/%s\","
                        + "\"urlmp3\":\"%s/api/music/mp3/box/0/%s\"}",
                        song[1], song[2], SITE, song[3], SITE, song[4]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, json.length);
                // The body follows the headers a moment later, as a reply from afar arrives.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                send(exchange, json);
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    static void file(HttpExchange exchange, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        Path file = folder.resolve(name);
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, data.length);
        send(exchange, data);
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
