/*
 * Stand-in for the native library NganjukSakti, the maker's binary that can't be had. It exports
 * the four JNI methods that wong.nganjuk.sakti.NganjukUtils declares:
 * - validator, the app's licence check, always refuses;
 * - smartAd hands its argument back unchanged (no decoder is written);
 * - nganjukSignature and Authorization hand their work to the Java class standin.NganjukSakti,
 *   which the server stand-ins check with.
 */
#include <jni.h>
#include <stdarg.h>

static jstring callStandIn(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, "standin/NganjukSakti");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (method == NULL) {
        return NULL;
    }
    va_list args;
    va_start(args, sig);
    jstring result = (jstring) (*env)->CallStaticObjectMethodV(env, cls, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jboolean JNICALL Java_wong_nganjuk_sakti_NganjukUtils_validator(
        JNIEnv *env, jobject thiz, jobject context, jstring key) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_wong_nganjuk_sakti_NganjukUtils_smartAd(
        JNIEnv *env, jobject thiz, jobject context, jstring ads) {
    return ads;
}

JNIEXPORT jstring JNICALL Java_wong_nganjuk_sakti_NganjukUtils_nganjukSignature(
        JNIEnv *env, jobject thiz, jobject context, jstring unixTime, jstring key) {
    return callStandIn(env, "signature", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            unixTime, key);
}

JNIEXPORT jstring JNICALL Java_wong_nganjuk_sakti_NganjukUtils_Authorization(
        JNIEnv *env, jobject thiz, jobject context, jstring key, jstring urlPath, jstring urlParam,
        jstring consumerKey, jstring consumerSecret, jstring pvtToken, jstring pvtTokenSecret,
        jstring token, jstring tokenSecret) {
    return callStandIn(env, "authorization",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            urlPath, urlParam, consumerKey, consumerSecret, pvtToken, pvtTokenSecret, token, tokenSecret);
}
