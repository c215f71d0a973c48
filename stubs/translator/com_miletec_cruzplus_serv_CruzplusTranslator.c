/*
 * Stand-in for the native vehicle-data translator com_miletec_cruzplus_serv_CruzplusTranslator (JNI), which the first
 * commit loads but does not hold; its translation rules are the maker's and unknown. This library names itself a
 * stand-in in its version, keeps the arguments of initilize(), and translates every message to an empty JSON object.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int host_os, engine_version;
static char lv[256];

JNIEXPORT jstring JNICALL Java_com_miletec_cruzplus_serv_CruzplusTranslator_getVersionString(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in translator 0.0");
}

JNIEXPORT void JNICALL Java_com_miletec_cruzplus_serv_CruzplusTranslator_initilize(JNIEnv *env, jobject self,
        jint hostos, jint engineversion, jstring lvstr) {
    host_os = hostos;
    engine_version = engineversion;
    lv[0] = 0;
    if (lvstr != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, lvstr, NULL);
        snprintf(lv, sizeof lv, "%s", s);
        (*env)->ReleaseStringUTFChars(env, lvstr, s);
    }
}

JNIEXPORT jstring JNICALL Java_com_miletec_cruzplus_serv_CruzplusTranslator_translate(JNIEnv *env, jobject self,
        jstring json, jstring cmd) {
    return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jstring JNICALL Java_com_miletec_cruzplus_serv_CruzplusTranslator_core(JNIEnv *env, jobject self,
        jstring json, jstring cmd) {
    return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jstring JNICALL Java_com_miletec_cruzplus_serv_CruzplusTranslator_test(JNIEnv *env, jclass cls) {
    char out[320];
    snprintf(out, sizeof out, "stand-in translator: hostos=%d engine=%d lv=%s", host_os, engine_version, lv);
    return (*env)->NewStringUTF(env, out);
}
