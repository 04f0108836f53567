// Stand-in for the back end's file host, for tests: serves the files a test gives (icons, images,
// ad packages zipped from the files given) over plain HTTP under /media/ on the BackendServer's
// port; unknown paths are answered 404. It counts the downloads of each path.
package com.obvovel.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MediaStandIn {
    private final String base;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    public MediaStandIn(BackendServer server) {
        server.http().createContext("/media/", this::exchange);
        base = server.base() + "/media/";
    }

    /** Serves body at /media/name and returns its address. */
    public String serve(String name, byte[] body) {
        files.put("/media/" + name, body);
        return base + name;
    }

    /** Serves a zip of the given files (name to content) at /media/name and returns its address. */
    public String servePackage(String name, Map<String, byte[]> content) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> file : content.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
                out.closeEntry();
            }
        }
        return serve(name, zip.toByteArray());
    }

    /** How many times /media/name was downloaded. */
    public int downloads(String name) {
        return downloads.getOrDefault("/media/" + name, 0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            downloads.merge(path, 1, Integer::sum);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
