// Stand-in for the ad system's back end (update_hd.php), for tests: a plain HTTP server on
// 127.0.0.1 at a free port, started in-process. It checks each request's Content-Hash (lowercase
// hex SHA-1 of the shared key followed by the body) and signs each answer the same way. Each
// JSON query is answered by the command its "cm" names (the map `commands`); a test or a later
// stand-in adds a command with commands.put("name", query -> answer).
package com.obvovel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer implements AutoCloseable {
    /** The system property Communicator reads for its server address. */
    public static final String ADDRESS_PROPERTY = "adsystem.server";
    public static final String PATH = "/UDS/update_hd.php";

    /** Answers one query; the answer (a JSONObject, JSONArray or String) is sent signed. */
    public interface Command {
        Object answer(JSONObject query) throws Exception;
    }

    /** Commands by their "cm" value. A query naming no known command is answered 400. */
    public final Map<String, Command> commands = new ConcurrentHashMap<>();
    /** HTTP statuses to answer the next requests with, in turn, before any command runs. */
    public final ConcurrentLinkedQueue<Integer> nextStatuses = new ConcurrentLinkedQueue<>();
    /** The key answers are signed with; a test sets another to send badly signed answers. */
    public volatile String answerKey;

    private final String key;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final List<JSONObject> received = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();
    private JSONObject config = new JSONObject();

    /** Starts on a free port of 127.0.0.1 and points Communicator at it (the system property). */
    public BackendServer(String key) throws IOException {
        this.key = key;
        answerKey = key;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(threads);
        http.createContext(PATH, this::exchange);
        commands.put("ss", this::ss);
        commands.put("err", query -> new JSONObject());
        http.start();
        System.setProperty(ADDRESS_PROPERTY, url());
    }

    public String url() {
        return base() + PATH;
    }

    /** The server's address with no path, for the other paths it serves. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** For other paths (files, icons): http().createContext(...). */
    public HttpServer http() {
        return http;
    }

    /** The configuration document "ss" answers; the server adds "Stamp" (its time in seconds) when the document has none. */
    public synchronized void setConfig(JSONObject document) {
        config = document;
    }

    public synchronized JSONObject config() {
        return config;
    }

    /** Every signed query received so far with the given "cm", in order. */
    public synchronized List<JSONObject> received(String cm) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject query : received)
            if (cm.equals(query.optString("cm")))
                list.add(query);
        return list;
    }

    /** Bodies of the requests whose Content-Hash did not match. */
    public synchronized List<String> rejected() {
        return new ArrayList<>(rejected);
    }

    /** Waits up to timeoutMs for the n-th (1-based) query with the given "cm" and returns it. */
    public synchronized JSONObject await(String cm, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> list;
        while ((list = received(cm)).size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new AssertionError("query " + n + " with cm=" + cm + " not received, got " + list.size());
            wait(left);
        }
        return list.get(n - 1);
    }

    @Override
    public void close() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** "ss": the test's document with the server's Stamp. Rewards named in "consume" are removed from it. */
    private synchronized Object ss(JSONObject query) throws Exception {
        JSONArray consume = query.optJSONArray("consume");
        JSONArray rewards = config.optJSONArray("rewards");
        if (consume != null && rewards != null) {
            for (int i = 0; i < consume.length(); i++)
                for (int j = 0; j < rewards.length(); j++)
                    if (rewards.get(j).toString().equals(consume.get(i).toString())) {
                        rewards.remove(j);
                        break;
                    }
        }
        JSONObject answer = new JSONObject(config.toString());
        if (!answer.has("Stamp"))
            answer.put("Stamp", System.currentTimeMillis() / 1000);
        return answer;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            Integer status = nextStatuses.poll();
            if (status != null) {
                send(exchange, status, "");
                return;
            }
            if (!sign(key, body).equals(exchange.getRequestHeaders().getFirst("Content-Hash"))) {
                synchronized (this) {
                    rejected.add(text);
                }
                send(exchange, 403, "");
                return;
            }
            JSONObject query = new JSONObject(text);
            synchronized (this) {
                received.add(query);
                notifyAll();
            }
            Command command = commands.get(query.optString("cm"));
            if (command == null) {
                send(exchange, 400, "");
                return;
            }
            send(exchange, 200, String.valueOf(command.answer(query)));
        } catch (Exception e) {
            send(exchange, 500, "");
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Hash", sign(answerKey, bytes));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
    }

    /** Lowercase hex SHA-1 of the key followed by the body. */
    public static String sign(String key, byte[] body) {
        return hex("SHA-1", key.getBytes(StandardCharsets.UTF_8), body);
    }

    /** Lowercase hex digest of the parts, one after another, with the given algorithm (SHA-1, MD5). */
    public static String hex(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts)
                digest.update(part);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
