/*
 * Client identity kept in static fields, so the whole JVM shares one id, one Key bundle and one
 * view size, and each set replaces the value for every caller.
 */
package com.my.blockchain.client;

/**
 * @description 当前客户端的身份与密钥
 */
public class ClientEntity {

    private static String clientId = null;

    private static Key keys = null;

    private static int viewAmount = 0;   //视图中的节点数

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        ClientEntity.clientId = clientId;
    }

    public static Key getKeys() {
        return keys;
    }

    public static void setKeys(Key keys) {
        ClientEntity.keys = keys;
    }

    public static void setViewAmount(int viewAmount) {
        ClientEntity.viewAmount = viewAmount;
    }

}
