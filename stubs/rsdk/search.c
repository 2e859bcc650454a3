/* Stand-in for the camera vendor's SDK (librsdk-shared.so): finding devices. LAN search probes and smart config
 * datagrams go to the configured loopback UDP address (rsdk.lan.addr / RSDK_LAN_ADDR, default 127.0.0.1:5192), never
 * to the LAN; the public demo list comes from the P2P server; the Wi-Fi QR code is encoded with libqrencode. */
#include "rsdk.h"
#include <qrencode.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct { pthread_t t; volatile int run; char addr[128], ssid[128], key[128], type[16]; } job_t;
static job_t lan, smart, pubdemo;

static void stop(job_t *j)
{
	if (!j->run) return;
	j->run = 0;
	pthread_join(j->t, NULL);
}

static void start(JNIEnv *env, job_t *j, void (*fn)(JNIEnv *, void *), const char *prop, const char *var, const char *def)
{
	stop(j);
	rs_setting(env, prop, var, def, j->addr, sizeof j->addr);
	j->run = 1;
	j->t = rs_spawn(fn, j);
}

/* Sends a datagram every second until stopped; each new answer (a string) is added and the whole list replied. */
static void udp_job(JNIEnv *env, job_t *j, int cmd, const void *p, int len, int answer, int what)
{
	struct sockaddr_in to, from;
	struct timeval tv = { 0, 200000 };
	char buf[512], *found[64];
	int n = 0, r, rcmd, fd = udp_bind("127.0.0.1:0");
	if (fd < 0 || loopback_addr(j->addr, &to)) {
		if (fd >= 0) close(fd);
		return;
	}
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	for (int tick = 0; j->run; tick++) {
		if (tick % 5 == 0) udp_send(fd, &to, cmd, p, len);
		if ((r = udp_recv(fd, &rcmd, buf, sizeof buf, &from)) < 0 || rcmd != answer || n == 64) continue;
		int known = 0;
		for (int i = 0; i < n; i++) known |= !strcmp(found[i], buf);
		if (known) continue;
		found[n++] = strdup(buf);
		rs_reply_strs(env, what, found, n);
	}
	while (n) free(found[--n]);
	close(fd);
}

static void lan_main(JNIEnv *env, void *arg) { udp_job(env, arg, UDP_LANSEARCH, NULL, 0, UDP_LANFOUND, JNI_LANSEARCH_GETP2PNAME_ID); }

#define LAN(m) JNIEXPORT jint JNICALL JNI_NAME(P2PDeviceLanSearchActivity, m)
LAN(startLanSearch)(JNIEnv *env, jobject thiz)
{
	rs_target(env, thiz, JNI_LANSEARCH_GETP2PNAME_ID);
	start(env, &lan, lan_main, "rsdk.lan.addr", "RSDK_LAN_ADDR", "127.0.0.1:5192");
	return 0;
}

LAN(stopLanSearch)(JNIEnv *env, jobject thiz)
{
	stop(&lan);
	return 0;
}

static void smart_main(JNIEnv *env, void *arg)
{
	job_t *j = arg;
	char buf[512], *v[3] = { j->ssid, j->key, j->type };
	udp_job(env, j, UDP_SMARTCFG, buf, join_strs(buf, sizeof buf, v, 3), UDP_SMARTOK, JNI_SMARTLINKCONFIG_ID);
}

#define SMART(m) JNIEXPORT jint JNICALL JNI_NAME(SmartConfigActivity, m)
SMART(smartconfigStart)(JNIEnv *env, jobject thiz, jstring jssid, jstring jkey, jint type)
{
	const char *ssid = (*env)->GetStringUTFChars(env, jssid, NULL), *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	int ret = *ssid && *key ? 0 : -1;
	if (!ret) {
		rs_target(env, thiz, JNI_SMARTLINKCONFIG_ID);
		stop(&smart);
		snprintf(smart.ssid, sizeof smart.ssid, "%s", ssid);
		snprintf(smart.key, sizeof smart.key, "%s", key);
		snprintf(smart.type, sizeof smart.type, "%d", type);
		start(env, &smart, smart_main, "rsdk.lan.addr", "RSDK_LAN_ADDR", "127.0.0.1:5192");
	}
	(*env)->ReleaseStringUTFChars(env, jssid, ssid);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	return ret;
}

SMART(smartconfigStop)(JNIEnv *env, jobject thiz)
{
	stop(&smart);
	return 0;
}

/* Asks the P2P server once for its public demo devices (name, nickname pairs). */
static void pubdemo_main(JNIEnv *env, void *arg)
{
	job_t *j = arg;
	link_t l = { tcp_connect(j->addr, 3000), PTHREAD_MUTEX_INITIALIZER };
	struct timeval tv = { 3, 0 };
	char *p = NULL, *v[128];
	int cmd, len, n = 0;
	if (l.fd >= 0) {
		setsockopt(l.fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		if (!msg_send(&l, P2P_PUBDEMO, NULL, 0) && !msg_recv(l.fd, &cmd, &p, &len)) n = split_strs(p, len, v, 128) & ~1;
		close(l.fd);
	}
	if (j->run) {
		if (n) rs_reply_strs(env, JNI_PUBDEMO_GETP2PNAME_ID, v, n);
		else rs_reply(env, JNI_PUBDEMO_NOGETP2PNAME_ID, NULL);
	}
	free(p);
}

#define PUBDEMO(m) JNIEXPORT jint JNICALL JNI_NAME(P2PDeviceAddPubDemoActivity, m)
PUBDEMO(startPubDemoDevSearch)(JNIEnv *env, jobject thiz)
{
	rs_target(env, thiz, JNI_PUBDEMO_GETP2PNAME_ID);
	rs_target(env, thiz, JNI_PUBDEMO_NOGETP2PNAME_ID);
	start(env, &pubdemo, pubdemo_main, "rsdk.p2p.server", "RSDK_P2P_SERVER", "127.0.0.1:5190");
	return 0;
}

PUBDEMO(stopPubDemoDevSearch)(JNIEnv *env, jobject thiz)
{
	stop(&pubdemo);
	return 0;
}

/* Encodes ssid and key as a Wi-Fi QR code and draws its dark modules, with a 4-module quiet zone, width pixels wide on
 * the Surface through its Canvas (this host has no native window); nothing to draw on a null Surface. */
JNIEXPORT void JNICALL JNI_NAME(SmartConfigQRcodeShowActivity, startQRPreview)(JNIEnv *env, jobject thiz, jstring jssid,
	jstring jkey, jint width, jobject surface)
{
	char text[600];
	const char *ssid = (*env)->GetStringUTFChars(env, jssid, NULL), *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	snprintf(text, sizeof text, "WIFI:S:%s;T:WPA;P:%s;;", ssid, key);
	(*env)->ReleaseStringUTFChars(env, jssid, ssid);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	QRcode *qr = QRcode_encodeString(text, 0, QR_ECLEVEL_M, QR_MODE_8, 1);
	if (!qr) return;
	jclass sc = surface ? (*env)->GetObjectClass(env, surface) : NULL;
	jobject canvas = sc ? (*env)->CallObjectMethod(env, surface,
		(*env)->GetMethodID(env, sc, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL) : NULL;
	if (canvas && !(*env)->ExceptionCheck(env)) {
		jclass cc = (*env)->GetObjectClass(env, canvas), pc = (*env)->FindClass(env, "android/graphics/Paint");
		jmethodID rect = (*env)->GetMethodID(env, cc, "drawRect", "(FFFFLandroid/graphics/Paint;)V");
		jobject paint = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "()V"));
		float m = (float)width / (qr->width + 8);
		(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawColor", "(I)V"), (jint)0xFFFFFFFF);
		for (int y = 0; y < qr->width; y++)
			for (int x = 0; x < qr->width; x++)
				if (qr->data[y * qr->width + x] & 1)
					(*env)->CallVoidMethod(env, canvas, rect, (x + 4) * m, (y + 4) * m, (x + 5) * m, (y + 5) * m, paint);
		(*env)->CallVoidMethod(env, surface,
			(*env)->GetMethodID(env, sc, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V"), canvas);
	}
	(*env)->ExceptionClear(env);
	QRcode_free(qr);
}
