/* Stand-in for the camera vendor's SDK (librsdk-shared.so): what its source files share.
 * Replies: a native that expects an answer calls rs_target(env, thiz, WHAT) on its Java thread; later any thread
 * calls rs_reply*(WHAT, ...), which calls JniTransInfo / JniTransInfoEx on the object last set for WHAT.
 * Messages from the connected device are dispatched by command id; a feature file adds its handlers with a table and
 * one RS_HANDLERS line:
 *   static void on_x(JNIEnv *env, int cmd, char *p, int len) { rs_reply_ints(env, JNI_X, (int *)p, len / 4); }
 *   static const rs_handler tab[] = { { CMD_X, on_x } };
 *   RS_HANDLERS(tab)
 * Every handler registered for a cmd runs; CMD_GONE handlers run (on the reader thread) when the device link closes. */
#ifndef RSDK_H
#define RSDK_H
#include <jni.h>
#include "proto.h"

#define JNI_NAME(cls, m) Java_com_nordeto_dvrclient_##cls##_##m

/* Constants' "what" ids used by the core (the rest are numbered alike, 100..133). */
enum { JNI_SMARTLINKCONFIG_ID = 107, JNI_LOCALAVISEARCH_ID = 108, JNI_BOARDCHANNELSINFO_ID = 104,
	JNI_LANSEARCH_GETP2PNAME_ID = 129, JNI_PUBDEMO_GETP2PNAME_ID = 131, JNI_PUBDEMO_NOGETP2PNAME_ID = 132,
	JNI_PEERDISCONNECTED_ID = 133 };

extern JavaVM *rs_vm;
extern char rs_dcim[512], rs_pictures[512], rs_files[512]; /* records, snapshots, cover images */

/* Starts a native thread attached to the JVM (as daemon) running fn(env, arg); detached from the JVM when fn returns. */
pthread_t rs_spawn(void (*fn)(JNIEnv *env, void *arg), void *arg);
void rs_target(JNIEnv *env, jobject thiz, int what);
void rs_reply(JNIEnv *env, int what, jobject obj);      /* JniTransInfo(int, Object) */
void rs_reply_int(JNIEnv *env, int what, int value);    /* JniTransInfo(int, int) */
void rs_reply_ex(JNIEnv *env, int what, jobject obj);   /* JniTransInfoEx(int, Object) */
void rs_reply_ints(JNIEnv *env, int what, const int *v, int n);   /* int[] */
void rs_reply_strs(JNIEnv *env, int what, char **v, int n);       /* String[] */
jintArray rs_ints(JNIEnv *env, const int *v, int n);
jobjectArray rs_strs(JNIEnv *env, char **v, int n);

/* A setting: Java system property prop, else environment variable var, else def. */
void rs_setting(JNIEnv *env, const char *prop, const char *var, const char *def, char *out, int size);

typedef void (*rs_fn)(JNIEnv *env, int cmd, char *p, int len);
typedef struct { int cmd; rs_fn fn; } rs_handler;
void rs_register(const rs_handler *t, int n);
#define RS_HANDLERS(tab) static void __attribute__((constructor)) tab##_register(void) { rs_register(tab, sizeof tab / sizeof *tab); }

int rs_send(int cmd, const void *p, int len);  /* to the connected device; -1 when there is none */
int rs_send_ints(int cmd, const int *v, int n);
/* Cover JPEG of the connected device (ch < 0) or of one of its channels, under the files path. */
void rs_cover_path(char *out, int size, int ch);

#endif
