/*
 * Stand-in for the cocos2d-x engine's native library libcocos2dcpp.so: it
 * implements NetworkStateAdapter's two native methods and records each value
 * it gets as a Java system property (cocos2dcpp.badNetwork,
 * cocos2dcpp.networkType), where Java can read it back.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *key, const char *value)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, setProperty,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_NetworkStateAdapter_nativeOnSetBadNetwork(
        JNIEnv *env, jclass cls, jboolean isBad)
{
    record(env, "cocos2dcpp.badNetwork", isBad ? "true" : "false");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_NetworkStateAdapter_nativeOnSetNetworkType(
        JNIEnv *env, jclass cls, jint networkType)
{
    char value[12];
    snprintf(value, sizeof value, "%d", (int) networkType);
    record(env, "cocos2dcpp.networkType", value);
}
