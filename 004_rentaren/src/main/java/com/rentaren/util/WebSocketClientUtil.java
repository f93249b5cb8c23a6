package com.rentaren.util;

import java.net.URI;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * All state is static, so one connection and one reply slot are shared process-wide, and each init
 * replaces the client.
 */
public class WebSocketClientUtil {
    public static final Logger logger = Logger.getLogger(WebSocketClientUtil.class);

    public static WebSocketClient webSocketClient;

    // volatile: set on the socket's thread, polled in loops on the caller's
    public static volatile boolean flag = false;

    public static volatile String message = null;

    public static boolean init(String websocketUrl) {
        try {
            flag = false;
            // the client being replaced is closed, so its socket and thread end
            if (webSocketClient != null) {
                webSocketClient.close();
            }
            //创建websocket客户端连接
            webSocketClient = new WebSocketClient(new URI(websocketUrl)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    System.out.println("-------------------------webSocket建立连接---------------------------");
                    flag = true;
                }

                @Override
                public void onMessage(String text) {
                    message = text;
                    System.out.println("-------------------------webSocket接收消息---------------------------" + text);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    System.out.println("-------------------------webSocket连接已关闭---------------------------");
                    flag = false;
                }

                @Override
                public void onError(Exception e) {
                    flag = false;
                    e.printStackTrace();
                    System.out.println("建立websocket连接发生错误:" + e.getMessage());
                }
            };
            webSocketClient.connect();
            //等待连接成功
            int secondCount = 0;
            // Either the onOpen flag or an OPEN ready state ends the wait. Polling once a second,
            // it returns false once secondCount passes 5, after about six seconds.
            while (!flag && !webSocketClient.getReadyState().equals(WebSocket.READYSTATE.OPEN)) {
                if (secondCount > 5) {
                    // a handshake that never finished is dropped with its socket and thread
                    webSocketClient.closeConnection(CloseFrame.NEVER_CONNECTED, "not opened in time");
                    return false;
                }
                Thread.sleep(1000);
                secondCount++;
                logger.info("还未打开连接");
            }
            System.out.println("-------------------------webSocket初始化完成---------------------------");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Before a successful init the client is null, and the resulting exception is caught, so null
     * is returned. Senders take turns, so each waits for the reply to its own content.
     */
    public static synchronized String send(String content) {
        try {
            // This is cleared first so an earlier reply is not returned. Whatever text arrives
            // next ends the wait, whether or not it answers this content.
            message = null;
            webSocketClient.send(content);
            //等待返回结果
            int secondCount = 0;
            while (message == null) {
                //最多等待约六秒
                if (secondCount > 5) {
                    return null;
                }

                Thread.sleep(1000);
                secondCount++;

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("websocket发送消息异常：" + e.getMessage());
        }
        return message;
    }

    public static void close() {
        //关闭连接
        webSocketClient.close();
    }
}
