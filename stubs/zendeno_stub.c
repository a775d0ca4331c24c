/*
 * STAND-IN FOR THE NATIVE AGENT. The product's native JVMTI library (profiling engine, GUI
 * connection, snapshot writer, bytecode instrumenter) is not part of this repository. This file is
 * a plain replacement that lets the Java side run: it keeps the agent options, starts the Java side
 * on VMInit (com.zendeno.agent.Agent.vmInit) and answers the Java side's native methods with
 * defaults and small kept state. It does no profiling and no bytecode instrumentation.
 *
 * Load with -agentpath:<libzendeno.so>[=config=<xml file>,id=<session id, default 1>,scripts=<folder of
 * compiled scripts>,port=<n>,offline]
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char *configFile;
static char *scriptDir;
static int port;
static int sessionId = 1;
static int offline;
static jint overrideThreadStatus = -1;
static jlong nextId = 1;
static jobject *managers;
static int managerCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jlong nextSerial(void) {
    pthread_mutex_lock(&lock);
    jlong id = nextId++;
    pthread_mutex_unlock(&lock);
    return id;
}

static jlong micros(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void say(JNIEnv *env, const char *what, jstring arg) {
    const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    fprintf(stderr, "ZendeNo> [stand-in] %s%s%s\n", what, s ? ": " : "", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, arg, s);
}

static jboolean callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    if (m) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, c, m, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

static void JNICALL vmInit(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    callStatic(env, "com/zendeno/agent/Agent", "vmInit", "()V");
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti;
    jvmtiEventCallbacks callbacks;
    char *opts = options ? strdup(options) : NULL, *save = NULL, *tok;
    for (tok = opts ? strtok_r(opts, ",", &save) : NULL; tok; tok = strtok_r(NULL, ",", &save)) {
        if (strncmp(tok, "config=", 7) == 0) configFile = strdup(tok + 7);
        else if (strncmp(tok, "port=", 5) == 0) port = atoi(tok + 5);
        else if (strncmp(tok, "id=", 3) == 0) sessionId = atoi(tok + 3);
        else if (strncmp(tok, "scripts=", 8) == 0) scriptDir = strdup(tok + 8);
        else if (strcmp(tok, "offline") == 0) offline = 1;
    }
    free(opts);
    if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_1) != JNI_OK) return JNI_ERR;
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.VMInit = vmInit;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    fprintf(stderr, "ZendeNo> [stand-in] native agent stand-in loaded (no profiling engine)%s%s\n",
            configFile ? ", config " : "", configFile ? configFile : "");
    return JNI_OK;
}

/* ---- com.zendeno.agent.Agent ---- */
#define AGENT(ret, name) JNIEXPORT ret JNICALL Java_com_zendeno_agent_Agent_##name

AGENT(void, setFilters)(JNIEnv *env, jclass c, jobjectArray inc, jboolean h, jobjectArray exc) {}
AGENT(void, runOfflineComm0)(JNIEnv *env, jclass c, jobject o, jint size) {}
AGENT(void, registerComponentType)(JNIEnv *env, jclass c, jclass t, jstring type, jint mode) {}
AGENT(void, registerDisplayName)(JNIEnv *env, jclass c, jclass t, jstring type, jstring name, jint kind) {}
AGENT(void, addBookmark)(JNIEnv *env, jclass c, jstring name) { say(env, "bookmark", name); }
AGENT(void, setThreadName)(JNIEnv *env, jclass c, jthread t, jstring name) {}
AGENT(jboolean, hasConfig)(JNIEnv *env, jclass c) { return configFile != NULL; }
AGENT(void, retransform)(JNIEnv *env, jclass c, jclass t) {}
AGENT(void, updateVmStartTime0)(JNIEnv *env, jclass c) {}
AGENT(void, runnableSleep)(JNIEnv *env, jclass c, jint value) {}
AGENT(void, setStoreThreadManagers)(JNIEnv *env, jclass c, jboolean b) {}
AGENT(jlong, getCounter)(JNIEnv *env, jclass c) { return micros(); }
AGENT(void, setOverrideThreadStatus0)(JNIEnv *env, jclass c, jint s) { overrideThreadStatus = s; }
AGENT(void, resetOverrideThreadStatus0)(JNIEnv *env, jclass c) { overrideThreadStatus = -1; }
AGENT(jboolean, isOffline)(JNIEnv *env, jclass c) { return offline; }
AGENT(jint, getPort)(JNIEnv *env, jclass c) { return port; }
/* the folder of compiled scripts: a flag byte (0: keep the folder on exit), then the path */
AGENT(jbyteArray, getScriptDirName)(JNIEnv *env, jclass c) {
    if (scriptDir == NULL) return NULL;
    jsize len = (jsize)strlen(scriptDir);
    jbyte flag = 0;
    jbyteArray result = (*env)->NewByteArray(env, len + 1);
    (*env)->SetByteArrayRegion(env, result, 0, 1, &flag);
    (*env)->SetByteArrayRegion(env, result, 1, len, (const jbyte *)scriptDir);
    return result;
}
AGENT(jboolean, isJvmti11)(JNIEnv *env, jclass c) { return JNI_TRUE; }
AGENT(void, registerThreadStart)(JNIEnv *env, jclass c, jobject t) {}
AGENT(jlong, getTag)(JNIEnv *env, jclass c, jobject o) { return 0; }
AGENT(jboolean, hasHeapDump)(JNIEnv *env, jclass c) { return JNI_FALSE; }
AGENT(void, setClassProbeRecording)(JNIEnv *env, jclass c, jboolean b) {}
AGENT(void, enterExceptionalMethod)(JNIEnv *env, jclass c) {}

/* the config file's path, as the Java side reads it; returns the id of the session to use */
AGENT(jint, getConfig)(JNIEnv *env, jclass c, jobjectArray result) {
    if (configFile != NULL) (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, configFile));
    return sessionId;
}

AGENT(jobjectArray, getJavaThreadManagers0)(JNIEnv *env, jclass c) {
    jclass tm = (*env)->FindClass(env, "com/zendeno/agent/ZendeNoThreadManager");
    pthread_mutex_lock(&lock);
    jobjectArray arr = (*env)->NewObjectArray(env, managerCount, tm, NULL);
    for (int i = 0; arr && i < managerCount; i++) (*env)->SetObjectArrayElement(env, arr, i, managers[i]);
    pthread_mutex_unlock(&lock);
    return arr;
}

/* ---- com.zendeno.agent.ZendeNoThreadManager: one manager a thread, made by its own factory ---- */
JNIEXPORT jobject JNICALL Java_com_zendeno_agent_ZendeNoThreadManager_getCurrentZendeNoThreadManager(
        JNIEnv *env, jclass c, jthread t) {
    jmethodID create = (*env)->GetStaticMethodID(env, c, "create", "(J)Lcom/zendeno/agent/ZendeNoThreadManager;");
    jobject m = create ? (*env)->CallStaticObjectMethod(env, c, create, nextSerial()) : NULL;
    if (m == NULL) return NULL;
    pthread_mutex_lock(&lock);
    managers = realloc(managers, sizeof(jobject) * (managerCount + 1));
    managers[managerCount++] = (*env)->NewGlobalRef(env, m);
    pthread_mutex_unlock(&lock);
    return m;
}

/* ---- com.zendeno.agent.InstrumentationCallee ---- */
#define ICALLEE(ret, name) JNIEXPORT ret JNICALL Java_com_zendeno_agent_InstrumentationCallee_##name
ICALLEE(jlong, enterMethod)(JNIEnv *e, jclass c, jint id, jshort line, jboolean ctor, jlong t, jboolean p) { return 0; }
ICALLEE(jlong, exitMethod)(JNIEnv *e, jclass c, jint id, jlong t) { return 0; }
ICALLEE(void, enterFilteredMethod)(JNIEnv *e, jclass c, jint id, jshort line, jlong t) {}
ICALLEE(void, exitFilteredMethod)(JNIEnv *e, jclass c, jint id, jlong t) {}
ICALLEE(void, exceptionHandlerMethod)(JNIEnv *e, jclass c, jint id, jlong t) {}
ICALLEE(void, netIOMethod)(JNIEnv *e, jclass c, jint id, jlong t) {}
ICALLEE(void, lineNumberHint)(JNIEnv *e, jclass c, jshort line, jlong t) {}

/* ---- interception registration: no instrumenter, nothing to hand the definitions to ---- */
JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionCallee_registerInterceptions0(JNIEnv *e, jclass c,
        jboolean purge, jobjectArray defs, jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jobject f6,
        jobject f7, jobject f8, jobject f9, jclass calleeClass, jobject m1, jobject m2) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionCallee_addSubclassNames0(JNIEnv *e, jclass c,
        jobject m, jobject keyMap, jobject buf, jint minLen, jobject lookup) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionRegistry_registerInterceptionAnnotations0(JNIEnv *e,
        jclass c, jobjectArray methods, jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jclass r, jobject m) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionRegistry_addAnnotatedClassNames0(JNIEnv *e, jclass c,
        jobject m, jobject a, jobject b, jobject d, jobject buf, jint size, jobject lookup) {}

/* ---- com.zendeno.agent.LockManager: no monitor view ---- */
JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_registerContendedEnter(JNIEnv *e, jclass c, jthread t, jthread b, jobject o) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_registerWait(JNIEnv *e, jclass c, jthread t, jobject o) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_finished(JNIEnv *e, jclass c, jthread t) {}
JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_handleSleep(JNIEnv *e, jclass c, jthread t, jboolean b) {}

/* ---- com.zendeno.agent.Sampler: the samples have nowhere to go; always ready ---- */
JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Sampler_doSampling(JNIEnv *e, jobject s, jlong total, jlong free, jlongArray samples) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Sampler_initDescriptions(JNIEnv *e, jobject s, jobjectArray names, jintArray ids, jlongArray samples) {}

/* ---- com.zendeno.agent.probe.ProbeHandler ---- */
#define PH(ret, name) JNIEXPORT ret JNICALL Java_com_zendeno_agent_probe_ProbeHandler_##name

/* the Java side caches the id by name, so a fresh serial is stable for that name */
PH(jlong, createInterceptionMethodId)(JNIEnv *env, jclass c, jstring name) { return nextSerial(); }

PH(jobject, getCallSite0)(JNIEnv *env, jclass c, jlong threadId, jboolean create) {
    if (!create) return NULL;
    jclass cs = (*env)->FindClass(env, "com/zendeno/agent/probe/ProbeHandler$CallSite");
    jmethodID ctor = cs ? (*env)->GetMethodID(env, cs, "<init>", "(IJ)V") : NULL;
    return ctor ? (*env)->NewObject(env, cs, ctor, (jint)nextSerial(), (jlong)0) : NULL;
}

/* out: call tree id, thread manager id, runnable, waiting, blocked, net io, timestamp (micros) */
PH(void, fillPayloadInfo0)(JNIEnv *env, jclass c, jlongArray out, jint type, jboolean withCallTree,
        jlong threadId, jint n, jlongArray ids) {
    jlong now = micros();
    jlong v[7] = {0, threadId, now, 0, 0, 0, now};
    (*env)->SetLongArrayRegion(env, out, 0, 7, v);
}

PH(jint, getSnapshotId0)(JNIEnv *env, jclass c, jbyteArray buf, jlong threadId) {
    jbyte b[8];
    for (int i = 0; i < 8; i++) b[i] = (jbyte)(threadId >> (56 - 8 * i));
    (*env)->SetByteArrayRegion(env, buf, 0, 8, b);
    return 8;
}

PH(jlong, enterInterceptionMethod0)(JNIEnv *env, jclass c, jlong methodId, jlong threadId) { return nextSerial(); }
PH(void, exitInterceptionMethod0)(JNIEnv *env, jclass c, jlong methodId, jlong threadId) {}

/* ---- com.zendeno.agent.util ---- */
JNIEXPORT void JNICALL Java_com_zendeno_agent_util_logging_MessageUtil_debugOut0(JNIEnv *env, jclass c,
        jint channel, jint flags, jstring msg) {
    const char *s = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    fprintf(stderr, "%s\n", s ? s : "null");
    if (s) (*env)->ReleaseStringUTFChars(env, msg, s);
}

/* the primitive held by a boxed value: its field "value" of the asked type */
#define FIELD(jt, Name, sig)                                                                              \
    JNIEXPORT jt JNICALL Java_com_zendeno_agent_util_Evaluation_get##Name##Field(JNIEnv *env, jclass c,  \
            jobject o, jclass cls, jbooleanArray notFound) {                                             \
        jfieldID f = o ? (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", sig) : NULL;   \
        if (f) return (*env)->Get##Name##Field(env, o, f);                                                \
        (*env)->ExceptionClear(env);                                                                      \
        jboolean t = JNI_TRUE;                                                                            \
        (*env)->SetBooleanArrayRegion(env, notFound, 0, 1, &t);                                           \
        return 0;                                                                                         \
    }
FIELD(jboolean, Boolean, "Z")
FIELD(jchar, Char, "C")
FIELD(jfloat, Float, "F")
FIELD(jdouble, Double, "D")
FIELD(jbyte, Byte, "B")
FIELD(jshort, Short, "S")
FIELD(jint, Int, "I")
FIELD(jlong, Long, "J")

/* ---- com.zendeno.agent.ControllerImpl: the engine's operations ---- */
#define CI(ret, name) JNIEXPORT ret JNICALL Java_com_zendeno_agent_ControllerImpl_##name
static void onOff(const char *what, jboolean on) {
    fprintf(stderr, "ZendeNo> [stand-in] %s %s\n", what, on ? "started" : "stopped");
}
CI(jboolean, isPublicControllerDisabled)(JNIEnv *env, jclass c) { return JNI_FALSE; }
CI(void, setCPURecording0)(JNIEnv *env, jclass c, jboolean on, jboolean sampling) { onOff("CPU recording", on); }
CI(void, setAllocRecording0)(JNIEnv *env, jclass c, jboolean on, jboolean stacks) { onOff("allocation recording", on); }
CI(void, setCallTracer0)(JNIEnv *env, jclass c, jboolean on, jint depth, jboolean args, jboolean ret) { onOff("call tracer", on); }
CI(void, setMethodStatsRecording0)(JNIEnv *env, jclass c, jboolean on) { onOff("method statistics recording", on); }
CI(void, setMonitorRecording0)(JNIEnv *env, jclass c, jboolean on, jint interval, jint limit) { onOff("monitor recording", on); }
/* the trigger actions' settings, printed as they arrive */
CI(void, startRecording0)(JNIEnv *env, jclass c, jboolean cpu, jboolean alloc, jboolean reset) {
    if (cpu) fprintf(stderr, "ZendeNo> [stand-in] CPU recording started (reset data: %d)\n", reset);
    if (alloc) fprintf(stderr, "ZendeNo> [stand-in] allocation recording started (reset data: %d)\n", reset);
}
CI(void, startCappedCallTracer)(JNIEnv *env, jclass c, jint cap, jboolean filtered) {
    fprintf(stderr, "ZendeNo> [stand-in] call tracer started (cap %d, record filtered: %d)\n", (int)cap, filtered);
}
CI(void, startMonitorRecordingWithThresholds)(JNIEnv *env, jclass c, jint blocking, jint waiting) {
    fprintf(stderr, "ZendeNo> [stand-in] monitor recording started (blocking threshold %d, waiting threshold %d)\n", (int)blocking, (int)waiting);
}
CI(void, setThreadProfiling0)(JNIEnv *env, jclass c, jboolean on) { onOff("thread profiling", on); }
CI(void, setVMTelemetryRecording0)(JNIEnv *env, jclass c, jboolean on) { onOff("VM telemetry recording", on); }
CI(void, addBookmark0)(JNIEnv *env, jclass c, jstring name, jobject rgb, jboolean show) { say(env, "bookmark", name); }
CI(void, triggerThreadDump0)(JNIEnv *env, jclass c) { say(env, "thread dump requested (no engine to take it)", NULL); }

/* a heap dump in HPROF format, through the Java side's own HPROF path */
CI(void, triggerHeapDump0)(JNIEnv *env, jclass c, jboolean fullGc, jboolean selected, jboolean prim, jboolean retained) {
    jclass agent = (*env)->FindClass(env, "com/zendeno/agent/Agent");
    jmethodID m = (*env)->GetStaticMethodID(env, agent, "triggerHprofDump", "(Ljava/lang/String;ZZZ)Ljava/lang/String;");
    jstring file = (jstring)(*env)->CallStaticObjectMethod(env, agent, m, NULL, JNI_FALSE, fullGc, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    say(env, "heap dump written", file);
}

/* what the engine's snapshot writer asks of the Java side: probe data and payloads, written to the file */
CI(void, saveSnapshot0)(JNIEnv *env, jclass c, jbyteArray path, jobject collector) {
    jsize len = (*env)->GetArrayLength(env, path);
    jbyte *b = (*env)->GetByteArrayElements(env, path, NULL);
    while (len > 0 && b[len - 1] == 0) len--;
    jbyteArray trimmed = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, trimmed, 0, len, b);
    char *file = strndup((char *)b, len);
    (*env)->ReleaseByteArrayElements(env, path, b, JNI_ABORT);
    jobjectArray tms = Java_com_zendeno_agent_Agent_getJavaThreadManagers0(env, NULL);
    if (callStatic(env, "com/zendeno/agent/probe/ProbeHandler", "startSave", "([B[Lcom/zendeno/agent/ZendeNoThreadManager;)V", trimmed, tms)
            && callStatic(env, "com/zendeno/agent/probe/ProbeHandler", "savePayloads", "()V")) {
        jclass ph = (*env)->FindClass(env, "com/zendeno/agent/probe/ProbeHandler");
        jboolean saved = (*env)->CallStaticBooleanMethod(env, ph, (*env)->GetStaticMethodID(env, ph, "finishSave", "()Z"));
        fprintf(stderr, "ZendeNo> [stand-in] snapshot %s: %s\n", saved ? "saved" : "not saved", file);
    }
    free(file);
}
