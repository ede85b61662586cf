/*
 * Tests the signed-and-encrypted PKCS#7 round trip between stores a and b, its failure messages,
 * and certificate validation against the trust list or a bundle carrying its root. Method names
 * fix the run order, so the concurrency test deletes the extracted native library and exercises
 * first use before any other test here loads it.
 */
package com.meltavan.ca;

import static com.meltavan.Example.PASS;
import static com.meltavan.Example.cert;
import static com.meltavan.Example.pfx;
import static org.junit.Assert.*;

import com.meltavan.PKCS7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaApiTest {
    private static final String TEXT = "合同编号 2026-001：付款 100 元";

    @Test
    public void recipientDecryptsWhatTheSignerEncrypted() throws Exception {
        byte[] data = CaApi.encrypt7sign(cert("b"), pfx("a"), PASS, TEXT);
        assertEquals(TEXT, CaApi.decrypt7check(cert("a"), pfx("b"), PASS, data));

        // Resolves the bundled native library to a file path and passes it to the overloads that
        // take a library argument.
        String lib = new File(PKCS7.class.getResource("/SOFJni_x64_20180420.so").toURI()).getPath();
        data = CaApi.encrypt7sign(cert("b"), pfx("a"), PASS, TEXT, lib);
        // 换行不影响签名证书的比较
        String wrapped = cert("a").replaceAll("(.{64})", "$1\r\n");
        assertEquals(TEXT, CaApi.decrypt7check(wrapped, pfx("b"), PASS, data, lib));
    }

    @Test
    public void decryptRejectsAnotherSignerOrRecipient() throws Exception {
        byte[] data = CaApi.encrypt7sign(cert("b"), pfx("a"), PASS, TEXT);
        // Data signed by a, so naming b as the expected signer must fail at signature
        // verification.
        assertFails("验证签名失败", () -> CaApi.decrypt7check(cert("b"), pfx("b"), PASS, data));
        // a's key is not the recipient's, so decryption itself fails before any signature check.
        assertFails("解密并验签失败：", () -> CaApi.decrypt7check(cert("a"), pfx("a"), PASS, data));
    }

    @Test
    public void encryptRejectsWrongPasswordOrUntrustedRecipient() {
        assertFails("加密并签名失败：", () -> CaApi.encrypt7sign(cert("b"), pfx("a"), "wrong", TEXT));
        // A recipient certificate outside the trust list makes encryption fail with the same
        // prefix as a wrong password.
        assertFails("加密并签名失败：", () -> CaApi.encrypt7sign(cert("untrusted"), pfx("a"), PASS, TEXT));
    }

    @Test
    public void concurrentFirstUseLoadsTheLibrary() throws Exception {
        // 名称排在最前：库尚未释放时多线程同时首次使用
        new File(new File(PKCS7.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "SOFJni_x64_20180420.so").delete();
        // Built before the threads start, so only validateCertMulti runs concurrently.
        String trust = TrustInstance.trustInstance(), b = cert("b");
        // Parties, pool size and task count are all 8; with fewer pool threads than parties, await
        // would block forever.
        CyclicBarrier start = new CyclicBarrier(8);
        Callable<Integer> check = () -> {
            start.await();
            return PKCS7.getInstance("").validateCertMulti(trust, b);
        };
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // invokeAll waits for every task, and get rethrows any task exception wrapped in an
        // ExecutionException.
        for (Future<Integer> code : pool.invokeAll(Collections.nCopies(8, check))) {
            assertEquals(0, code.get().intValue());
        }
        pool.shutdown();
    }

    @Test
    public void validatesCertificateAgainstTrustList() throws Exception {
        PKCS7 pkcs = PKCS7.getInstance("");
        assertEquals(0, pkcs.validateCertMulti(TrustInstance.trustInstance(), cert("b")));
        int code = pkcs.validateCertMulti(TrustInstance.trustInstance(), cert("untrusted"));
        assertNotEquals(0, code);
        // After a failed validation, getLastError returns the same nonzero code.
        assertEquals(code, pkcs.getLastError());
    }

    @Test
    public void validatesBundleUpToItsRoot() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate b = factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert("b"))));
        Certificate root = factory.generateCertificate(CaApiTest.class.getResourceAsStream("/trust.txt"));
        PKCS7 pkcs = PKCS7.getInstance("");
        // Validates only when the bundle includes the root from trust.txt; b alone is rejected.
        assertEquals(0, pkcs.validateCert(p7b(factory, b, root)));
        assertNotEquals(0, pkcs.validateCert(p7b(factory, b)));
    }

    private static String p7b(CertificateFactory factory, Certificate... certs) throws Exception {
        // Packs the certificates, in order, into a PKCS#7 cert path and returns it as Base64.
        return Base64.getEncoder().encodeToString(factory.generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7"));
    }

    private static void assertFails(String message, ThrowingRunnable call) {
        String got = assertThrows(Exception.class, call).getMessage();
        // Besides the prefix, a message ending in "：0" fails the assertion, so a failure reported
        // with a zero after the colon does not pass.
        assertTrue(got, got.startsWith(message) && !got.endsWith("：0"));
    }
}
