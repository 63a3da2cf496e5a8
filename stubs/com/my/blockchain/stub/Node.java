package com.my.blockchain.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.client.Key;
import com.my.blockchain.client.MyConst;
import com.util.CertUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Stand-in for a my-blockchain node (gateway), not the node itself: a client port for RpcUtils requests,
 * a ZeroMQ REP socket that takes signed transactions into a block, and one that answers block queries.
 */
public class Node {

    public final int id;

    public final Key keys;

    final int port;

    volatile boolean running = true;

    private final int queryPort;

    private final Guide guide;

    private final ServerSocket server;

    private final Map<String, Long> seen = new ConcurrentHashMap<>();   //when each client was last seen

    Node(Guide guide, int id, String ip) throws Exception {

        this.guide = guide;
        this.id = id;

        keys = CertUtils.genKeys();
        keys.setEncryptKey(UUID.randomUUID().toString());

        ZContext context = new ZContext();
        port = listen(context, ip, this::take);
        queryPort = listen(context, ip, this::query);
        server = Guide.serve(ip, 0, this::answer);

    }

    int clientPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {

        running = false;
        server.close();

    }

    private int listen(ZContext context, String ip, Guide.Handler handler) {

        ZMQ.Socket socket = context.createSocket(SocketType.REP);
        socket.setReceiveTimeOut(200);
        int bound = socket.bindToRandomPort("tcp://" + ip);

        new Thread(() -> {

            while(running) {

                String req = socket.recvStr();

                if(req == null || !running) {
                    continue;
                }

                try {
                    socket.send(handler.answer(req));
                } catch (Exception e) {
                    socket.send(error(4000, e.toString()));
                }

            }

            socket.close();

        }).start();

        return bound;

    }

    private String answer(String req) {

        if(req.startsWith(MyConst.REQUEST_ALLOCATION_PORT)) {

            guide.current = this;

            JSONObject rep = new JSONObject();
            rep.put("port", port);
            rep.put("query_port", queryPort);

            return rep.toJSONString();

        }

        if(req.startsWith(MyConst.CLIENT_ENTRY)) {

            seen.put(req.substring(MyConst.CLIENT_ENTRY.length()), System.currentTimeMillis());

            return "ok";

        }

        return "unknown request";

    }

    /**
     * @description a Message signed with this node's key becomes the next block
     */
    private String take(String req) throws Exception {

        JSONObject m = JSON.parseObject(req);
        List<String> trans = m.getJSONArray("trans").toJavaList(String.class);

        if(!CertUtils.getMD5(JSON.toJSONString(trans) + keys.getEncryptKey()).equals(m.getString("signiture"))) {
            return error(4001, "signiture is not the MD5 of trans and this gateway's key");
        }

        List<JSONObject> chain = guide.chain;

        synchronized(chain) {

            JSONObject block = new JSONObject(true);
            block.put("height", chain.size());
            block.put("previousHash", chain.isEmpty() ? "" : chain.get(chain.size() - 1).getString("hash"));
            block.put("clientId", m.getString("clientId"));
            block.put("timestamp", m.getLongValue("timestamp"));
            block.put("trans", trans);
            block.put("hash", CertUtils.getMD5(block.toJSONString()));
            chain.add(block);

            JSONObject rep = new JSONObject();
            rep.put("code", 2000);
            rep.put("height", block.get("height"));
            rep.put("hash", block.get("hash"));

            return rep.toJSONString();

        }

    }

    private String query(String req) {

        JSONObject q = JSON.parseObject(req);
        List<JSONObject> chain = guide.chain;

        synchronized(chain) {

            for(JSONObject block : chain) {

                if(q.containsKey("hash") ? block.getString("hash").equals(q.getString("hash")) : block.getLongValue("height") == q.getLongValue("height")) {
                    return block.toJSONString();
                }

            }

        }

        return error(4004, "no such block");

    }

    private static String error(int code, String msg) {

        JSONObject rep = new JSONObject();
        rep.put("code", code);
        rep.put("msg", msg);

        return rep.toJSONString();

    }

}
