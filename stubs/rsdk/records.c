/* Stand-in for the camera vendor's SDK (librsdk-shared.so): the connected device's recordings (days, files of a day
 * and channel) and playing one of them from the device (rsdk/records.h). The device streams the recording's JPEG
 * frames in real time; each new second played is reported as progress. The frames are not drawn: this host has no
 * Surface to draw on (the app's Surface is null under Robolectric). One player at a time, handle 0. */
#include "rsdk.h"
#include "records.h"
#include <string.h>

enum { JNI_FILESEARCHAVIDATE_ID = 100, JNI_FILEGETSEARCHAVIFILELIST_ID = 101, JNI_FILESHOWPROGRESS_ID = 102,
	JNI_REMOTEFILEWIDTHEIGHT_ID = 120 };

static volatile int opened, second = -1;

/* Asks the device; without one the answer is an empty list at once. */
static jint ask(JNIEnv *env, jobject thiz, int what, int cmd, const int *v, int n)
{
	rs_target(env, thiz, what);
	if (rs_send_ints(cmd, v, n) < 0) rs_reply_strs(env, what, NULL, 0);
	return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(RemoteRecordListActivity, GetDayInfo)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, JNI_FILESEARCHAVIDATE_ID, CMD_REC_DAYS, NULL, 0);
}

JNIEXPORT jint JNICALL JNI_NAME(RemoteRecordListActivity, GetAviFileInfo)(JNIEnv *env, jobject thiz, jint date, jint ch)
{
	int v[2] = { date, ch };
	return ask(env, thiz, JNI_FILEGETSEARCHAVIFILELIST_ID, CMD_REC_FILES, v, 2);
}

static void on_list(JNIEnv *env, int cmd, char *p, int len)
{
	char *v[1024];
	rs_reply_strs(env, cmd == CMD_REC_DAYS ? JNI_FILESEARCHAVIDATE_ID : JNI_FILEGETSEARCHAVIFILELIST_ID, v, split_strs(p, len, v, 1024));
}

static void on_play(JNIEnv *env, int cmd, char *p, int len)
{
	if (!opened) return;
	if (cmd == CMD_PLAY_OPEN && len == 16) {
		jintArray a = rs_ints(env, (int *)p, 4);
		rs_reply_ex(env, JNI_REMOTEFILEWIDTHEIGHT_ID, a);
		(*env)->DeleteLocalRef(env, a);
	} else if (cmd == CMD_PLAY_OPEN || cmd == CMD_GONE) {
		opened = 0;
		rs_reply_int(env, JNI_FILESHOWPROGRESS_ID, -1);
	} else if (len >= 4 && *(int *)p != second) rs_reply_int(env, JNI_FILESHOWPROGRESS_ID, second = *(int *)p);
}

static const rs_handler records_handlers[] = { { CMD_REC_DAYS, on_list }, { CMD_REC_FILES, on_list },
	{ CMD_PLAY_OPEN, on_play }, { CMD_PLAY_FRAME, on_play }, { CMD_GONE, on_play } };
RS_HANDLERS(records_handlers)

#define PLAY(m) JNIEXPORT void JNICALL JNI_NAME(RemotePlayActivity, m)

PLAY(openAVIFile)(JNIEnv *env, jobject thiz, jint handle, jint date, jstring jfile, jobject surface, jint render, jdouble ratio)
{
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	rs_target(env, thiz, JNI_FILESHOWPROGRESS_ID);
	rs_target(env, thiz, JNI_REMOTEFILEWIDTHEIGHT_ID);
	second = -1;
	opened = 1;
	if (rs_send(CMD_PLAY_OPEN, file, strlen(file) + 1) < 0) {
		opened = 0;
		rs_reply_int(env, JNI_FILESHOWPROGRESS_ID, -1);
	}
	(*env)->ReleaseStringUTFChars(env, jfile, file);
}

PLAY(playAVIFile)(JNIEnv *env, jobject thiz, jint handle) { rs_send(CMD_PLAY_START, NULL, 0); }
PLAY(pauseAVIFile)(JNIEnv *env, jobject thiz, jint handle) { rs_send(CMD_PLAY_PAUSE, NULL, 0); }
PLAY(resumeAVIFile)(JNIEnv *env, jobject thiz, jint handle) { rs_send(CMD_PLAY_RESUME, NULL, 0); }
PLAY(setAVIFilePos)(JNIEnv *env, jobject thiz, jint handle, jint s) { rs_send_ints(CMD_PLAY_SEEK, &s, 1); }

PLAY(closeAVIFile)(JNIEnv *env, jobject thiz, jint handle)
{
	opened = 0;
	rs_send(CMD_PLAY_CLOSE, NULL, 0);
}
