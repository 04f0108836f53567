// Stand-in for the back end's DLC files, for tests: the "DLC" command of BackendServer lists the
// files of the folder the test gives (name: MD5, subfolder, size in kB as the client multiplies it),
// the files are served over HTTP under /dlc/ with Range, and the "ss" answer gains "DLC1" (that
// address, Base64 as the client reads it) and "DLCV", the list's version, which goes up whenever the
// folder's listing changes.
package com.obvovel.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DlcService {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final Path folder;
    private String listing = "";
    private int version = 0;

    public DlcService(BackendServer server, File folder) {
        this.folder = folder.toPath();
        String base = server.base() + "/dlc/";
        String dlc1 = Base64.getEncoder().encodeToString(base.getBytes(StandardCharsets.UTF_8));
        BackendServer.Command ss = server.commands.get("ss");
        server.commands.put("ss", query -> {
            JSONObject files = files();
            return ((JSONObject) ss.answer(query)).put("DLC1", dlc1).put("DLCV", version(files));
        });
        server.commands.put("DLC", query -> {
            JSONObject files = files();
            return new JSONObject().put("dataResponce", 1).put("DLCV", version(files)).put("Files", files);
        });
        server.http().createContext("/dlc/", this::serve);
    }

    private JSONObject files() throws Exception {
        JSONObject files = new JSONObject();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) {
            byte[] bytes = Files.readAllBytes(path);
            String md5 = BackendServer.hex("MD5", bytes);
            Path parent = folder.relativize(path).getParent();
            files.put(path.getFileName().toString(), new JSONObject().put("h", md5)
                    .put("p", parent == null ? "" : parent.toString().replace(File.separatorChar, '/'))
                    .put("s", (bytes.length + 999) / 1000));
        }
        return files;
    }

    private synchronized String version(JSONObject files) {
        if (!files.toString().equals(listing)) {
            listing = files.toString();
            version++;
        }
        return String.valueOf(version);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Path path = folder.resolve(exchange.getRequestURI().getPath().substring("/dlc/".length()).replaceAll("^/+", "")).normalize();
            if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(path);
            int from = 0, to = bytes.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty())
                    to = Math.min(to, Integer.parseInt(m.group(2)));
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            }
            exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, from, to - from + 1);
            }
        } finally {
            exchange.close();
        }
    }
}
