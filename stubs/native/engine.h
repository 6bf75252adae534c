/*
 * Stand-in for the app's native engine (the ported application and the runtime's native half,
 * which this project doesn't hold): what its parts share. A call the engine receives is printed as
 * one line on the program's standard output, "engine: Class.method(arguments)".
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    char text[4096];
    size_t length;
    int arguments;
} engine_line;

static void engine_append(engine_line *line, const char *text) {
    size_t n = strlen(text);
    if (n > sizeof(line->text) - 2 - line->length)
        n = sizeof(line->text) - 2 - line->length;
    memcpy(line->text + line->length, text, n);
    line->length += n;
    line->text[line->length] = 0;
}

static void engine_begin(engine_line *line, const char *call) {
    line->length = 0;
    line->arguments = 0;
    engine_append(line, "engine: ");
    engine_append(line, call);
    engine_append(line, "(");
}

static void engine_argument(engine_line *line, const char *text) {
    if (line->arguments++ > 0)
        engine_append(line, ", ");
    engine_append(line, text);
}

static void engine_long(engine_line *line, long long value) {
    char text[32];
    snprintf(text, sizeof(text), "%lld", value);
    engine_argument(line, text);
}

static void engine_double(engine_line *line, double value) {
    char text[32];
    snprintf(text, sizeof(text), "%g", value);
    engine_argument(line, text);
}

static void engine_boolean(engine_line *line, jboolean value) {
    engine_argument(line, value ? "true" : "false");
}

/* An object is shown as String.valueOf(object) shows it. */
static void engine_object(JNIEnv *env, engine_line *line, jobject value) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, value);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        engine_argument(line, "?");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    engine_argument(line, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Prints the line through System.out, so it lands in order with the Java side's output. */
static void engine_end(JNIEnv *env, engine_line *line) {
    engine_append(line, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->text));
}

#endif
