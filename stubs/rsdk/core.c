/* Stand-in for the camera vendor's SDK (librsdk-shared.so), core: JNI plumbing (reply targets, settings, handler
 * table), the storage paths, the client API, logging in to a device through the P2P server or directly (the
 * device / P2P server stand-in is stubs/device), its channels, cover images and the local record list.
 * Settings (Java system property, else environment variable, else default; loopback addresses only):
 *   rsdk.p2p.server / RSDK_P2P_SERVER  P2P server address, default 127.0.0.1:5190
 *   rsdk.host.map / RSDK_HOST_MAP      host:port=ip:port[,...] for addresses the app dials directly,
 *                                      default 192.168.0.1:5191=127.0.0.1:5191 (the device's own access point)
 *   rsdk.lan.addr / RSDK_LAN_ADDR      LAN search and smart config UDP address, default 127.0.0.1:5192 (search.c) */
#include "rsdk.h"
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

JavaVM *rs_vm;
char rs_dcim[512], rs_pictures[512], rs_files[512];
static char package_name[256], ex_sdcard[512], in_sdcard[512];
static jclass string_class, system_class;
static jmethodID get_property;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	rs_vm = vm;
	(*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
	string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	system_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
	get_property = (*env)->GetStaticMethodID(env, system_class, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return JNI_VERSION_1_6;
}

struct spawned { void (*fn)(JNIEnv *, void *); void *arg; };

static void *spawn_main(void *a)
{
	struct spawned s = *(struct spawned *)a;
	JNIEnv *env;
	free(a);
	(*rs_vm)->AttachCurrentThreadAsDaemon(rs_vm, (void **)&env, NULL);
	s.fn(env, s.arg);
	(*rs_vm)->DetachCurrentThread(rs_vm);
	return NULL;
}

pthread_t rs_spawn(void (*fn)(JNIEnv *env, void *arg), void *arg)
{
	pthread_t t;
	struct spawned *s = malloc(sizeof *s);
	s->fn = fn;
	s->arg = arg;
	pthread_create(&t, NULL, spawn_main, s);
	return t;
}

/* Reply targets, by what id - 100. */
static struct { jobject obj; jmethodID info, info_int, info_ex; } targets[64];
static pthread_mutex_t targets_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig)
{
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->ExceptionClear(env);
	return m;
}

void rs_target(JNIEnv *env, jobject thiz, int what)
{
	jclass c = (*env)->GetObjectClass(env, thiz);
	pthread_mutex_lock(&targets_lock);
	if (targets[what - 100].obj) (*env)->DeleteGlobalRef(env, targets[what - 100].obj);
	targets[what - 100].obj = (*env)->NewGlobalRef(env, thiz);
	targets[what - 100].info = method(env, c, "JniTransInfo", "(ILjava/lang/Object;)V");
	targets[what - 100].info_int = method(env, c, "JniTransInfo", "(II)V");
	targets[what - 100].info_ex = method(env, c, "JniTransInfoEx", "(ILjava/lang/Object;)V");
	pthread_mutex_unlock(&targets_lock);
	(*env)->DeleteLocalRef(env, c);
}

static void call(JNIEnv *env, int what, int kind, jobject obj, int value)
{
	pthread_mutex_lock(&targets_lock);
	jobject t = targets[what - 100].obj;
	jmethodID m = kind == 0 ? targets[what - 100].info : kind == 1 ? targets[what - 100].info_int : targets[what - 100].info_ex;
	if (t && m) {
		if (kind == 1) (*env)->CallVoidMethod(env, t, m, what, value);
		else (*env)->CallVoidMethod(env, t, m, what, obj);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	pthread_mutex_unlock(&targets_lock);
}

void rs_reply(JNIEnv *env, int what, jobject obj) { call(env, what, 0, obj, 0); }
void rs_reply_int(JNIEnv *env, int what, int value) { call(env, what, 1, NULL, value); }
void rs_reply_ex(JNIEnv *env, int what, jobject obj) { call(env, what, 2, obj, 0); }

jintArray rs_ints(JNIEnv *env, const int *v, int n)
{
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, v);
	return a;
}

jobjectArray rs_strs(JNIEnv *env, char **v, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, string_class, NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, v[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

void rs_reply_ints(JNIEnv *env, int what, const int *v, int n)
{
	jintArray a = rs_ints(env, v, n);
	rs_reply(env, what, a);
	(*env)->DeleteLocalRef(env, a);
}

void rs_reply_strs(JNIEnv *env, int what, char **v, int n)
{
	jobjectArray a = rs_strs(env, v, n);
	rs_reply(env, what, a);
	(*env)->DeleteLocalRef(env, a);
}

void rs_setting(JNIEnv *env, const char *prop, const char *var, const char *def, char *out, int size)
{
	jstring name = (*env)->NewStringUTF(env, prop);
	jstring v = (*env)->CallStaticObjectMethod(env, system_class, get_property, name);
	const char *e = getenv(var);
	if (v) {
		const char *s = (*env)->GetStringUTFChars(env, v, NULL);
		snprintf(out, size, "%s", s);
		(*env)->ReleaseStringUTFChars(env, v, s);
		(*env)->DeleteLocalRef(env, v);
	} else snprintf(out, size, "%s", e ? e : def);
	(*env)->DeleteLocalRef(env, name);
}

static rs_handler handlers[256];
static int nhandlers;

void rs_register(const rs_handler *t, int n)
{
	while (n--) handlers[nhandlers++] = *t++;
}

static void dispatch(JNIEnv *env, int cmd, char *p, int len)
{
	for (int i = 0; i < nhandlers; i++)
		if (handlers[i].cmd == cmd) handlers[i].fn(env, cmd, p, len);
}

/* The storage paths; the device list activity also gets the peer disconnect news. */
static jint set_path(JNIEnv *env, jobject thiz, jstring s, char *out, int size)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	rs_target(env, thiz, JNI_PEERDISCONNECTED_ID);
	return 0;
}

#define PATH_SETTER(m, var) JNIEXPORT jint JNICALL JNI_NAME(P2PDevicelistActivity, m)(JNIEnv *env, jobject thiz, jstring s) \
	{ return set_path(env, thiz, s, var, sizeof var); }
PATH_SETTER(setDCIMPath, rs_dcim)
PATH_SETTER(setPicturePath, rs_pictures)
PATH_SETTER(setFilesDir, rs_files)
PATH_SETTER(setPackageName, package_name)
PATH_SETTER(setExSDCardPath, ex_sdcard)
PATH_SETTER(setInSDCardPath, in_sdcard)

/* The links: to the P2P server (after ConnectNATServer) and to the current device, read by its own thread. */
static link_t server = { -1, PTHREAD_MUTEX_INITIALIZER }, device = { -1, PTHREAD_MUTEX_INITIALIZER };
static pthread_t reader;
static volatile int closing;
static int started; /* the client runs from InitClientApi to UninitClientApi; it connects nowhere while stopped */
static char device_name[256];

int rs_send(int cmd, const void *p, int len) { return device.fd < 0 ? -1 : msg_send(&device, cmd, p, len); }
int rs_send_ints(int cmd, const int *v, int n) { return rs_send(cmd, v, n * 4); }

void rs_cover_path(char *out, int size, int ch)
{
	if (ch < 0) snprintf(out, size, "%s/%s.jpg", rs_files, device_name);
	else snprintf(out, size, "%s/%s_ch%d.jpg", rs_files, device_name, ch);
}

/* One request and its reply, waiting at most 3 s; returns the reply (malloc'd) or NULL. */
static char *request(link_t *l, int cmd, const void *p, int len, int *rlen)
{
	struct timeval tv = { 3, 0 }, none = { 0, 0 };
	char *r = NULL;
	int rcmd;
	setsockopt(l->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	if (msg_send(l, cmd, p, len) || msg_recv(l->fd, &rcmd, &r, rlen)) r = NULL;
	setsockopt(l->fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);
	return r;
}

static void close_link(link_t *l)
{
	if (l->fd >= 0) close(l->fd);
	l->fd = -1;
}

static void read_device(JNIEnv *env, void *arg)
{
	int cmd, len;
	char *p;
	while (!msg_recv(device.fd, &cmd, &p, &len)) {
		dispatch(env, cmd, p, len);
		free(p);
	}
	dispatch(env, CMD_GONE, NULL, 0);
	if (!closing) rs_reply(env, JNI_PEERDISCONNECTED_ID, NULL);
}

static void disconnect_device(void)
{
	if (device.fd < 0) return;
	closing = 1;
	shutdown(device.fd, SHUT_RDWR);
	pthread_join(reader, NULL);
	close_link(&device);
}

static int connect_device(const char *addr, const char *name)
{
	int len;
	char *r;
	disconnect_device();
	if (!started) return -1;
	if ((device.fd = tcp_connect(addr, 3000)) < 0) return -1;
	if (!(r = request(&device, CMD_HELLO, NULL, 0, &len))) {
		close_link(&device);
		return -1;
	}
	free(r);
	snprintf(device_name, sizeof device_name, "%s", name);
	closing = 0;
	reader = rs_spawn(read_device, NULL);
	return 0;
}

#define LIST(m) JNIEXPORT jint JNICALL JNI_NAME(P2PDevicelistActivity, m)

LIST(InitClientApi)(JNIEnv *env, jclass c, jint loglevel)
{
	started = 1;
	return 0;
}

LIST(UninitClientApi)(JNIEnv *env, jclass c)
{
	started = 0;
	disconnect_device();
	close_link(&server);
	return 0;
}

LIST(ConnectNATServer)(JNIEnv *env, jclass c)
{
	char addr[128], *r;
	int len;
	close_link(&server);
	rs_setting(env, "rsdk.p2p.server", "RSDK_P2P_SERVER", "127.0.0.1:5190", addr, sizeof addr);
	if (!started) return -9;
	if ((server.fd = tcp_connect(addr, 3000)) < 0) return -1000;
	if (!(r = request(&server, P2P_LOGIN, NULL, 0, &len))) {
		close_link(&server);
		return -1001;
	}
	free(r);
	return 0;
}

LIST(ConnectNATUser)(JNIEnv *env, jclass c, jstring jname)
{
	char addr[128], *r, *v[3];
	int len, ret;
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (server.fd < 0) ret = -9;
	else if (!(r = request(&server, P2P_LOOKUP, name, strlen(name) + 1, &len))) {
		close_link(&server);
		ret = -1004;
	} else {
		ret = split_strs(r, len, v, 3) == 3 ? atoi(v[0]) : -2;
		if (!ret) {
			snprintf(addr, sizeof addr, "%s:%s", v[1], v[2]);
			ret = connect_device(addr, name) ? -1003 : 0;
		}
		free(r);
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return ret;
}

LIST(ConnectDnsUser)(JNIEnv *env, jclass c, jstring jhost, jint port)
{
	char map[1024], key[300], addr[300], name[300], *e, *tok, *s = map;
	const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
	snprintf(key, sizeof key, "%s:%d", host, port);
	snprintf(name, sizeof name, "%s_%d", host, port);
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	snprintf(addr, sizeof addr, "%s", key);
	rs_setting(env, "rsdk.host.map", "RSDK_HOST_MAP", "192.168.0.1:5191=127.0.0.1:5191", map, sizeof map);
	while ((tok = strsep(&s, ",")))
		if ((e = strchr(tok, '=')) && (*e = 0, !strcmp(tok, key))) snprintf(addr, sizeof addr, "%s", e + 1);
	return connect_device(addr, name) ? -1002 : 0;
}

LIST(DisconnectPeer)(JNIEnv *env, jclass c)
{
	disconnect_device();
	return 0;
}

LIST(GetChannelsInfo)(JNIEnv *env, jobject thiz)
{
	rs_target(env, thiz, JNI_BOARDCHANNELSINFO_ID);
	return rs_send(CMD_CHANNELS, NULL, 0);
}

static void on_channels(JNIEnv *env, int cmd, char *p, int len) { rs_reply_ints(env, JNI_BOARDCHANNELSINFO_ID, (int *)p, len / 4); }

static const rs_handler core_handlers[] = { { CMD_CHANNELS, on_channels } };
RS_HANDLERS(core_handlers)

static jstring existing(JNIEnv *env, const char *path) { return access(path, R_OK) ? NULL : (*env)->NewStringUTF(env, path); }

JNIEXPORT jstring JNICALL JNI_NAME(P2PDevicelistActivity, GetDeviceCoverImage)(JNIEnv *env, jclass c, jstring jname)
{
	char path[1024];
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	snprintf(path, sizeof path, "%s/%s.jpg", rs_files, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return existing(env, path);
}

JNIEXPORT jstring JNICALL JNI_NAME(CameralistActivity, GetIPCCoverImage)(JNIEnv *env, jclass c, jint ch)
{
	char path[1024];
	rs_cover_path(path, sizeof path, ch);
	return existing(env, path);
}

static int is_avi(const struct dirent *e)
{
	size_t n = strlen(e->d_name);
	return n > 4 && !strcasecmp(e->d_name + n - 4, ".avi");
}

JNIEXPORT jint JNICALL JNI_NAME(LocalRecordListActivity, GetLocalAviFilesList)(JNIEnv *env, jobject thiz)
{
	struct dirent **list;
	int n = scandir(rs_dcim, &list, is_avi, alphasort);
	char **paths = malloc((n > 0 ? n : 1) * sizeof *paths);
	for (int i = 0; i < n; i++) {
		paths[i] = malloc(strlen(rs_dcim) + strlen(list[i]->d_name) + 2);
		sprintf(paths[i], "%s/%s", rs_dcim, list[i]->d_name);
		free(list[i]);
	}
	if (n > 0) free(list);
	rs_target(env, thiz, JNI_LOCALAVISEARCH_ID);
	rs_reply_strs(env, JNI_LOCALAVISEARCH_ID, paths, n > 0 ? n : 0);
	for (int i = 0; i < n; i++) free(paths[i]);
	free(paths);
	return 0;
}
