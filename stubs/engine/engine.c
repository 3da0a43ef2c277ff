/*
 * Stand-in for the game's native engine (libPlayVerseBootStrapper.so): the natives of
 * com.calnotro.dundef15.ddapp that the Java side calls. It renders and plays nothing. It plays
 * the engine's part where the Java side waits for it (the GL context, the bootstrapper, the game
 * binary, init) and keeps what each call received where Java can read it:
 * System property "engine.<method>" holds the last call's arguments, and "engine.calls" lists
 * every call as "<method>(<arguments>)", one a line. It prints nothing.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_calnotro_dundef15_ddapp_##name
#define BOOL(b) ((b) ? "true" : "false")

static pthread_mutex_t record_lock = PTHREAD_MUTEX_INITIALIZER;

static jstring get_property(JNIEnv *env, jclass sys, const char *key)
{
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
}

static void set_property(JNIEnv *env, jclass sys, const char *key, const char *value)
{
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

static void record(JNIEnv *env, const char *method, const char *args)
{
    char key[128];
    jclass sys = (*env)->FindClass(env, "java/lang/System");

    pthread_mutex_lock(&record_lock);
    snprintf(key, sizeof key, "engine.%s", method);
    set_property(env, sys, key, args);

    jstring old = get_property(env, sys, "engine.calls");
    const char *before = old ? (*env)->GetStringUTFChars(env, old, NULL) : "";
    size_t size = strlen(before) + strlen(method) + strlen(args) + 4;
    char *calls = malloc(size);
    snprintf(calls, size, "%s%s(%s)\n", before, method, args);
    if (old)
        (*env)->ReleaseStringUTFChars(env, old, before);
    set_property(env, sys, "engine.calls", calls);
    free(calls);
    pthread_mutex_unlock(&record_lock);
}

static void record_string(JNIEnv *env, const char *method, jstring value)
{
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
    record(env, method, text);
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, text);
}

static jboolean call_boolean(JNIEnv *env, jobject app, const char *name, const char *sig, jobject arg)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), name, sig);
    return (*env)->CallBooleanMethod(env, app, method, arg);
}

/* Asks Java for the GL context with a default EGLConfigParms, as the engine does. */
JNIEXPORT jboolean JNICALL FN(initEGLCallback)(JNIEnv *env, jobject app)
{
    jclass parms_class = (*env)->FindClass(env, "com/calnotro/dundef15/ddapp$EGLConfigParms");
    jmethodID ctor = (*env)->GetMethodID(env, parms_class, "<init>", "(Lcom/calnotro/dundef15/ddapp;)V");
    jobject parms = (*env)->NewObject(env, parms_class, ctor, app);
    jboolean ok = call_boolean(env, app, "JavaCallback_initEGL", "(Lcom/calnotro/dundef15/ddapp$EGLConfigParms;)Z", parms);
    record(env, "initEGLCallback", BOOL(ok));
    return ok;
}

/* Starts only when given a surface size. */
JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jobject app, jint width, jint height, jfloat diagonal,
                                    jboolean multitouch, jobject assets, jboolean crash, jstring device)
{
    char args[512];
    const char *model = device ? (*env)->GetStringUTFChars(env, device, NULL) : "null";
    snprintf(args, sizeof args, "%d,%d,%.2f,%s,%s,%s,%s", width, height, diagonal, BOOL(multitouch),
             assets ? "assets" : "null", BOOL(crash), model);
    if (device)
        (*env)->ReleaseStringUTFChars(env, device, model);
    record(env, "init", args);
    return width > 0 && height > 0;
}

JNIEXPORT void JNICALL FN(cleanup)(JNIEnv *env, jobject app)
{
    record(env, "cleanup", "");
}

JNIEXPORT void JNICALL FN(movieFinished)(JNIEnv *env, jobject app)
{
    record(env, "movieFinished", "");
}

JNIEXPORT void JNICALL FN(keyboardFinished)(JNIEnv *env, jobject app, jstring text)
{
    record_string(env, "keyboardFinished", text);
}

JNIEXPORT jboolean JNICALL FN(inputEvent)(JNIEnv *env, jobject app, jint state, jint x, jint y, jint pointer)
{
    char args[64];
    snprintf(args, sizeof args, "%d,%d,%d,%d", state, x, y, pointer);
    record(env, "inputEvent", args);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(keyEvent)(JNIEnv *env, jobject app, jint state, jint key, jint device, jobject event)
{
    char args[64];
    snprintf(args, sizeof args, "%d,%d,%d", state, key, device);
    record(env, "keyEvent", args);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(Post_1Init_1Update)(JNIEnv *env, jobject app, jint width, jint height)
{
    char args[32];
    snprintf(args, sizeof args, "%d,%d", width, height);
    record(env, "Post_Init_Update", args);
}

JNIEXPORT jboolean JNICALL FN(InteruptionChanged)(JNIEnv *env, jobject app, jboolean interrupted)
{
    record(env, "InteruptionChanged", BOOL(interrupted));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SystemStats)(JNIEnv *env, jobject app, jlong memory)
{
    char args[32];
    snprintf(args, sizeof args, "%lld", (long long)memory);
    record(env, "SystemStats", args);
    return JNI_TRUE;
}

/* The graphics type that the content paths use. */
JNIEXPORT jstring JNICALL FN(UpdateGraphicsPath)(JNIEnv *env, jobject app)
{
    record(env, "UpdateGraphicsPath", "ETC");
    return (*env)->NewStringUTF(env, "ETC");
}

JNIEXPORT void JNICALL FN(LanguageSet)(JNIEnv *env, jobject app, jstring language)
{
    record_string(env, "LanguageSet", language);
}

JNIEXPORT void JNICALL FN(NetworkUpdate)(JNIEnv *env, jobject app, jboolean connected, jboolean wifi)
{
    char args[16];
    snprintf(args, sizeof args, "%s,%s", BOOL(connected), BOOL(wifi));
    record(env, "NetworkUpdate", args);
}

JNIEXPORT void JNICALL FN(KeyPadChange)(JNIEnv *env, jobject app, jboolean has_keypad)
{
    record(env, "KeyPadChange", BOOL(has_keypad));
}

JNIEXPORT void JNICALL FN(GamePadEvent)(JNIEnv *env, jobject app, jboolean released, jint button)
{
    char args[32];
    snprintf(args, sizeof args, "%s,%d", BOOL(released), button);
    record(env, "GamePadEvent", args);
}

JNIEXPORT void JNICALL FN(AxisEvent)(JNIEnv *env, jobject app, jfloat lx, jfloat ly, jfloat rx, jfloat ry)
{
    char args[96];
    snprintf(args, sizeof args, "%.2f,%.2f,%.2f,%.2f", lx, ly, rx, ry);
    record(env, "AxisEvent", args);
}

JNIEXPORT void JNICALL FN(contentPurchased)(JNIEnv *env, jobject app, jstring item)
{
    record_string(env, "contentPurchased", item);
}

JNIEXPORT void JNICALL FN(RecievedConfigurationChange)(JNIEnv *env, jobject app)
{
    record(env, "RecievedConfigurationChange", "");
}

/* The game binary, which the app copies and loads: libDunDefGame.so beside this library. */
JNIEXPORT jstring JNICALL FN(GetGameBinary)(JNIEnv *env, jobject app)
{
    Dl_info info;
    char path[4096];
    dladdr((void *)&record, &info);
    snprintf(path, sizeof path, "%s", info.dli_fname);
    strcpy(strrchr(path, '/') + 1, "libDunDefGame.so");
    record(env, "GetGameBinary", path);
    return (*env)->NewStringUTF(env, path);
}

/* Reports the bootstrapper done at once. */
JNIEXPORT void JNICALL FN(StartBootStrapper)(JNIEnv *env, jobject app)
{
    record(env, "StartBootStrapper", "");
    jmethodID done = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "JavaCallback_BootStrapperDone", "()V");
    (*env)->CallVoidMethod(env, app, done);
}

JNIEXPORT jboolean JNICALL FN(IsUsingPlayverse)(JNIEnv *env, jobject app)
{
    record(env, "IsUsingPlayverse", "");
    return JNI_TRUE;
}
