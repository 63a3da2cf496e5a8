/*
 * Mutable holder for one batch sent to a gateway: sender id, gateway id, transaction list,
 * signature and timestamp, read and written through plain accessors.
 */
package com.my.blockchain.client;

import java.util.List;

/**
 * @description 发往网关的多笔账务信息
 */
public class Message {

    private String clientId;

    private int gatewayId;

    /**
     * Stored by reference, so later changes to the caller's list show through getTrans.
     */
    private List<String> trans;

    /**
     * Bean-based JSON mappers such as fastjson write this under the key signiture, as spelled.
     */
    private String signiture;

    private long timestamp;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(int gatewayId) {
        this.gatewayId = gatewayId;
    }

    public List<String> getTrans() {
        return trans;
    }

    public void setTrans(List<String> trans) {
        this.trans = trans;
    }

    public String getSigniture() {
        return signiture;
    }

    public void setSigniture(String signiture) {
        this.signiture = signiture;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
