/*
 * Drives LockInterfaceInvoke.OpenLock end to end against a LockServer started once, with hotel H1,
 * user desk, password pw and lock L1 in room 101. Each test builds the host's JSON, parses the
 * JSON that comes back and compares its code with ResultCode. A failure must carry the server's
 * own message, and an empty input must give PARAMETER_ERR.
 */
package com.rentaren.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.rentaren.util.ResultCode;

import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LockServer;

class LockInterfaceInvokeTest {
    static int port;

    @BeforeAll
    static void startLockServer() throws Exception {
        // Port "0" lets the OS pick a free port; start blocks until the server listens and returns
        // that port.
        port = LockServer.start(new String[] {"0", "H1", "desk", "pw", "L1:101"});
    }

    static JSONObject params(String pass, String lock, String webSocketUrl) {
        JSONObject params = new JSONObject();
        // The token URL always points at the stub, while the WebSocket URL is a parameter so that
        // a test can aim it at a closed port.
        params.put("lockParam9", "http://localhost:" + port + "/token");
        params.put("lockParam8", webSocketUrl);
        params.put("lockParam10", "H1");
        params.put("lockParam11", "desk");
        params.put("lockParam12", pass);
        params.put("lockCode", lock);
        params.put("lockParam7", "101");
        return params;
    }

    static JSONObject open(String pass, String lock, String webSocketUrl) {
        return JSONObject.parseObject(new LockInterfaceInvoke().OpenLock(params(pass, lock, webSocketUrl).toJSONString()));
    }

    @Test
    void opensKnownLockInItsRoom() {
        assertEquals(ResultCode.SUCCESS.getCode(), open("pw", "L1", "ws://127.0.0.1:" + port + "/ws").getIntValue("code"));
    }

    @Test
    void wrongPasswordAndUnknownLockFailWithServerMessage() {
        JSONObject badPass = open("nope", "L1", "ws://127.0.0.1:" + port + "/ws");
        assertEquals(ResultCode.FAIL.getCode(), badPass.getIntValue("code"));
        assertEquals("wrong hotelid, userid or pass", badPass.getString("msg"));
        JSONObject badLock = open("pw", "L9", "ws://127.0.0.1:" + port + "/ws");
        assertEquals(ResultCode.FAIL.getCode(), badLock.getIntValue("code"));
        assertEquals("unknown lock L9", badLock.getString("msg"));
    }

    @Test
    void emptyParamsArePARAMETER_ERR() {
        assertEquals(ResultCode.PARAMETER_ERR.getCode(), JSONObject.parseObject(new LockInterfaceInvoke().OpenLock("")).getIntValue("code"));
    }

    @Test
    void closedWebSocketPortIsINTERNAL_SERVER_ERR() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once yields a port that is most likely unused,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        assertEquals(ResultCode.INTERNAL_SERVER_ERR.getCode(), open("pw", "L1", "ws://127.0.0.1:" + closed + "/ws").getIntValue("code"));
        // The whole call must fail within 10 s instead of hanging on the dead connection.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
