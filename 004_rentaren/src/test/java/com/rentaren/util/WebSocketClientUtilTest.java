/*
 * Exercises WebSocketClientUtil's static client directly. A token is fetched from LockServer's
 * /token through HttpUtil and appended to the WebSocket URL, then init, send and close are checked
 * in that order. init on a closed port must return false.
 */
package com.rentaren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.LockServer;

class WebSocketClientUtilTest {

    @Test
    void initSendClose() throws Exception {
        int port = LockServer.start(new String[] {"0", "H1", "desk", "pw", "L1:101"});
        String token = JSONObject.parseObject(HttpUtil.sendPost("http://127.0.0.1:" + port + "/token",
                "{\"hotelid\":\"H1\",\"userid\":\"desk\",\"pass\":\"pw\"}", "utf-8")).getString("token");
        assertTrue(WebSocketClientUtil.init("ws://127.0.0.1:" + port + "/ws?token=" + token));
        // cmdid 5 is the only command LockServer accepts, and L1 sits in room 101, so the reply's
        // code is "0".
        JSONObject reply = JSONObject.parseObject(WebSocketClientUtil.send("{\"cmdid\":5,\"uuid\":\"L1\",\"roomid\":\"101\"}"));
        assertEquals("0", reply.getString("code"));
        WebSocketClientUtil.close();
        // The half-second wait means close need not take effect at once before isOpen is checked.
        Thread.sleep(500);
        assertFalse(WebSocketClientUtil.webSocketClient.isOpen());
    }

    @Test
    void initOnClosedPortIsFalse() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertFalse(WebSocketClientUtil.init("ws://127.0.0.1:" + closed + "/ws"));
    }
}
