/*
 * Holds the command prefixes for plain-text requests; each ends in a colon that separates it from
 * data appended after it, as with CLIENT_GETGATEWAY followed by a base64 certificate.
 */
package com.my.blockchain.client;

public class MyConst {

    public static final String NODE_PREPARE = "NODE_PREPARE:";

    public static final String NODE_GETKEYS = "NODE_GETKEYS:";

    public static final String CLIENT_GETGATEWAY = "CLIENT_GETGATEWAY:";

    public static final String CLIENT_GETGUIDEIP = "CLIENT_GETGUIDEIP:";

    public static final String CAN_BE_GATEWAY = "CAN_BE_GATEWAY:";

    public static final String REQUEST_ALLOCATION_PORT = "REQUEST_ALLOCATION_PORT:";

    public static final String CLIENT_CAN_CONNECTION = "CLIENT_CAN_CONNECTION:";

    public static final String CLIENT_ENTRY = "CLIENT_ENTRY:";

}
