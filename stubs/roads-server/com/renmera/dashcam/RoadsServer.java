package com.renmera.dashcam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the snap-to-roads server that tasks.SaveTripTask asks, for the tests: a small HTTP
 * server on this machine. It answers a path of "lat,lng|lat,lng..." with each point moved onto a
 * grid of 1/2000 degree, as the real server moves points onto roads, and an error status when the
 * request has no path. The app's https requests to the roads host are routed to it, or to a closed
 * port when it is to be unreachable; nothing leaves this machine.
 */
public final class RoadsServer {
    private static final String HOST = "roads.googleapis.com";
    private static final String TARGET = "dashcam.roads.target";
    private static final String PORT = "dashcam.roads.port";

    private RoadsServer() {}

    /** Routes the roads requests to the server, starting it once per process. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT) == null) {
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> serve(socket), "roads-server");
            thread.setDaemon(true);
            thread.start();
            System.setProperty(PORT, String.valueOf(socket.getLocalPort()));
        }
        route("http://127.0.0.1:" + System.getProperty(PORT));
    }

    /** Routes the roads requests to a port that nothing listens on. */
    public static void unreachable() throws IOException {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        route("http://127.0.0.1:" + port);
    }

    private static void route(String target) {
        System.setProperty(TARGET, target);
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
        } catch (Error alreadySet) {
            // Set once per process; the handler reads the target on every request.
        }
    }

    private static class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost())) throw new IOException("no network here: " + url.getHost());
            return new URL(System.getProperty(TARGET) + url.getFile()).openConnection();
        }
    }

    private static void serve(ServerSocket socket) {
        while (true) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String request = in.readLine();
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    // headers are not needed
                }
                // No API key is checked and no point count is limited here, unlike the Roads API,
                // which requires a key and rejects more than 100 points.
                String path = queryValue(request.split(" ")[1], "path");
                boolean ok = path != null && !path.isEmpty();
                String body = ok ? snap(path) : "{\"error\":{\"code\":400,\"message\":\"path is required\"}}";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 " + (ok ? "200 OK" : "400 Bad Request") + "\r\nContent-Type: application/json\r\n"
                        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static String queryValue(String target, String key) {
        int start = target.indexOf('?');
        if (start < 0) return null;
        for (String pair : target.substring(start + 1).split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return null;
    }

    /** The server's answer for a path: each point on the grid, with its index in the path. */
    public static String snap(String path) {
        StringBuilder json = new StringBuilder("{\"snappedPoints\":[");
        String[] points = path.split("\\|");
        for (int i = 0; i < points.length; i++) {
            String[] latLng = points[i].split(",");
            json.append(i == 0 ? "" : ",")
                    .append("{\"location\":{\"latitude\":").append(grid(latLng[0]))
                    .append(",\"longitude\":").append(grid(latLng[1]))
                    .append("},\"originalIndex\":").append(i)
                    .append(",\"placeId\":\"place-").append(i).append("\"}");
        }
        return json.append("]}").toString();
    }

    public static double grid(String degrees) {
        return Math.round(Double.parseDouble(degrees) * 2000) / 2000.0;
    }
}
