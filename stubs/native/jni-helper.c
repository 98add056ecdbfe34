/*
 * Stand-in for the native library libjni-helper.so behind com.meldabex.vpnsdk.JniHelper, which is
 * not available here: kill(pid) sends SIGKILL to the process.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libjni-helper.so jni-helper.c
 */
#include <jni.h>
#include <signal.h>
#include <sys/types.h>

JNIEXPORT void JNICALL Java_com_meldabex_vpnsdk_JniHelper_kill(JNIEnv *env, jclass clazz, jint pid) {
    kill((pid_t) pid, SIGKILL);
}
