/*
 * Stand-in for the game's native engine (libEchoesAndroid.so), not the engine itself: no game
 * logic. Each native method that the Java side calls logs its name and arguments through
 * android.util.Log (tag "EchoesAndroid"), so that a run and a test can see what reached the engine.
 * nativeGetLocalizedString answers the fallback it was given, nativePinch the scale it was given,
 * and nativeGetFramerate a fixed rate.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FRAMERATE 30

static void logCall(JNIEnv *env, const char *format, ...)
{
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "EchoesAndroid");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs a call whose arguments are one or two Java strings (second may be NULL). */
static void logStringCall(JNIEnv *env, const char *name, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    logCall(env, "%s %s%s%s", name, a ? a : "null", second ? " " : "", b ? b : "");
    if (a)
        (*env)->ReleaseStringUTFChars(env, first, a);
    if (b)
        (*env)->ReleaseStringUTFChars(env, second, b);
}

/* Logs a call with an int and the coordinates of a float array. */
static void logArrayCall(JNIEnv *env, const char *name, jint state, jfloatArray coordinates, jfloat scale)
{
    char text[768];
    int used = snprintf(text, sizeof text, "%s %d", name, state);
    jsize count = (*env)->GetArrayLength(env, coordinates);
    jfloat *values = (*env)->GetFloatArrayElements(env, coordinates, NULL);
    for (jsize i = 0; i < count && used < (int) sizeof text - 16; i++)
        used += snprintf(text + used, sizeof text - used, " %.1f", values[i]);
    (*env)->ReleaseFloatArrayElements(env, coordinates, values, JNI_ABORT);
    if (scale >= 0)
        logCall(env, "%s scale %.2f", text, scale);
    else
        logCall(env, "%s", text);
}

#define JAVA(cls, name) JNICALL Java_com_drabelio_games_bfg_echoes_##cls##_##name

/* InitialActivity */
JNIEXPORT void JAVA(InitialActivity, nativeSetMountedExpansionPath)(JNIEnv *env, jobject self, jstring path)
{
    logStringCall(env, "nativeSetMountedExpansionPath", path, NULL);
}

/* EchoesRenderer */
JNIEXPORT void JAVA(EchoesRenderer, nativeInit)(JNIEnv *env, jobject self)
{
    logCall(env, "nativeInit");
}

JNIEXPORT void JAVA(EchoesRenderer, nativeResize)(JNIEnv *env, jobject self, jint w, jint h)
{
    logCall(env, "nativeResize %d %d", w, h);
}

JNIEXPORT void JAVA(EchoesRenderer, nativeRender)(JNIEnv *env, jobject self)
{
    logCall(env, "nativeRender");
}

/* EchoesGLSurfaceView */
JNIEXPORT jint JAVA(EchoesGLSurfaceView, nativeGetFramerate)(JNIEnv *env, jobject self)
{
    logCall(env, "nativeGetFramerate %d", FRAMERATE);
    return FRAMERATE;
}

JNIEXPORT void JAVA(EchoesGLSurfaceView, nativePause)(JNIEnv *env, jobject self)
{
    logCall(env, "nativePause");
}

JNIEXPORT void JAVA(EchoesGLSurfaceView, nativeResume)(JNIEnv *env, jobject self)
{
    logCall(env, "nativeResume");
}

/* MotionEventProcessor */
JNIEXPORT void JAVA(MotionEventProcessor, nativeMotionEvent)(JNIEnv *env, jobject self, jint type,
        jfloat x, jfloat y, jboolean buttonDown, jboolean cancelled)
{
    logCall(env, "nativeMotionEvent %d %.1f %.1f %d %d", type, x, y, buttonDown, cancelled);
}

JNIEXPORT void JAVA(MotionEventProcessor, nativeSwipe)(JNIEnv *env, jobject self, jint direction,
        jfloatArray coordinates)
{
    logArrayCall(env, "nativeSwipe", direction, coordinates, -1);
}

JNIEXPORT jfloat JAVA(MotionEventProcessor, nativePinch)(JNIEnv *env, jobject self, jint state,
        jfloatArray coordinates, jfloat scale)
{
    logArrayCall(env, "nativePinch", state, coordinates, scale);
    return scale;
}

/* PlayerActivity */
JNIEXPORT void JAVA(PlayerActivity, nativeOnPlaybackCompleted)(JNIEnv *env, jobject self)
{
    logCall(env, "nativeOnPlaybackCompleted");
}

/* EchoesActivity */
JNIEXPORT void JAVA(EchoesActivity, nativeSetUserInteractionsEnabled)(JNIEnv *env, jclass cls, jboolean enabled)
{
    logCall(env, "nativeSetUserInteractionsEnabled %s", enabled ? "true" : "false");
}

JNIEXPORT void JAVA(EchoesActivity, nativeNavigateToMainMenu)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeNavigateToMainMenu");
}

JNIEXPORT void JAVA(EchoesActivity, nativeNotifyBFGPurchase)(JNIEnv *env, jclass cls, jint state)
{
    logCall(env, "nativeNotifyBFGPurchase %d", state);
}

JNIEXPORT void JAVA(EchoesActivity, nativeDisplayLogo)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeDisplayLogo");
}

JNIEXPORT void JAVA(EchoesActivity, nativeNotifyBackPressed)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeNotifyBackPressed");
}

JNIEXPORT jstring JAVA(EchoesActivity, nativeGetLocalizedString)(JNIEnv *env, jclass cls, jstring in, jstring fallback)
{
    logStringCall(env, "nativeGetLocalizedString", in, fallback);
    return fallback;
}

JNIEXPORT void JAVA(EchoesActivity, nativeShowPauseDlg)(JNIEnv *env, jclass cls, jboolean show)
{
    logCall(env, "nativeShowPauseDlg %s", show ? "true" : "false");
}
