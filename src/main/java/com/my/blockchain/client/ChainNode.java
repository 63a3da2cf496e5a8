/*
 * Mutable record of one gateway node: numeric id, IP address, port, client port and Key bundle,
 * each set and read through plain accessors with no checks.
 */
package com.my.blockchain.client;

/**
 * @description 区块链节点（网关）
 */
public class ChainNode {

    private int id;

    private String ip;

    private int port;

    private int clientPort;

    /**
     * Holds the Key by reference, so changes made through getKeys show up in this node.
     */
    private Key keys;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public Key getKeys() {
        return keys;
    }

    public void setKeys(Key keys) {
        this.keys = keys;
    }

}
