/*
 * Stand-in for the app's native library native-lib, which is not in the repository. What the real
 * library returns is hidden by design; this one holds no key and decodes nothing:
 * boolmethod refuses every signature, and getPBkey and getPacker give empty strings, so every
 * purchase fails Security.verifyPurchase. MainActivity loads it with System.loadLibrary.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_evvario_upsccdspapers_MainActivity_getPacker(JNIEnv *env, jobject activity) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_evvario_upsccdspapers_MainActivity_getPBkey(JNIEnv *env, jobject activity) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_evvario_upsccdspapers_MainActivity_boolmethod(JNIEnv *env, jobject activity,
                                                                                 jint orsignature) {
    return JNI_FALSE;
}
