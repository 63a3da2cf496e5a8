/*
 * Connects a client to the chain service and carries its transactions and block queries. The
 * constructor asks a guide address whether clients may connect, records the client id, learns a
 * backup guide, obtains a gateway node, opens two ZeroMQ REQ sockets on ports that gateway
 * allocates, and starts a heartbeat. All state is static, so every instance shares one context,
 * socket pair and gateway. send and both getBlock overloads fail over to a gateway with a
 * different id when no reply arrives, rebuilding the sockets, and throw after two such retries.
 */
package com.my.blockchain.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.util.CertUtils;
import com.util.RpcUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * @description 将当前节点与区块链服务连接的管道
 */
public class Connection {

    /**
     * Shared by every instance; getSocket closes it after both sockets and builds a new one, so
     * sockets obtained before that call are no longer usable.
     */
    private static ZContext context = null;

    /**
     * REQ socket for transaction messages; getSocket gives it a 17 s receive timeout, after which
     * recvStr yields null and send starts failover.
     */
    private static ZMQ.Socket sendClient = null;

    /**
     * REQ socket for block queries, with a 10 s receive timeout set in getSocket.
     */
    private static ZMQ.Socket reqClient = null;

    /**
     * Replaced during failover and read by the heartbeat thread each time it fires, so the
     * heartbeat follows the current gateway.
     */
    private static ChainNode gateway_node = null;   //网关节点

    private static String guideIP = null;

    private static int guidePort = 10001;

    /**
     * Stays null unless getGuideIp gets a reply from the primary guide.
     */
    private static String guideIP_bk = null;

    private static int guidePort_bk = 10001;

    /**
     * Setup runs only when the guide replies exactly "true" and no earlier instance has set a
     * gateway; otherwise the static gateway is reused.
     */
    public Connection(String clientId,String guideIP) throws Exception {

        Connection.guideIP =guideIP;

        String rep = null;

        try{
            // 3000 ms timeout on the plain request to the guide.
            rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, MyConst.CLIENT_CAN_CONNECTION);

            if("true".equals(rep) && gateway_node == null) {

                ClientEntity.setClientId(clientId);

                getGuideIp();

                gateway_node = getGateway();

            }

        } catch (IOException e) {

            Exception ex = new Exception("The gateway could not be determined, Please make sure My blockchain service is started.");

            // The IOException itself is rethrown, keeping its cause and stack, with the
            // explanatory message attached as a suppressed exception.
            e.addSuppressed(ex);

            throw e;

        }

        // A null or "false" reply goes to the exception below; any other reply reopens the sockets
        // against the current gateway.
        if(rep != null && !rep.equals("false")) {
            try {

                getSocket();

            }
            catch ( Exception e ) {

                Exception ex = new Exception("Unable to connect to my-blockchain.");

                e.addSuppressed(ex);

                throw e;

            }

            // Each successful construction starts its own heartbeat thread.
            syncEntry();

        }
        else {

            throw new Exception("The number of my-blockchain nodes is less than 4.");

        }

    }

    /**
     * @param list 多笔账务信息
     * @param timestamp 毫秒时间戳
     */
    public synchronized String send(List<String> list,long timestamp) throws Exception {

        try {

            // Waits once for 3 s; nothing retries or rechecks the gateway afterwards.
            if(gateway_node == null)
                Thread.sleep(3000);

        } catch (Exception e) {

            Exception ex = new Exception("Unable to connect to my-blockchain.");

            e.addSuppressed(ex);

            throw e;

        }

        String trans = JSON.toJSONString(list);
        // MD5 over the JSON of the list followed by the gateway's encrypt key, so it must be
        // recomputed whenever the gateway changes, as the retries below do.
        String signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());

        Message m = new Message();

        m.setClientId(ClientEntity.getClientId());
        m.setGatewayId(gateway_node.getId());
        m.setTrans(list);
        m.setSigniture(signiture);
        m.setTimestamp(timestamp);

        String rep = null;

        if(gateway_node != null) {

            try {

                sendClient.send(JSON.toJSONString(m),ZMQ.DONTWAIT);

                rep = sendClient.recvStr();

            }
            catch (Exception e) {

                rep = null;

            }

            // First retry: keeps asking the guide for a gateway until one with a different id
            // comes back, then reconnects and resends with a fresh signature.
            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());
                    m.setSigniture(signiture);
                    m.setGatewayId(gateway_node.getId());
                    sendClient.send(JSON.toJSONString(m),ZMQ.DONTWAIT);

                    rep = sendClient.recvStr();

                }
                catch (Exception e) {

                    rep = null;

                }

            }

            // Second retry, same steps; a failure here throws instead of leaving the reply null.
            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    signiture = CertUtils.getMD5(trans + gateway_node.getKeys().getEncryptKey());
                    m.setSigniture(signiture);
                    m.setGatewayId(gateway_node.getId());
                    sendClient.send(JSON.toJSONString(m),ZMQ.DONTWAIT);

                    rep = sendClient.recvStr();

                }
                catch (Exception e) {

                    Exception ex = new Exception("Unable to connect to my-blockchain.");

                    e.addSuppressed(ex);

                    throw e;

                }

            }

        }

        // The reply is JSON; when its code field is 3001 the same message is sent once more on the
        // same socket and that second reply is returned as is.
        JSONObject obj = JSON.parseObject(rep);
        int code = obj.getIntValue("code");

        if(code == 3001) {

            sendClient.send(JSON.toJSONString(m),ZMQ.DONTWAIT);
            rep = sendClient.recvStr();

        }

        return rep;

    }


    /**
     * Sends {"hash": hash} on the query socket and returns the raw reply; it has the same
     * two-stage failover as send but no signature and no code check.
     */
    public synchronized String getBlock(String hash) throws Exception {

        try {

            if(gateway_node == null)
                Thread.sleep(3000);

        } catch (Exception e) {

            Exception ex = new Exception("Unable to connect to my-blockchain.");

            e.addSuppressed(ex);

            throw e;

        }

        JSONObject obj = new JSONObject();
        obj.put("hash",hash);

        String msg = obj.toJSONString();

        String rep = null;

        if(gateway_node != null) {

            try {

                reqClient.send(msg,ZMQ.DONTWAIT);

                rep = reqClient.recvStr();

            }
            catch (Exception e) {

                rep = null;

            }

            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    reqClient.send(msg,ZMQ.DONTWAIT);
                    rep = reqClient.recvStr();

                }
                catch (Exception e) {

                    rep = null;

                }

            }

            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    reqClient.send(msg,ZMQ.DONTWAIT);
                    rep = reqClient.recvStr();

                }
                catch (Exception e) {

                    Exception ex = new Exception("Unable to connect to my-blockchain.");

                    e.addSuppressed(ex);

                    throw e;

                }

            }

        }

        return rep;

    }

    /**
     * Same as the hash lookup, but the request is {"height": height}.
     */
    public synchronized String getBlock(long height) throws Exception {

        try {

            if(gateway_node == null)
                Thread.sleep(3000);

        } catch (Exception e) {

            Exception ex = new Exception("Unable to connect to my-blockchain.");

            e.addSuppressed(ex);

            throw e;

        }

        JSONObject obj = new JSONObject();
        obj.put("height",height);

        String msg = obj.toJSONString();

        String rep = null;

        if(gateway_node != null) {

            try {

                reqClient.send(msg,ZMQ.DONTWAIT);

                rep = reqClient.recvStr();

            }
            catch (Exception e) {

                rep = null;

            }

            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    reqClient.send(msg,ZMQ.DONTWAIT);
                    rep = reqClient.recvStr();

                }
                catch (Exception e) {

                    rep = null;

                }

            }

            if(rep == null) {

                try {

                    ChainNode node = getGateway();

                    while(node.getId() == gateway_node.getId()) {

                        node = getGateway();

                    }

                    gateway_node = node;

                    getSocket();

                    reqClient.send(msg,ZMQ.DONTWAIT);
                    rep = reqClient.recvStr();

                }
                catch (Exception e) {

                    Exception ex = new Exception("Unable to connect to my-blockchain.");

                    e.addSuppressed(ex);

                    throw e;

                }

            }

        }

        return rep;

    }

    private synchronized void getSocket() {

        if(sendClient != null) {

            sendClient.close();
            sendClient = null;

        }

        if(reqClient != null) {

            reqClient.close();
            reqClient = null;

        }

        if(context != null) {

            context.close();
            context = null;

        }

        String portJson = RpcUtils.sendRequst(gateway_node.getIp(), gateway_node.getClientPort(), 3000, MyConst.REQUEST_ALLOCATION_PORT);

        JSONObject obj = JSON.parseObject(portJson);
        int port = obj.getIntValue("port");
        int query_port = obj.getIntValue("query_port");
        context = new ZContext();
        sendClient = context.createSocket(SocketType.REQ);
        sendClient.setReceiveTimeOut(17000);
        sendClient.connect("tcp://"+gateway_node.getIp()+":"+port);

        reqClient = context.createSocket(SocketType.REQ);
        reqClient.setReceiveTimeOut(10000);
        reqClient.connect("tcp://"+gateway_node.getIp()+":"+query_port);

    }

    /**
     * Generates a new key pair on every call, replacing the one in ClientEntity, and sends its
     * base64 certificate after the CLIENT_GETGATEWAY prefix. The primary guide is tried first,
     * then the backup; null is returned when neither replies. Both the client key and the gateway
     * key in the reply are base64 data decrypted with the new private key, so they can only be
     * read with the key pair from this same call.
     */
    private synchronized ChainNode getGateway() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, InterruptedException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        ClientEntity.setKeys(CertUtils.genKeys());

        String certStr = CertUtils.getBase64FromCert(ClientEntity.getKeys().getCertificate());

        String msg = MyConst.CLIENT_GETGATEWAY + certStr;

        String rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, msg);

        if(rep == null) {

            rep = RpcUtils.sendRequst(guideIP_bk, guidePort_bk, 3000, msg);

        }

        if(rep == null) {

            return null;

        }

        JSONObject obj = JSONObject.parseObject(rep);

        int amount = obj.getIntValue("amount");
        String clientEncKey = obj.getString("clientEncKey");

        byte[] bt_key = Base64.getDecoder().decode(clientEncKey.getBytes());
        byte[] bt = CertUtils.decrypt(bt_key,ClientEntity.getKeys().getPrivateKey());

        clientEncKey = new String(bt);

        // The reply's amount is stored as the view amount and the decrypted client key is set on
        // the new key pair.
        ClientEntity.setViewAmount(amount);
        ClientEntity.getKeys().setEncryptKey(clientEncKey);

        JSONObject gateway = obj.getJSONObject("gateway");

        int m_id = gateway.getIntValue("id");
        String m_ip = gateway.getString("ip");
        int m_port = gateway.getIntValue("port");
        int client_port = gateway.getIntValue("client_port");
        String m_cert = gateway.getString("cert");
        String m_encKey = gateway.getString("encKey");

        bt_key = Base64.getDecoder().decode(m_encKey.getBytes());
        bt = CertUtils.decrypt(bt_key,ClientEntity.getKeys().getPrivateKey());

        m_encKey = new String(bt);

        ChainNode node = new ChainNode();
        node.setId(m_id);
        node.setIp(m_ip);
        node.setPort(m_port);
        node.setClientPort(client_port);

        Key mk = new Key();
        mk.setEncryptKey(m_encKey);
        mk.setCertificate(CertUtils.getCertFromBase64(m_cert));
        // The gateway node holds only its certificate and encrypt key; no private key is kept for
        // it.
        mk.setPrivateKey(null);

        node.setKeys(mk);

        return node;

    }

    private synchronized void getGuideIp() {

        String msg = MyConst.CLIENT_GETGUIDEIP + guideIP + ":" + guidePort;

        String rep = RpcUtils.sendRequst(guideIP, guidePort, 3000, msg);

        if(rep == null) {

            return;

        }

        String[] address = rep.split(":");

        guideIP_bk = address[0];
        guidePort_bk = Integer.parseInt(address[1]);


    }

    /**
     * Every 600000 ms (10 minutes) the thread sends CLIENT_ENTRY plus the client id to the current
     * gateway's client port with a 5 s timeout. It stops only when interrupted, and as a daemon it
     * does not keep the JVM alive.
     */
    private static void syncEntry() {

        Thread heartbeat = new Thread(()->{

            while(true) {

                try {

                    Thread.sleep(1000 * 60 * 10);

                    RpcUtils.sendRequst(gateway_node.getIp(), gateway_node.getClientPort(), 5000, MyConst.CLIENT_ENTRY + ClientEntity.getClientId());

                } catch (InterruptedException e) { return; }

            }

        });

        heartbeat.setDaemon(true);
        heartbeat.start();

    }

}
