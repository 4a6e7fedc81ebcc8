/*
 * Replacement backend (stand-in for the app's unreachable server), see ReplacementServer.
 * A small Pusher service on a plain websocket, speaking protocol 5 as the Pusher client
 * (com.pusher:pusher-java-client) does: connection_established on open, pusher:subscribe answered
 * by pusher_internal:subscription_succeeded, pusher:ping by pusher:pong, and events published
 * to public channels, each with its payload as a JSON string in "data".
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class PusherServer extends WebSocketServer implements Store.Publisher {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicLong sockets = new AtomicLong(1000);
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

    PusherServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    private void send(WebSocket socket, String event, String channel, String data) {
        if (socket.isOpen()) {
            socket.send(gson.toJson(Model.map("event", event, "channel", channel, "data", data)));
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        // Any key after /app/ is accepted here, whereas the Pusher service refuses a connection
        // whose app key it does not know. Only a path outside /app/ gets the 4001 error in this
        // stub.
        if (!handshake.getResourceDescriptor().startsWith("/app/")) {
            send(socket, "pusher:error", null, gson.toJson(Model.map("message", "Unknown path", "code", 4001)));
            socket.close();
            return;
        }
        subscriptions.put(socket, ConcurrentHashMap.newKeySet());
        send(socket, "pusher:connection_established", null,
                gson.toJson(Model.map("socket_id", sockets.incrementAndGet() + "." + System.nanoTime() % 1000000, "activity_timeout", 120)));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonObject json = new JsonParser().parse(message).getAsJsonObject();
        String event = json.has("event") ? json.get("event").getAsString() : "";
        JsonElement data = json.get("data");
        if (data != null && data.isJsonPrimitive()) {
            data = new JsonParser().parse(data.getAsString());
        }
        String channel = data != null && data.isJsonObject() && data.getAsJsonObject().has("channel")
                ? data.getAsJsonObject().get("channel").getAsString() : null;
        Set<String> channels = subscriptions.get(socket);
        if ("pusher:ping".equals(event)) {
            send(socket, "pusher:pong", null, "{}");
        } else if ("pusher:subscribe".equals(event) && channel != null && channels != null) {
            channels.add(channel);
            send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if ("pusher:unsubscribe".equals(event) && channel != null && channels != null) {
            channels.remove(channel);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        subscriptions.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket != null) {
            subscriptions.remove(socket);
        }
    }

    /** Sends the event to every connection subscribed to the channel. */
    @Override
    public void publish(String channel, String event, String data) {
        for (Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()) {
            if (entry.getValue().contains(channel)) {
                send(entry.getKey(), event, channel, data);
            }
        }
    }

    /** Whether a connection is subscribed to the channel. */
    boolean subscribed(String channel) {
        return subscriptions.values().stream().anyMatch(channels -> channels.contains(channel));
    }

    /** The bound port, once the server thread has opened it. */
    int boundPort() throws InterruptedException {
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            Thread.sleep(10);
        }
        return getPort();
    }
}
