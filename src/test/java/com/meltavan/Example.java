/*
 * Demonstrates CaApi and PKCS7 on classpath key stores; pfx reads a store's raw bytes and cert
 * turns a store into the Base64 certificate form the APIs take, and the tests share both through
 * static imports.
 */
package com.meltavan;

import com.meltavan.ca.CaApi;
import com.meltavan.ca.TrustInstance;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

/**
 * 示例：甲方(a.pfx)为乙方(b.pfx)加密并签名，乙方解密并验签，再校验乙方证书
 */
public class Example {
    /**
     * Opens every .pfx store here and is passed with the pfx bytes to CaApi.
     */
    public static final String PASS = "123456";

    public static void main(String[] args) throws Exception {
        byte[] data = CaApi.encrypt7sign(cert("b"), pfx("a"), PASS, String.join(" ", args));
        System.out.println("PKCS#7: " + data.length + " bytes");
        System.out.println(CaApi.decrypt7check(cert("a"), pfx("b"), PASS, data));
        System.out.println(PKCS7.getInstance("").validateCertMulti(TrustInstance.trustInstance(), cert("b")));
    }

    public static byte[] pfx(String name) throws Exception {
        return Files.readAllBytes(Paths.get(Example.class.getResource("/" + name + ".pfx").toURI()));
    }

    public static String cert(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pfx(name)), PASS.toCharArray());
        // Only the first alias is read, so a store with several entries yields just one
        // certificate; the DER bytes come back as single-line Base64.
        return Base64.getEncoder().encodeToString(store.getCertificate(store.aliases().nextElement()).getEncoded());
    }
}
