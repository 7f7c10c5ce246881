// Stand-in for the panel server (see README), on the JDK's HTTP server, keeping its devices in memory.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class PanelServer {
    public static class Device {
        public String id, deviceId, token, packet = "";
        public int maxNumber = 1;
        public boolean trial = true;
    }

    // The phones a packet lets a device track, as the shop counts them
    static final Map<String, Integer> PACKETS = Map.of("packetlevelone", 2, "packetleveltwo", 2, "packetlevelthree", 3);
    public final List<Device> devices = new ArrayList<>();
    final String support;
    final HttpServer server;

    public PanelServer(int port, String support) throws IOException {
        this.support = support;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve("signintoapp", this::signIn);
        serve("updateuserpacket", this::updatePacket);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String signIn(Map<String, String> query) {
        Device device = devices.stream().filter(d -> Objects.equals(d.deviceId, query.get("deviceid"))).findFirst().orElse(null);
        if (device == null) {
            device = new Device();
            device.id = String.valueOf(devices.size() + 1);
            device.deviceId = query.get("deviceid");
            devices.add(device);
            System.out.println("panel: device " + device.id + " registered");
        }
        device.token = query.get("token");
        return "{\"id\":\"" + device.id + "\",\"support\":\"" + support + "\",\"currentPacket\":\"" + device.packet
                + "\",\"maxNumber\":" + device.maxNumber + ",\"trial\":" + device.trial + "}";
    }

    synchronized String updatePacket(Map<String, String> query) {
        Device device = devices.stream().filter(d -> d.id.equals(query.get("id"))).findFirst().orElse(null);
        Integer maxNumber = PACKETS.get(query.getOrDefault("sku", ""));
        if (device == null || maxNumber == null) {
            return "{\"status\":\"NOT_FOUND\"}";
        }
        device.packet = query.get("sku");
        device.maxNumber = maxNumber;
        device.trial = false;
        System.out.println("panel: device " + device.id + " bought " + device.packet);
        return "{\"status\":\"OK\"}";
    }

    void serve(String name, Function<Map<String, String>, String> handler) {
        server.createContext("/panel/api/" + name + ".php", (HttpExchange exchange) -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = handler.apply(query).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
