/*
 * Mutable bundle of one party's credentials: a string key, a Certificate and a PrivateKey, each
 * set on its own with nothing checking that the certificate and private key belong together.
 */
package com.my.blockchain.client;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * @description 一个节点或客户端的证书、私钥与共享密钥
 */
public class Key {

    private String encryptKey;

    private Certificate certificate;

    private PrivateKey privateKey;

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

}
