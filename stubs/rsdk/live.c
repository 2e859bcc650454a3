/* Stand-in for the camera vendor's SDK, live view (RealPlayActivity): preview subscriptions to the connected device's
 * frames, stream switch, PTZ, audio and talk commands, recording the frames received to an AVI under the DCIM path,
 * snapshots under the Pictures path, and the last frame kept as the channel's and the device's cover image when a
 * preview stops. Local playback (LocalPlayActivity, ports 0..3): plays an AVI's frames in time, reporting its size
 * and length and the percent played. This host has no native window: frames are not drawn on the Surface (null
 * under Robolectric). */
#include "rsdk.h"
#include "live.h"
#include "avi.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

enum { JNI_SNAPJPEGSUCCESS_ID = 105, JNI_REALVIDEOFIRSTFRAME_ID = 106, JNI_LOCALFILESHOWPROGRESS_ID = 109,
	JNI_LOCALFILEWIDTHEIGHT_ID = 121, JNI_SETVSTREAMID_ID = 130, NCH = 16, FPS = 10 };

static struct { int on, first, w, h, len, capture; unsigned char *last; avi_t *avi; } chans[NCH];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define LIVE(m) JNIEXPORT jint JNICALL JNI_NAME(RealPlayActivity, m)
#define CH_OK(ch) ((ch) >= 0 && (ch) < NCH)

/* A new file name "dir/chN_yyyyMMdd_HHmmss_mmm.ext", making dir (and its parents) first. */
static void new_file(char *out, int size, const char *dir, int ch, const char *ext)
{
	struct timeval tv;
	char stamp[32];
	snprintf(out, size, "%s/", dir);
	for (char *s = out + 1; (s = strchr(s, '/')); s++) {
		*s = 0;
		mkdir(out, 0777);
		*s = '/';
	}
	gettimeofday(&tv, NULL);
	strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", localtime(&tv.tv_sec));
	snprintf(out + strlen(out), size - strlen(out), "ch%d_%s_%03d.%s", ch, stamp, (int)(tv.tv_usec / 1000), ext);
}

static int save(const char *path, const unsigned char *p, int len)
{
	FILE *f = fopen(path, "wb");
	int ok = f && fwrite(p, 1, len, f) == (size_t)len;
	if (f) fclose(f);
	return ok ? 0 : -1;
}

static void on_frame(JNIEnv *env, int cmd, char *p, int len)
{
	int *hd = (int *)p, ch = hd[0], first = 0;
	char path[1024];
	if (len < 12 || !CH_OK(ch)) return;
	pthread_mutex_lock(&lock);
	if (chans[ch].on) {
		chans[ch].w = hd[1], chans[ch].h = hd[2], chans[ch].len = len - 12;
		chans[ch].last = realloc(chans[ch].last, len - 12);
		memcpy(chans[ch].last, p + 12, len - 12);
		first = !chans[ch].first;
		chans[ch].first = 1;
		if (chans[ch].capture && !chans[ch].avi) {
			new_file(path, sizeof path, rs_dcim, ch, "avi");
			chans[ch].avi = avi_create(path, hd[1], hd[2], FPS);
		}
		if (chans[ch].avi) avi_add(chans[ch].avi, p + 12, len - 12);
	}
	pthread_mutex_unlock(&lock);
	if (first) rs_reply(env, JNI_REALVIDEOFIRSTFRAME_ID, NULL);
}

static void stop_capture(int ch)
{
	chans[ch].capture = 0;
	if (chans[ch].avi) avi_close(chans[ch].avi);
	chans[ch].avi = NULL;
}

static int send2(int cmd, int a, int b)
{
	int v[2] = { a, b };
	return rs_send_ints(cmd, v, 2) ? -1 : 0;
}

JNIEXPORT void JNICALL JNI_NAME(RealPlayActivity, startPreview)(JNIEnv *env, jobject thiz, jint ch, jobject surface)
{
	if (!CH_OK(ch)) return;
	rs_target(env, thiz, JNI_REALVIDEOFIRSTFRAME_ID);
	pthread_mutex_lock(&lock);
	chans[ch].on = 1, chans[ch].first = 0, chans[ch].len = 0;
	pthread_mutex_unlock(&lock);
	rs_send_ints(CMD_LIVE_START, &ch, 1);
}

JNIEXPORT void JNICALL JNI_NAME(RealPlayActivity, stopPreview)(JNIEnv *env, jobject thiz, jint ch)
{
	char path[1024];
	if (!CH_OK(ch)) return;
	rs_send_ints(CMD_LIVE_STOP, &ch, 1);
	pthread_mutex_lock(&lock);
	chans[ch].on = 0;
	stop_capture(ch);
	if (chans[ch].len) {
		rs_cover_path(path, sizeof path, ch);
		save(path, chans[ch].last, chans[ch].len);
		rs_cover_path(path, sizeof path, -1);
		save(path, chans[ch].last, chans[ch].len);
	}
	pthread_mutex_unlock(&lock);
}

LIVE(setVStreamId)(JNIEnv *env, jobject thiz, jint ch, jint id)
{
	rs_target(env, thiz, JNI_SETVSTREAMID_ID);
	return send2(CMD_STREAM, ch, id);
}

static void on_stream(JNIEnv *env, int cmd, char *p, int len) { rs_reply_ints(env, JNI_SETVSTREAMID_ID, (int *)p, len / 4); }

LIVE(controlPTZ)(JNIEnv *env, jobject thiz, jint ch, jint code) { return send2(CMD_PTZ, ch, code); }
LIVE(startRealAudio)(JNIEnv *env, jobject thiz, jint ch) { return send2(CMD_AUDIO, ch, 1); }
LIVE(stopRealAudio)(JNIEnv *env, jobject thiz, jint ch) { return send2(CMD_AUDIO, ch, 0); }
LIVE(pauseRealAudio)(JNIEnv *env, jobject thiz, jint ch, jint pause) { return send2(CMD_AUDIO_PAUSE, ch, pause); }
LIVE(startTalk)(JNIEnv *env, jobject thiz, jint ch) { return send2(CMD_TALK, ch, 1); }
LIVE(stopTalk)(JNIEnv *env, jobject thiz, jint ch) { return send2(CMD_TALK, ch, 0); }

/* Recording starts with the next frame received. */
LIVE(startCapture)(JNIEnv *env, jobject thiz, jint ch)
{
	if (!CH_OK(ch)) return -1;
	pthread_mutex_lock(&lock);
	chans[ch].capture = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

LIVE(stopCapture)(JNIEnv *env, jobject thiz, jint ch)
{
	if (!CH_OK(ch)) return -1;
	pthread_mutex_lock(&lock);
	stop_capture(ch);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* The last frame as it came from the device (its JPEG quality, whatever quality asks). */
LIVE(snapJpeg)(JNIEnv *env, jobject thiz, jint ch, jint quality)
{
	char path[1024];
	int r = -1;
	if (!CH_OK(ch)) return -1;
	rs_target(env, thiz, JNI_SNAPJPEGSUCCESS_ID);
	pthread_mutex_lock(&lock);
	if (chans[ch].len) {
		new_file(path, sizeof path, rs_pictures, ch, "jpg");
		r = save(path, chans[ch].last, chans[ch].len);
	}
	pthread_mutex_unlock(&lock);
	if (!r) {
		jstring s = (*env)->NewStringUTF(env, path);
		rs_reply(env, JNI_SNAPJPEGSUCCESS_ID, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return r;
}

static const rs_handler live_handlers[] = { { CMD_LIVE_FRAME, on_frame }, { CMD_STREAM, on_stream } };
RS_HANDLERS(live_handlers)

/* Local playback: a thread per port shows the frames in time; seek and pause act on it. */
static struct { avi_t *avi; pthread_t thread; int running; volatile int stop, paused, seek; } ports[4];

static void play(JNIEnv *env, void *arg)
{
	int port = (int)(long)arg, frame = 0, shown = -1;
	avi_t *a = ports[port].avi;
	unsigned char *jpeg;
	while (!ports[port].stop) {
		int seek = ports[port].seek;
		if (seek >= 0) {
			ports[port].seek = -1;
			frame = seek * a->frames / 100;
			shown = seek; /* the bar already shows it */
		}
		if (!ports[port].paused && frame < a->frames && avi_frame(a, frame, &jpeg) >= 0) {
			free(jpeg);
			int percent = ++frame * 100 / a->frames;
			if (percent != shown) rs_reply_int(env, JNI_LOCALFILESHOWPROGRESS_ID, shown = percent);
		}
		usleep(1000000 / a->fps);
	}
}

#define LOCAL(m) JNIEXPORT jint JNICALL JNI_NAME(LocalPlayActivity, m)
#define PORT_OK(p) ((p) >= 0 && (p) < 4)

LOCAL(SHX_1PlayM4_1CloseFile)(JNIEnv *env, jobject thiz, jint port)
{
	if (!PORT_OK(port) || !ports[port].avi) return -1;
	if (ports[port].running) {
		ports[port].stop = 1;
		pthread_join(ports[port].thread, NULL);
	}
	avi_close(ports[port].avi);
	memset(&ports[port], 0, sizeof ports[port]);
	return 0;
}

LOCAL(SHX_1PlayM4_1OpenFile)(JNIEnv *env, jobject thiz, jint port, jstring jname, jobject surface)
{
	if (!PORT_OK(port)) return -1;
	JNI_NAME(LocalPlayActivity, SHX_1PlayM4_1CloseFile)(env, thiz, port);
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	avi_t *a = avi_open(name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	rs_target(env, thiz, JNI_LOCALFILESHOWPROGRESS_ID);
	rs_target(env, thiz, JNI_LOCALFILEWIDTHEIGHT_ID);
	if (!a || !a->frames) {
		if (a) avi_close(a);
		rs_reply_int(env, JNI_LOCALFILESHOWPROGRESS_ID, -1);
		return -1;
	}
	int info[3] = { a->w, a->h, a->frames / a->fps };
	jintArray v = rs_ints(env, info, 3);
	rs_reply_ex(env, JNI_LOCALFILEWIDTHEIGHT_ID, v);
	(*env)->DeleteLocalRef(env, v);
	ports[port].avi = a;
	ports[port].seek = -1;
	return 0;
}

LOCAL(SHX_1PlayM4_1Start)(JNIEnv *env, jobject thiz, jint port)
{
	if (!PORT_OK(port) || !ports[port].avi || ports[port].running) return -1;
	ports[port].running = 1;
	ports[port].thread = rs_spawn(play, (void *)(long)port);
	return 0;
}

LOCAL(SHX_1PlayM4_1Pause)(JNIEnv *env, jobject thiz, jint port, jboolean pause)
{
	if (!PORT_OK(port) || !ports[port].avi) return -1;
	ports[port].paused = pause;
	return 0;
}

LOCAL(SHX_1PlayM4_1SetProgress)(JNIEnv *env, jobject thiz, jint port, jint percent)
{
	if (!PORT_OK(port) || !ports[port].avi || percent < 0 || percent > 100) return -1;
	ports[port].seek = percent;
	return 0;
}
