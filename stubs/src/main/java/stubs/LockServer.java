/*
 * Stand-in for the lock vendor's server (a device's server, not a rebuild of it), so that 004_rentaren's
 * driver can open a door on this machine: a token endpoint and a WebSocket endpoint, on loopback only.
 */
package stubs;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /token with {"hotelid","userid","pass"} answers {"code":"0","token"} for the configured
 * credentials, else {"code":"1","msg"}. A WebSocket to /ws?token=... is refused without a token
 * from it; an open command {"cmdid":5,"uuid","roomid"} is answered with "code" "0" when the lock
 * is known and sits in that room, else with a msg.
 */
public class LockServer {

    /** Arguments: port (0 picks a free one), hotelid, userid, pass, then lock-uuid:room pairs. */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: LockServer port hotelid userid pass lockUuid:room...");
            System.exit(2);
        }
        System.out.println("lock server stand-in listening on 127.0.0.1:" + start(args));
    }

    /** Starts the server as main does and returns the port it listens on. */
    public static int start(String[] args) throws Exception {
        Map<String, String> roomOfLock = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] lockRoom = args[i].split(":", 2);
            roomOfLock.put(lockRoom[0], lockRoom[1]);
        }
        JsonObject account = new JsonObject().put("hotelid", args[1]).put("userid", args[2]).put("pass", args[3]);
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = Vertx.vertx().createHttpServer();
        server.requestHandler(req -> {
            if (!"/token".equals(req.path())) {
                req.response().setStatusCode(404).end();
                return;
            }
            req.bodyHandler(body -> {
                JsonObject login = body.toJsonObject();
                JsonObject reply = new JsonObject();
                if (account.fieldNames().stream().allMatch(k -> account.getString(k).equals(String.valueOf(login.getValue(k))))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    reply.put("code", "0").put("token", token);
                } else {
                    reply.put("code", "1").put("msg", "wrong hotelid, userid or pass");
                }
                req.response().putHeader("Content-Type", "application/json").end(reply.encode());
            });
        });
        server.webSocketHandler(ws -> {
            List<String> token = new QueryStringDecoder(ws.uri()).parameters().get("token");
            if (!"/ws".equals(ws.path()) || token == null || !tokens.contains(token.get(0))) {
                ws.reject(401);
                return;
            }
            ws.textMessageHandler(text -> {
                JsonObject command = new JsonObject(text);
                String lock = String.valueOf(command.getValue("uuid"));
                JsonObject reply = new JsonObject().put("cmdid", command.getValue("cmdid")).put("uuid", lock);
                if (!"5".equals(String.valueOf(command.getValue("cmdid")))) {
                    reply.put("code", "1").put("msg", "unknown command");
                } else if (!roomOfLock.containsKey(lock)) {
                    reply.put("code", "1").put("msg", "unknown lock " + lock);
                } else if (!roomOfLock.get(lock).equals(String.valueOf(command.getValue("roomid")))) {
                    reply.put("code", "1").put("msg", "lock " + lock + " is not in room " + command.getValue("roomid"));
                } else {
                    reply.put("code", "0").put("msg", "door of room " + roomOfLock.get(lock) + " opened");
                }
                ws.writeTextMessage(reply.encode());
            });
        });
        CompletableFuture<Integer> port = new CompletableFuture<>();
        server.listen(Integer.parseInt(args[0]), "127.0.0.1", res -> {
            if (res.succeeded()) {
                port.complete(res.result().actualPort());
            } else {
                port.completeExceptionally(res.cause());
            }
        });
        return port.get();
    }
}
