/* EmulatorChecker.isEmulator: true on an x86 CPU, which on Android means an emulator. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_bravalio_platform_android_utility_emulatorchecker_EmulatorChecker_isEmulator(JNIEnv *env, jclass clazz)
{
#if defined(__i386__) || defined(__x86_64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
