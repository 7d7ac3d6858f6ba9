package com.ixrovo.myapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app's remote hosts (under example.org) for tests and the start: a loopback HTTP server that
 * the JVM's http.proxyHost/http.proxyPort settings point every plain HTTP request at. It answers
 * the paths it was given and 404 to any other.
 */
public final class RemoteServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String[]> pages = new LinkedHashMap<>();

    public RemoteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page[1].getBytes("UTF-8");
            if (page != null) exchange.getResponseHeaders().set("Content-Type", page[0]);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    /** A server of the app's remote hosts, whose pages are the files under src/test/resources/remote/. */
    public static RemoteServer ofAppHosts() throws IOException {
        RemoteServer server = new RemoteServer();
        try {
            Path root = Paths.get(RemoteServer.class.getResource("/remote").toURI());
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = root.relativize(file).toString().replace('\\', '/');
                server.page(name, name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html",
                        new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return server;
    }

    /** Serves a page at host + path, e.g. "radio.example.org/341926/stations.m3u". */
    public RemoteServer page(String hostAndPath, String contentType, String body) {
        pages.put(hostAndPath, new String[]{contentType, body});
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
