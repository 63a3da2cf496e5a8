/*
 * Static crypto helpers with no shared state: an MD5 hex digest of text, a fresh RSA key pair with
 * a self-signed certificate made by running the JRE's keytool into a throwaway PKCS12 file, a
 * Base64 round trip of a certificate's encoded form, and RSA PKCS#1 v1.5 decryption.
 * getBase64FromCert and getCertFromBase64 undo each other for X.509 certificates, and decrypt
 * reverses encryption made with the matching certificate's public key.
 */
package com.util;

import com.my.blockchain.client.Key;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * @description 摘要、RSA 密钥与证书
 */
public class CertUtils {

    public static String getMD5(String text) throws NoSuchAlgorithmException {

        // Text is encoded as UTF-8, so the digest does not depend on the platform's default
        // charset.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));

        // Signum 1 reads the 16 bytes as non-negative, and %032x restores leading zeros BigInteger
        // drops: a digest starting with byte 0x0a yields a string starting with 0a, always 32
        // lowercase hex digits.
        return String.format("%032x", new BigInteger(1, md5));

    }

    /**
     * @return 新的 RSA 私钥及其自签名证书，由 JDK 的 keytool 生成
     */
    public static Key genKeys() throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // createTempFile only reserves a unique name; the empty file is removed so keytool creates
        // the keystore itself instead of finding an empty file at that path.
        File store = File.createTempFile("my-blockchain", ".p12");
        store.delete();

        // A random UUID serves as both store and key password and lives only for this call.
        String pass = UUID.randomUUID().toString();

        // The alias client passed here must match the alias used by getKey and getCertificate
        // below; the running JRE must contain bin/keytool.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=my-blockchain client", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();

        // Output is read to its end before waitFor so a full pipe cannot stall keytool; stderr is
        // merged in so a failure's message reaches the exception.
        String out = new String(p.getInputStream().readAllBytes());

        if(p.waitFor() != 0) {

            throw new IOException("keytool failed: " + out);

        }

        KeyStore ks = KeyStore.getInstance("PKCS12");

        // The store file is deleted in finally, whether or not loading succeeds.
        try(InputStream in = new FileInputStream(store)) {

            ks.load(in, pass.toCharArray());

        } finally {

            store.delete();

        }

        // The encrypt key stays null here; callers set it separately.
        Key key = new Key();
        // KeyStore.getKey returns java.security.Key, hence the cast to PrivateKey.
        key.setPrivateKey((PrivateKey) ks.getKey("client", pass.toCharArray()));
        key.setCertificate(ks.getCertificate("client"));

        return key;

    }

    public static String getBase64FromCert(Certificate cert) throws CertificateException {

        return Base64.getEncoder().encodeToString(cert.getEncoded());

    }

    public static Certificate getCertFromBase64(String base64) throws CertificateException {

        // Malformed Base64 throws IllegalArgumentException here, not CertificateException.
        byte[] der = Base64.getDecoder().decode(base64);

        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

    }

    /**
     * @description 解开用证书公钥做的 RSA 加密
     */
    public static byte[] decrypt(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // With a 2048-bit key from genKeys, data must be one 256-byte block: longer input throws
        // IllegalBlockSizeException, and a wrong key or altered bytes throw BadPaddingException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(data);

    }

}
