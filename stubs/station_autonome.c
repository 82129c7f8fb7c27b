/*
 * Stand-in for libstation_autonome, the native local server, which can't be had here. It only
 * creates the data folder that StationService gives it, so that the service can run.
 */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jstring JNICALL Java_fr_dalsania_autonome_StationService_startNative(
        JNIEnv *env, jclass type, jstring dataDir) {
    const char *path = (*env)->GetStringUTFChars(env, dataDir, NULL);
    mkdir(path, 0700);
    (*env)->ReleaseStringUTFChars(env, dataDir, path);
    return NULL;
}
