/*
 * Stand-in for the app's native library liba.so (com.mm.liba.Liba's natives f2 and f3), which is
 * not available here. f2 encrypts and f3 decrypts the whole buffer with AES-128-ECB and no padding,
 * through OpenSSL's libcrypto EVP API; the Java side pads to 16-byte blocks before f2 and strips
 * the padding after f3. The key is the stand-in's own and must match LibaCipher in
 * stubs/server/java (the API server stand-in).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o liba.so liba.c -lcrypto
 */
#include <jni.h>
#include <openssl/evp.h>

static const unsigned char KEY[16] = {
    's', 't', 'a', 'n', 'd', '-', 'i', 'n', '-', 'l', 'i', 'b', 'a', '-', 'k', '1'
};

/* Runs the cipher over all of src into dst; false on a null array, a length that is not a whole
 * number of blocks, a dst shorter than src or an OpenSSL failure. */
static jboolean run_cipher(JNIEnv *env, jbyteArray src, jbyteArray dst, int encrypt) {
    if (src == NULL || dst == NULL) {
        return JNI_FALSE;
    }
    jsize len = (*env)->GetArrayLength(env, src);
    if (len == 0 || len % 16 != 0 || (*env)->GetArrayLength(env, dst) < len) {
        return JNI_FALSE;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    if (in == NULL) {
        return JNI_FALSE;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
        return JNI_FALSE;
    }

    int ok = 0;
    int outl = 0, finl = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx != NULL
            && EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, KEY, NULL, encrypt) == 1
            && EVP_CIPHER_CTX_set_padding(ctx, 0) == 1
            && EVP_CipherUpdate(ctx, (unsigned char *) out, &outl, (const unsigned char *) in, len) == 1
            && EVP_CipherFinal_ex(ctx, (unsigned char *) out + outl, &finl) == 1
            && outl + finl == len) {
        ok = 1;
    }
    EVP_CIPHER_CTX_free(ctx);

    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    /* 0 copies the result back to dst; JNI_ABORT drops a failed one */
    (*env)->ReleaseByteArrayElements(env, dst, out, ok ? 0 : JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mm_liba_Liba_f2(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst) {
    return run_cipher(env, src, dst, 1);
}

JNIEXPORT jboolean JNICALL Java_com_mm_liba_Liba_f3(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst) {
    return run_cipher(env, src, dst, 0);
}
