/*
 * Stand-in for the app's native "keys" library (libkeys.so), built by the build with gcc.
 * Utils.h() and Utils.k() return the weather service's auth parameter name and value from the
 * run's environment (WEATHER_AUTH_PARAM, WEATHER_AUTH_VALUE); unset gives an empty string.
 */
#include <jni.h>
#include <stdlib.h>

static jstring env_string(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_brinelio_weather_helpers_Utils_h(JNIEnv *env, jclass cls) {
    return env_string(env, "WEATHER_AUTH_PARAM");
}

JNIEXPORT jstring JNICALL Java_com_brinelio_weather_helpers_Utils_k(JNIEnv *env, jclass cls) {
    return env_string(env, "WEATHER_AUTH_VALUE");
}
