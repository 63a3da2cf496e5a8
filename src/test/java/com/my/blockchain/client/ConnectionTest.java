/*
 * JUnit 4 tests that run one in-process Guide with four nodes for the whole class and open a new
 * Connection before each test. They check gateway lookup, sending, block queries, refusal below
 * four nodes, failover and reconnecting against the chain the guide keeps in memory. Private
 * static fields of Connection are changed by reflection to force the states under test.
 */
package com.my.blockchain.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.my.blockchain.stub.Guide;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connection's jobs against the stand-in in stubs/. Connection keeps its state in static fields:
 * each test connects anew, so that the order of the tests doesn't matter.
 */
public class ConnectionTest {

    private static final String IP = "127.0.0.1";

    /**
     * Block contents are compared with this exact list, order included.
     */
    private static final List<String> TRANS = Arrays.asList("alice pays bob 5", "bob pays carol 2");

    private static Guide guide;

    private Connection connection;

    @BeforeClass
    public static void startService() throws Exception {
        // Four nodes, so the guide's can-connect check passes; the refusal test starts its own
        // smaller guide.
        guide = new Guide(IP, 4);
    }

    @AfterClass
    public static void stopService() throws Exception {
        guide.stop();
    }

    @Before
    public void connect() throws Exception {
        connection = new Connection("client-1", IP);
    }

    /**
     * Sends TRANS with a fixed timestamp, fails unless code is 2000, and returns the reply so
     * callers can use its height and hash.
     */
    private JSONObject send() throws Exception {
        JSONObject rep = JSON.parseObject(connection.send(TRANS, 1700000000000L));
        assertEquals(2000, rep.getIntValue("code"));
        return rep;
    }

    @Test
    public void connectTakesTheGatewayKeyAndPorts() throws Exception {
        Field gateway = Connection.class.getDeclaredField("gateway_node");
        gateway.setAccessible(true);
        // Clearing the static gateway means the node read below can only have been set by the new
        // Connection.
        gateway.set(null, null);

        new Connection("client-2", IP);

        ChainNode node = (ChainNode) gateway.get(null);
        // guide.current is the node that last handed out ports, so equal ids show this gateway was
        // used; equal encrypt keys show the key sent RSA-encrypted to the client's certificate was
        // decrypted correctly.
        assertEquals(guide.current.id, node.getId());
        assertEquals(guide.current.keys.getEncryptKey(), node.getKeys().getEncryptKey());
    }

    @Test
    public void sendLandsTheTransactionsInABlock() throws Exception {
        JSONObject rep = send();

        JSONObject block = guide.chain.get(rep.getIntValue("height"));
        assertEquals(rep.getString("hash"), block.getString("hash"));
        assertEquals(TRANS, block.getJSONArray("trans").toJavaList(String.class));
    }

    @Test
    public void getBlockByHash() throws Exception {
        JSONObject rep = send();

        JSONObject block = JSON.parseObject(connection.getBlock(rep.getString("hash")));
        assertEquals(rep.getLongValue("height"), block.getLongValue("height"));
        assertEquals(TRANS, block.getJSONArray("trans").toJavaList(String.class));
    }

    @Test
    public void getBlockByHeight() throws Exception {
        JSONObject rep = send();

        JSONObject block = JSON.parseObject(connection.getBlock(rep.getLongValue("height")));
        assertEquals(rep.getString("hash"), block.getString("hash"));
        assertEquals(TRANS, block.getJSONArray("trans").toJavaList(String.class));
    }

    @Test
    public void fewerThanFourNodesRefuseTheClient() throws Exception {
        // A second loopback address lets this guide bind port 10001 beside the class-wide one;
        // finally stops it even when an assertion fails.
        Guide small = new Guide("127.0.0.2", 3);

        try {
            Exception e = assertThrows(Exception.class, () -> new Connection("client-1", "127.0.0.2"));
            assertEquals("The number of my-blockchain nodes is less than 4.", e.getMessage());
        } finally {
            small.stop();
        }
    }

    @Test
    public void sendMovesToAnotherGatewayWhenTheCurrentStops() throws Exception {
        // The stopped gateway is skipped when the guide hands out nodes, so a passing send shows
        // the Connection obtained another gateway; that node stays stopped for the remaining
        // tests.
        guide.current.stop();

        JSONObject rep = send();

        assertEquals(TRANS, guide.chain.get(rep.getIntValue("height")).getJSONArray("trans").toJavaList(String.class));
    }

    @Test
    public void sendAndGetBlockConnectAgainAfterAFailedReconnect() throws Exception {
        long height = send().getLongValue("height");

        // Each pass nulls one of the two sockets, after which both getBlock and send must still
        // succeed.
        for(String name : new String[] {"sendClient", "reqClient"}) {   //as getSocket leaves them when the gateway fails
            Field socket = Connection.class.getDeclaredField(name);
            socket.setAccessible(true);
            socket.set(null, null);

            // Reads back by height the block sent before the loop; that height stays valid because
            // the shared chain only grows.
            assertEquals(height, JSON.parseObject(connection.getBlock(height)).getLongValue("height"));
            send();
        }
    }

}
