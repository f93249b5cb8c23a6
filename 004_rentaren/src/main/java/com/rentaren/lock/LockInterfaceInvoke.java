/*
 * Opens a lock remotely. The JSON params are parsed and passed to Assignment, and the method then
 * reads the inherited _lockParam fields and _lockCode. It posts credentials to get a token, then
 * opens a Vert.x WebSocket with that token and sends an open command with cmdid 5. It blocks until
 * the reply with cmdid 5 arrives, and the reply's code becomes a ResultInfo JSON string.
 */
package com.rentaren.lock;

import com.alibaba.fastjson.JSONObject;
import com.rentaren.common.LockBase;
import com.rentaren.util.HttpUtil;
import com.rentaren.util.ResultCode;
import com.rentaren.util.ResultInfo;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.WebSocket;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LockInterfaceInvoke extends LockBase {
    private static Logger logger = Logger.getLogger(LockInterfaceInvoke.class);

    @Override
    public String OpenLock(String params) {
        logger.info("params:" + params);
        //1、报文解析 并给基础字段赋值
        if (StringUtils.isEmpty(params)) {
            return ResultInfo.done(ResultCode.PARAMETER_ERR).toJsonString();
        }
        Map<String, String> paramsMap = JSONObject.parseObject(params, Map.class);
        Assignment(paramsMap);

        // Each call creates its own Vertx instance, and the finally block closes it on every
        // return path, so its threads do not outlive the call.
        Vertx vertx = Vertx.vertx();
        try {
            //2、接口调用
            //获取access_token
            JSONObject json = new JSONObject();
            json.put("hotelid", _lockParam10);
            json.put("userid", _lockParam11);
            json.put("pass", _lockParam12);

            String getTokenResult = HttpUtil.sendPost(_lockParam9, json.toJSONString(), "utf-8");
            if (StringUtils.isEmpty(getTokenResult)) {
                return ResultInfo.error(ResultCode.FAIL.getCode(), "获取token失败").toJsonString();
            }
            JSONObject tokenJson = JSONObject.parseObject(getTokenResult);
            // Only a code of "0" counts as success. Any other code returns the server's own msg
            // text to the caller.
            if (!"0".equals(tokenJson.getString("code"))) {
                return ResultInfo.error(ResultCode.FAIL.getCode(), tokenJson.getString("msg")).toJsonString();
            }
            String token = tokenJson.getString("token");
            //封装websocket参数
            String webSocketUrl = String.format(_lockParam8 + "?token=%s", token);
            // Only the base URL is logged, not the token-bearing URL.
            logger.info("webSocketUrl:" + _lockParam8);
            //异步回调
            CompletableFuture<String> future = new CompletableFuture<>();
            // The callback runs on a Vert.x thread, not the caller's thread, and reports back only
            // through the future. The 5000 ms connect timeout is shorter than the 10-second wait
            // below.
            vertx.createHttpClient(new HttpClientOptions().setConnectTimeout(5000)).webSocketAbs(webSocketUrl, null, null, null, res -> {
                boolean succeeded = res.succeeded();
                logger.info("succeeded=" + succeeded);
                if (succeeded) {
                    WebSocket webSocket = res.result();
                    //参数赋值
                    JSONObject openDoorJson = new JSONObject(true);
                    openDoorJson.put("uuid", _lockCode);
                    openDoorJson.put("cmdid", 5);
                    openDoorJson.put("roomid", _lockParam7);
                    openDoorJson.put("lockmode", 1);
                    webSocket.writeTextMessage(openDoorJson.toJSONString());

                    // Messages with any other cmdid are ignored. The first cmdid 5 reply completes
                    // the future, and later ones have no effect.
                    webSocket.handler(msg -> {
                        String returnMsg = msg.toString("utf-8");
                        logger.info("websocket response:" + returnMsg);
                        JSONObject msgJson = JSONObject.parseObject(returnMsg);
                        if ("5".equals(msgJson.getString("cmdid"))) {
                            future.complete(msgJson.toJSONString());
                        }
                    });
                } else {
                    // A failed connect completes the future exceptionally, so get throws
                    // ExecutionException rather than TimeoutException. That exception reaches the
                    // generic handler and becomes INTERNAL_SERVER_ERR.
                    res.cause().printStackTrace();
                    future.completeExceptionally(new RuntimeException("连接websocket失败"));
                }
            });
            // The 10 seconds cover connecting, sending and replying. If no cmdid 5 reply arrives
            // by then, a TimeoutException is thrown.
            String resultMessage = future.get(10, TimeUnit.SECONDS);
            if (StringUtils.isNotEmpty(resultMessage)) {
                JSONObject jsonObject = JSONObject.parseObject(resultMessage);
                // As with the token response, only code "0" maps to success.
                if ("0".equals(jsonObject.getString("code"))) {
                    return ResultInfo.success().toJsonString();
                }
                return ResultInfo.error(ResultCode.FAIL.getCode(), jsonObject.getString("msg")).toJsonString();
            }
        } catch (TimeoutException e) {
            return ResultInfo.error(ResultCode.FAIL.getCode(), "连接websocket超时").toJsonString();
        } catch (Exception e) {
            e.printStackTrace();
            return ResultInfo.done(ResultCode.INTERNAL_SERVER_ERR).toJsonString();
        } finally {
            //关闭client
            vertx.close();
        }
        return ResultInfo.done(ResultCode.FAIL).toJsonString();
    }
}
