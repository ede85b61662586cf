/*
 * Stand-in for the CA vendor's SOFJni native library, which can't be had: the five native
 * methods of com.meltavan.PKCS7, doing the real work on OpenSSL's libcrypto.
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/x509v3.h>

/* Error codes: unreadable certificate or Base64, PFX, not trusted, message, signature. */
enum { E_CERT = 1, E_PFX, E_TRUST, E_MSG, E_SIGN };

static __thread int last_error;

static int done(int code) {
    ERR_clear_error();
    return last_error = code;
}

static BIO *bytes_bio(JNIEnv *env, jbyteArray a) {
    BIO *b = BIO_new(BIO_s_mem());
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    BIO_write(b, p, (*env)->GetArrayLength(env, a));
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
    return b;
}

static jbyteArray bio_bytes(JNIEnv *env, BIO *b) {
    char *p;
    long n = BIO_get_mem_data(b, &p);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    return a;
}

/* Base64 of DER, whitespace ignored, parsed by d2i; NULL where unreadable. */
static void *read_der(JNIEnv *env, jstring s, d2i_of_void *d2i) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(c), k = 0;
    unsigned char *t = malloc(n + 1), *der = malloc(n + 3);
    const unsigned char *p = der;
    for (size_t i = 0; i < n; i++) {
        if (c[i] > ' ') {
            t[k++] = c[i];
        }
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
    int len = EVP_DecodeBlock(der, t, k);
    void *x = len > 0 ? d2i(NULL, &p, len) : NULL;
    free(t);
    free(der);
    return x;
}

/* The trust roots: every PEM certificate in the text of trust.txt. */
static X509_STORE *read_trust(JNIEnv *env, jstring trust) {
    const char *t = (*env)->GetStringUTFChars(env, trust, NULL);
    BIO *b = BIO_new_mem_buf(t, -1);
    X509_STORE *store = X509_STORE_new();
    X509 *x;
    while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL) {
        X509_STORE_add_cert(store, x);
        X509_free(x);
    }
    BIO_free(b);
    (*env)->ReleaseStringUTFChars(env, trust, t);
    return store;
}

static int verify(X509_STORE *store, X509 *x, STACK_OF(X509) *chain) {
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    int ok = X509_STORE_CTX_init(ctx, store, x, chain) && X509_verify_cert(ctx) == 1;
    X509_STORE_CTX_free(ctx);
    return ok ? 0 : E_TRUST;
}

static int read_pfx(JNIEnv *env, jbyteArray pfx, jstring pass, EVP_PKEY **key, X509 **cert) {
    BIO *b = bytes_bio(env, pfx);
    PKCS12 *p12 = d2i_PKCS12_bio(b, NULL);
    const char *pw = (*env)->GetStringUTFChars(env, pass, NULL);
    int ok = p12 != NULL && PKCS12_parse(p12, pw, key, cert, NULL);
    (*env)->ReleaseStringUTFChars(env, pass, pw);
    PKCS12_free(p12);
    BIO_free(b);
    return ok ? 0 : E_PFX;
}

static void set_string(JNIEnv *env, jobject o, const char *name, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, o, f, (*env)->NewStringUTF(env, value));
}

JNIEXPORT jint JNICALL Java_com_meltavan_PKCS7_getLastError(JNIEnv *env, jobject self) {
    return last_error;
}

JNIEXPORT jint JNICALL Java_com_meltavan_PKCS7_validateCertMulti(JNIEnv *env, jobject self,
        jstring trust, jstring cert) {
    X509_STORE *store = read_trust(env, trust);
    X509 *x = read_der(env, cert, (d2i_of_void *) d2i_X509);
    int code = x == NULL ? E_CERT : verify(store, x, NULL);
    X509_free(x);
    X509_STORE_free(store);
    return done(code);
}

/* The bundle's end-entity certificate, the one that issued none of the others, must chain
 * through the bundle to a self-signed certificate in it. */
JNIEXPORT jint JNICALL Java_com_meltavan_PKCS7_validateCert(JNIEnv *env, jobject self, jstring p7bData) {
    int code = E_CERT;
    PKCS7 *p7 = read_der(env, p7bData, (d2i_of_void *) d2i_PKCS7);
    STACK_OF(X509) *certs = p7 != NULL && PKCS7_type_is_signed(p7) ? p7->d.sign->cert : NULL;
    X509_STORE *store = X509_STORE_new();
    X509 *leaf = NULL;
    for (int i = 0; i < sk_X509_num(certs); i++) {
        X509 *x = sk_X509_value(certs, i);
        int issuer = 0;
        for (int j = 0; j < sk_X509_num(certs); j++) {
            issuer |= j != i && X509_check_issued(x, sk_X509_value(certs, j)) == X509_V_OK;
        }
        if (X509_self_signed(x, 0) == 1) {
            X509_STORE_add_cert(store, x);
        }
        if (!issuer && leaf == NULL) {
            leaf = x;
        }
    }
    if (leaf != NULL) {
        code = verify(store, leaf, certs);
    }
    X509_STORE_free(store);
    PKCS7_free(p7);
    return done(code);
}

JNIEXPORT jbyteArray JNICALL Java_com_meltavan_PKCS7_signedAndEnvelopedMulti(JNIEnv *env, jobject self,
        jstring trust, jstring cert, jbyteArray pfx, jstring pass, jbyteArray plainText) {
    X509_STORE *store = read_trust(env, trust);
    X509 *to = read_der(env, cert, (d2i_of_void *) d2i_X509), *own = NULL;
    EVP_PKEY *key = NULL;
    PKCS7 *p7 = PKCS7_new();
    BIO *in = bytes_bio(env, plainText), *out = NULL, *der = BIO_new(BIO_s_mem());
    jbyteArray result = NULL;
    int code = to == NULL ? E_CERT : verify(store, to, NULL);
    if (code == 0) {
        code = read_pfx(env, pfx, pass, &key, &own);
    }
    if (code == 0) {
        char *text;
        long n = BIO_get_mem_data(in, &text);
        int ok = PKCS7_set_type(p7, NID_pkcs7_signedAndEnveloped)
                && PKCS7_add_signature(p7, own, key, EVP_sha256()) != NULL
                && PKCS7_add_certificate(p7, own) && PKCS7_add_recipient(p7, to) != NULL
                && PKCS7_set_cipher(p7, EVP_aes_256_cbc())
                && (out = PKCS7_dataInit(p7, NULL)) != NULL
                && BIO_write(out, text, n) == n && BIO_flush(out) == 1
                && PKCS7_dataFinal(p7, out) && i2d_PKCS7_bio(der, p7);
        code = ok ? 0 : E_MSG;
    }
    if (code == 0) {
        result = bio_bytes(env, der);
    }
    BIO_free_all(out);
    BIO_free(in);
    BIO_free(der);
    PKCS7_free(p7);
    EVP_PKEY_free(key);
    X509_free(own);
    X509_free(to);
    X509_STORE_free(store);
    done(code);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_meltavan_PKCS7_unpackMulti(JNIEnv *env, jobject self,
        jstring trust, jbyteArray pfx, jstring pass, jbyteArray envSignData) {
    X509_STORE *store = read_trust(env, trust);
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    X509 *own = NULL;
    EVP_PKEY *key = NULL;
    BIO *in = bytes_bio(env, envSignData), *dec = NULL, *plain = BIO_new(BIO_s_mem());
    PKCS7 *p7 = d2i_PKCS7_bio(in, NULL);
    PKCS7_SIGNER_INFO *si = NULL;
    jobject result = NULL;
    int code = read_pfx(env, pfx, pass, &key, &own);
    if (code == 0) {
        char buf[4096];
        int n;
        si = p7 != NULL && PKCS7_type_is_signedAndEnveloped(p7)
                ? sk_PKCS7_SIGNER_INFO_value(PKCS7_get_signer_info(p7), 0) : NULL;
        dec = si != NULL ? PKCS7_dataDecode(p7, key, NULL, own) : NULL;
        while (dec != NULL && (n = BIO_read(dec, buf, sizeof buf)) > 0) {
            BIO_write(plain, buf, n);
        }
        code = dec == NULL ? E_MSG : PKCS7_dataVerify(store, ctx, dec, p7, si) == 1 ? 0
                : X509_STORE_CTX_get_error(ctx) != X509_V_OK ? E_TRUST : E_SIGN;
    }
    if (code == 0) {
        X509 *signer = X509_find_by_issuer_and_serial(p7->d.signed_and_enveloped->cert,
                si->issuer_and_serial->issuer, si->issuer_and_serial->serial);
        BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get_serialNumber(signer), NULL);
        char *serial = BN_bn2hex(bn), *subject = X509_NAME_oneline(X509_get_subject_name(signer), NULL, 0);
        unsigned char *der = NULL;
        int n = i2d_X509(signer, &der);
        char *b64 = malloc(n / 3 * 4 + 5);
        EVP_EncodeBlock((unsigned char *) b64, der, n);
        jclass cls = (*env)->GetObjectClass(env, self);
        result = (*env)->AllocObject(env, cls);
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "data", "[B"), bio_bytes(env, plain));
        set_string(env, result, "serial", serial);
        set_string(env, result, "subject", subject);
        set_string(env, result, "sigCert", b64);
        free(b64);
        OPENSSL_free(der);
        OPENSSL_free(subject);
        OPENSSL_free(serial);
        BN_free(bn);
    }
    BIO_free_all(dec);
    BIO_free(plain);
    BIO_free(in);
    PKCS7_free(p7);
    EVP_PKEY_free(key);
    X509_free(own);
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    done(code);
    return result;
}
