/*
 * Stand-in for the short-video kit's native library libtctuiplcore (loaded by TUIPlayerCore,
 * which can't be had): StrategyHelper.generateCacheKey derives a cache key from the string it is
 * given (FNV-1a 64-bit hash, hex), so the same string always gives the same key.
 * Built with the machine's gcc by build.sh during the build.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_tencent_qcloud_tuiplayer_core_tools_StrategyHelper_generateCacheKey(JNIEnv *env, jclass cls, jstring source) {
    if (source == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, source, NULL);
    uint64_t hash = 14695981039346656037ULL;
    for (const unsigned char *p = (const unsigned char *) chars; *p; p++) {
        hash ^= *p;
        hash *= 1099511628211ULL;
    }
    (*env)->ReleaseStringUTFChars(env, source, chars);
    char key[24];
    snprintf(key, sizeof key, "tui_%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, key);
}
