/*
 * Stand-in for the SDK's missing native-lib (EncryptionUtils.salt() and password()).
 * It holds no key: at load it makes key material at random, once per process, so the app's
 * requests and the stand-in traffic server in the same process agree on it, and nobody else.
 */
#include <jni.h>
#include <stdio.h>

static char salt[33];
static char password[33];

static void random_hex(char *out, size_t length)
{
    static const char digits[] = "0123456789abcdef";
    unsigned char bytes[16];
    FILE *source = fopen("/dev/urandom", "rb");
    if (source == NULL || fread(bytes, 1, sizeof bytes, source) != sizeof bytes) {
        if (source != NULL) fclose(source);
        out[0] = '\0';
        return;
    }
    fclose(source);
    for (size_t i = 0; i < length / 2; i++) {
        out[2 * i] = digits[bytes[i] >> 4];
        out[2 * i + 1] = digits[bytes[i] & 15];
    }
    out[length] = '\0';
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    random_hex(salt, 32);
    random_hex(password, 32);
    return (salt[0] && password[0]) ? JNI_VERSION_1_6 : JNI_ERR;
}

JNIEXPORT jstring JNICALL Java_com_pelririx_android_stats_EncryptionUtils_salt(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, salt);
}

JNIEXPORT jstring JNICALL Java_com_pelririx_android_stats_EncryptionUtils_password(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, password);
}
