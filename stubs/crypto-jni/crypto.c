/*
 * Stand-in for the native library crypto-jni behind core/Crypto. The product's library is not in
 * the repository; this one returns the settings of the stand-in camera from environment variables
 * (see README) and, for encrypt, a URL-safe token: the hex of the text's bytes. It has no decoder.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring setting(JNIEnv *env, const char *name, const char *fallback) {
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value != NULL && *value != '\0' ? value : fallback);
}

JNIEXPORT jstring JNICALL Java_com_meldeno_blackbox_core_Crypto_IPADDRESS(JNIEnv *env, jobject self) {
	return setting(env, "BLACKBOX_IPADDRESS", "127.0.0.1:18250");
}

JNIEXPORT jstring JNICALL Java_com_meldeno_blackbox_core_Crypto_SSIDPWD(JNIEnv *env, jobject self) {
	return setting(env, "BLACKBOX_WIFI_KEY", "1234567890");
}

JNIEXPORT jstring JNICALL Java_com_meldeno_blackbox_core_Crypto_LOGINUID(JNIEnv *env, jobject self) {
	return setting(env, "BLACKBOX_LOGIN_ID", "standin");
}

JNIEXPORT jstring JNICALL Java_com_meldeno_blackbox_core_Crypto_LOGINPWD(JNIEnv *env, jobject self) {
	return setting(env, "BLACKBOX_LOGIN_PWD", "standin1");
}

JNIEXPORT jstring JNICALL Java_com_meldeno_blackbox_core_Crypto_encrypt(JNIEnv *env, jobject self, jstring text) {
	static const char digits[] = "0123456789abcdef";
	const char *plain = (*env)->GetStringUTFChars(env, text, NULL);
	size_t length = strlen(plain);
	char *token = malloc(length * 2 + 1);
	for (size_t i = 0; i < length; i++) {
		token[i * 2] = digits[(unsigned char) plain[i] >> 4];
		token[i * 2 + 1] = digits[(unsigned char) plain[i] & 15];
	}
	token[length * 2] = '\0';
	(*env)->ReleaseStringUTFChars(env, text, plain);
	jstring result = (*env)->NewStringUTF(env, token);
	free(token);
	return result;
}
