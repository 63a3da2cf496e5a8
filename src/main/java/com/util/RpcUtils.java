/*
 * Stateless: each call opens and closes its own socket, so calls share nothing.
 */
package com.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * @description 一问一答的 TCP 请求：发出请求后关闭写端，对方的回答读到连接关闭为止
 */
public class RpcUtils {

    /**
     * @return 对方的回答；连不上或 timeout 毫秒内没有回答时为 null
     */
    public static String sendRequst(String ip, int port, int timeout, String msg) {

        try(Socket socket = new Socket()) {

            socket.connect(new InetSocketAddress(ip, port), timeout);
            // The timeout also bounds each read, so silence longer than timeout ms between bytes
            // ends in SocketTimeoutException; a slow but steady reply can take longer overall.
            socket.setSoTimeout(timeout);

            OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            // Half-closing sends end of stream, which tells a peer that reads to the end that the
            // request is complete.
            socket.shutdownOutput();

            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        } catch (IOException e) {

            // Refusal, timeout and a mid-stream failure all give null, whereas an empty reply
            // gives an empty string.
            return null;

        }

    }

}
