package robinserver;

import com.quarevik.businessontapp.model.enums.Endpoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * robinserver: a small working replacement of the app's backend, for tests and runs. It serves
 * every Endpoint over HTTP on this machine from an in-memory store (RobinStore) seeded from
 * seed.json beside this class, and serves back uploaded files (/uploads/...) and plain one-colour
 * PNG images (/img/rrggbb.png) that the seed data points at.
 *
 * Request: POST to getUrl() + Endpoint.getPath(), form-encoded UTF-8 pairs; a "file_x" pair holds
 * the Base64 of a file and sets field "x" to the stored file's URL. Reply: {"code":..,"data":..}
 * with HTTP status = code.
 *
 * Start alone (after compiling this folder with Endpoint.java against the android-all jar, which
 * holds org.json): java -cp <classes>:<android-all jar>:stubs/backend robinserver.RobinServer [port]
 */
public class RobinServer {
    private final int port;
    private HttpServer server;
    private RobinStore store;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

    public RobinServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) {
        RobinServer server = new RobinServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("robinserver running at " + server.getUrl());
    }

    /**
     * Binds the port (0 picks a free one), loads a fresh store from seed.json and starts serving.
     */
    public void start() {
        System.setProperty("java.awt.headless", "true");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            store = new RobinStore(getUrl(), RobinServer.class.getResourceAsStream("seed.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Endpoint endpoint : Endpoint.values()) {
            final String path = endpoint.getPath();
            final RobinStore.Handler handler = store.handler(endpoint);
            server.createContext(path, exchange -> answer(exchange, path, handler));
        }
        server.createContext("/uploads/", this::serveUpload);
        server.createContext("/img/", this::serveImage);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Runs one endpoint's handler on the parsed request and writes its reply, one request at a
     * time. An error in a handler answers 500 with the error text.
     */
    private void answer(HttpExchange exchange, String path, RobinStore.Handler handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        byte[] text;
        synchronized (store) {
            try {
                reply = exchange.getRequestURI().getPath().equals(path) ? handler.handle(parse(body))
                        : RobinStore.fail(404, "No such endpoint");
            } catch (RobinStore.Refused e) {
                reply = e.reply;
            } catch (Exception e) {
                reply = RobinStore.fail(500, e.toString());
            }
            text = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, reply.optInt("code"), "application/json; charset=utf-8", text);
    }

    /**
     * Splits the form body into its pairs. The bytes of a "file_" pair are stored and the pair
     * becomes the field it sets, holding the stored file's URL.
     */
    private Req parse(String body) {
        Req req = new Req();
        for (String part : body.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.startsWith("file_")) {
                name = name.substring("file_".length());
                value = saveUpload(Base64.getDecoder().decode(value));
            }
            req.pairs.add(new String[]{name, value});
        }
        return req;
    }

    private String saveUpload(byte[] bytes) {
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        String name = (uploads.size() + 1) + (png ? ".png" : ".jpg");
        uploads.put(name, bytes);
        return getUrl() + "/uploads/" + name;
    }

    private void serveUpload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/uploads/".length());
        byte[] bytes = uploads.get(name);
        if (bytes == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        }
    }

    /**
     * /img/rrggbb.png: a 256 x 256 PNG of that one colour.
     */
    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        if (!name.matches("[0-9a-fA-F]{6}\\.png")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(name.substring(0, 6), 16)));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
