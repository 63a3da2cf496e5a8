package com.my.blockchain.stub;

import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.client.MyConst;
import com.util.CertUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Stand-in for the my-blockchain service, not the service itself: a guide on port 10001 of one address,
 * a backup guide on another port, and the nodes (gateways) that share one chain in memory.
 * No consensus, no persistence. Start: Guide [ip] [nodes], 127.0.0.1 and 4 by default.
 */
public class Guide {

    public final List<Node> nodes = new ArrayList<>();

    public final List<JSONObject> chain = new ArrayList<>();   //the one chain all nodes share

    public volatile Node current = null;   //the gateway that last allocated ports to a client

    private final String ip;

    private final ServerSocket server;

    private final ServerSocket backup;

    private int next = 0;

    public Guide(String ip, int amount) throws Exception {

        this.ip = ip;

        for(int i = 0; i < amount; i++) {
            nodes.add(new Node(this, i, ip));
        }

        server = serve(ip, 10001, this::answer);
        backup = serve(ip, 0, this::answer);

    }

    public static void main(String[] args) throws Exception {

        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        int amount = args.length > 1 ? Integer.parseInt(args[1]) : 4;

        new Guide(ip, amount);

        System.out.println("my-blockchain stand-in: guide on " + ip + ":10001, " + amount + " nodes");

    }

    public void stop() throws IOException {

        server.close();
        backup.close();

        for(Node node : nodes) {
            node.stop();
        }

    }

    private String answer(String req) throws Exception {

        if(req.startsWith(MyConst.CLIENT_CAN_CONNECTION)) {
            return String.valueOf(nodes.size() >= 4);
        }

        if(req.startsWith(MyConst.CLIENT_GETGUIDEIP)) {
            return ip + ":" + backup.getLocalPort();
        }

        if(!req.startsWith(MyConst.CLIENT_GETGATEWAY)) {
            return "unknown request";
        }

        Certificate cert = CertUtils.getCertFromBase64(req.substring(MyConst.CLIENT_GETGATEWAY.length()));
        Node node = nextNode();

        JSONObject gateway = new JSONObject();
        gateway.put("id", node.id);
        gateway.put("ip", ip);
        gateway.put("port", node.port);
        gateway.put("client_port", node.clientPort());
        gateway.put("cert", CertUtils.getBase64FromCert(node.keys.getCertificate()));
        gateway.put("encKey", encrypt(node.keys.getEncryptKey(), cert));

        JSONObject rep = new JSONObject();
        rep.put("amount", nodes.size());
        rep.put("clientEncKey", encrypt(UUID.randomUUID().toString(), cert));
        rep.put("gateway", gateway);

        return rep.toJSONString();

    }

    /**
     * @return the running nodes in turn
     */
    private synchronized Node nextNode() {

        for(int i = 0; i < nodes.size(); i++) {

            Node node = nodes.get(next++ % nodes.size());

            if(node.running) {
                return node;
            }

        }

        throw new IllegalStateException("no node is running");

    }

    private static String encrypt(String text, Certificate cert) throws Exception {

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert);

        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));

    }

    interface Handler {
        String answer(String req) throws Exception;
    }

    /**
     * @description the other side of com.util.RpcUtils: reads a request until the client shuts its output, answers, closes
     */
    static ServerSocket serve(String ip, int port, Handler handler) throws IOException {

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, port));

        new Thread(() -> {

            while(!server.isClosed()) {

                try(Socket socket = server.accept()) {

                    socket.setSoTimeout(3000);

                    String req = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String rep;

                    try {
                        rep = handler.answer(req);
                    } catch (Exception e) {
                        rep = e.toString();
                    }

                    socket.getOutputStream().write(rep.getBytes(StandardCharsets.UTF_8));

                } catch (IOException e) {

                    //closed, or a client that gave up

                }

            }

        }).start();

        return server;

    }

}
