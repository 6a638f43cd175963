package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's portal, which the in-game browser reaches at the operator's WAP gateway
 * (http://10.0.0.172/bbs/lite/...). It listens on 127.0.0.1 and is made the JVM's HTTP proxy, so
 * the game keeps its URLs and every request ends here, on this machine. It answers the score
 * upload and the submit of its text box, computing each page from the request, and logs every
 * request it gets.
 */
public final class Portal implements HttpHandler {
    /** Each request as "METHOD URI Host: ... X-Online-Host: ...". */
    public final List<String> log = new Vector<String>();
    private final List<String> uploads = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();
    private final HttpServer server;

    private Portal(HttpServer server) {
        this.server = server;
    }

    /** Starts it on 127.0.0.1 (port 0 picks a free one) and points the JVM's HTTP proxy at it. */
    public static Portal start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Portal portal = new Portal(server);
        server.createContext("/", portal);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return portal;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String entry = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Host: "
                + exchange.getRequestHeaders().getFirst("Host") + " X-Online-Host: "
                + exchange.getRequestHeaders().getFirst("X-Online-Host");
        System.out.println("portal: " + entry);
        log.add(entry);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String page;
        if (path.endsWith("/music/music.php") && query.containsKey("gengxin")) {
            page = upload(query);
        } else if (path.endsWith("/music/say.php")) {
            page = board(query.get("txt"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** The score upload: song name in speed, combo in lianji, score in quality. */
    private synchronized String upload(Map<String, String> query) {
        String song = query.get("speed");
        String upload = song + " 连击" + query.get("lianji") + " 分数" + query.get("quality");
        // A reload sends the same upload again; it is held once.
        if (!uploads.contains(upload)) {
            uploads.add(upload);
        }
        List<String> lines = new ArrayList<String>();
        lines.add("上传成功：" + song);
        lines.add("连击：" + query.get("lianji") + "  分数：" + query.get("quality"));
        lines.add("已上传的成绩：");
        for (int i = Math.max(0, uploads.size() - 3); i < uploads.size(); i++) {
            lines.add(uploads.get(i));
        }
        lines.add("【留言板】<link=music/say.php?v=1>");
        lines.add("【刷新】<link=0#>");
        lines.add("【返回游戏】<link=9#>");
        return page(lines);
    }

    /** The text board, with the text just submitted added. */
    private synchronized String board(String text) {
        if (text != null && text.length() > 0) {
            texts.add(text);
        }
        List<String> lines = new ArrayList<String>();
        lines.add("留言板（" + texts.size() + "条）");
        for (int i = Math.max(0, texts.size() - 4); i < texts.size(); i++) {
            lines.add(texts.get(i));
        }
        lines.add("【我要留言】<link=1#music/say.php?v=1>");
        lines.add("【更多游戏】<link=7#http://localhost/games>");
        lines.add("【返回上页】<link=8#>");
        lines.add("【返回游戏】<link=9#>");
        return page(lines);
    }

    /**
     * A page as the browser reads it: the one-digit line count, '#', then each line ended by
     * \007; a line may end in a <link=...> tag.
     */
    private static String page(List<String> lines) {
        StringBuilder page = new StringBuilder().append(lines.size()).append("#\007");
        for (String line : lines) {
            page.append(line).append('\007');
        }
        return page.toString();
    }

    /** Starts the stand-in, then MicroEmulator's window with these arguments. */
    public static void main(String[] args) throws Exception {
        start(0);
        org.microemu.app.Main.main(args);
    }
}
