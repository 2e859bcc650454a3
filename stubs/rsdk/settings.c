/* Stand-in for the camera vendor's SDK, camera settings: the natives of CameraSetActivity and its screens. A get asks
 * the connected device (stubs/device/settings.c) and its answer goes to the screen that asked; a set sends the values
 * and the device's ok flag comes back the same way; the audio coefficient calls wait for the answer and return it. */
#include "rsdk.h"
#include "settings.h"
#include <errno.h>
#include <time.h>

enum { JNI_SDINFOUPDATE_ID = 110, JNI_SDFORMAT_ID, JNI_SDREMOVE_ID, JNI_REQCAMERAVIEW_ID, JNI_SETCAMERAVIEW_ID,
	JNI_REQTZINFO_ID, JNI_SETTZINFO_ID, JNI_REBOOTIPC_ID, JNI_REQVEINFO_ID, JNI_SETVEINFO_ID,
	JNI_REQGETAUDIOPARAM_ID = 122, JNI_REQSETAUDIOPARAM_ID, JNI_REQGETRECORDPLAN_ID, JNI_REQSETRECORDPLAN_ID,
	JNI_REQGETMOTIONAREA_ID, JNI_REQSETMOTIONAREA_ID, JNI_REQGETDEVICESTATUS_ID };

static const int whats[][2] = { { CMD_VE_GET, JNI_REQVEINFO_ID }, { CMD_VE_SET, JNI_SETVEINFO_ID },
	{ CMD_TZ_GET, JNI_REQTZINFO_ID }, { CMD_TZ_SET, JNI_SETTZINFO_ID }, { CMD_VIEW_GET, JNI_REQCAMERAVIEW_ID },
	{ CMD_VIEW_SET, JNI_SETCAMERAVIEW_ID }, { CMD_AUDIO_GET, JNI_REQGETAUDIOPARAM_ID }, { CMD_AUDIO_SET, JNI_REQSETAUDIOPARAM_ID },
	{ CMD_PLAN_GET, JNI_REQGETRECORDPLAN_ID }, { CMD_PLAN_SET, JNI_REQSETRECORDPLAN_ID }, { CMD_MOTION_GET, JNI_REQGETMOTIONAREA_ID },
	{ CMD_MOTION_SET, JNI_REQSETMOTIONAREA_ID }, { CMD_STATUS, JNI_REQGETDEVICESTATUS_ID }, { CMD_SDINFO, JNI_SDINFOUPDATE_ID },
	{ CMD_SDFORMAT, JNI_SDFORMAT_ID }, { CMD_SDREMOVE, JNI_SDREMOVE_ID }, { CMD_REBOOT, JNI_REBOOTIPC_ID } };

static int what_of(int cmd)
{
	int i = 0;
	while (whats[i][0] != cmd) i++;
	return whats[i][1];
}

static jint ask(JNIEnv *env, jobject thiz, int cmd, const int *v, int n)
{
	rs_target(env, thiz, what_of(cmd));
	return rs_send_ints(cmd, v, n);
}

static jint ask_array(JNIEnv *env, jobject thiz, int cmd, jintArray a)
{
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	jint r = ask(env, thiz, cmd, v, (*env)->GetArrayLength(env, a));
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
	return r;
}

#define GET(cls, m, cmd) JNIEXPORT jint JNICALL JNI_NAME(cls, m)(JNIEnv *env, jobject thiz) { return ask(env, thiz, cmd, NULL, 0); }
GET(CameraDeviceStatusActivity, getCameraStatusInfo, CMD_STATUS)
GET(SDCardCfgActivity, getSDInfo, CMD_SDINFO)
GET(SDCardCfgActivity, SDFormat, CMD_SDFORMAT)
GET(SDCardCfgActivity, SDRemove, CMD_SDREMOVE)
GET(CameraVideoEncodeParamCfgActivity, getVideoParamInfo, CMD_VE_GET)
GET(CameratimezoneCfgActivity, gettzInfo, CMD_TZ_GET)
GET(CameraViewCfgActivity, getCameraViewInfo, CMD_VIEW_GET)
GET(CamerAudioCfgActivity, getAudioParamInfo, CMD_AUDIO_GET)
GET(CameraRecordCfgActivity, getAVRecordPlanInfo, CMD_PLAN_GET)
GET(CameraVideoMotionDetectActivity, getVideoMotionAreaInfo, CMD_MOTION_GET)
GET(CameraSetActivity, rebootipc, CMD_REBOOT)

#define SET2(cls, m, cmd) JNIEXPORT jint JNICALL JNI_NAME(cls, m)(JNIEnv *env, jobject thiz, jint a, jint b) \
	{ int v[2] = { a, b }; return ask(env, thiz, cmd, v, 2); }
SET2(CameratimezoneCfgActivity, settzInfo, CMD_TZ_SET)
SET2(CameraViewCfgActivity, setCameraViewInfo, CMD_VIEW_SET)

#define SET8(cls, m, cmd) JNIEXPORT jint JNICALL JNI_NAME(cls, m)(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jint d, \
	jint e, jint f, jint g, jint h) { int v[8] = { a, b, c, d, e, f, g, h }; return ask(env, thiz, cmd, v, 8); }
SET8(CameraVideoEncodeParamCfgActivity, setVideoParamInfo, CMD_VE_SET)
SET8(CamerAudioCfgActivity, setAudioParamInfo, CMD_AUDIO_SET)

JNIEXPORT jint JNICALL JNI_NAME(CameraRecordCfgActivity, setAVRecordPlanInfo)(JNIEnv *env, jobject thiz, jintArray a)
{
	return ask_array(env, thiz, CMD_PLAN_SET, a);
}

JNIEXPORT jint JNICALL JNI_NAME(CameraVideoMotionDetectActivity, setVideoMotionAreaInfo)(JNIEnv *env, jobject thiz, jintArray a)
{
	return ask_array(env, thiz, CMD_MOTION_SET, a);
}

/* The coefficient: one request at a time, answered on the reader thread; -1 when the device does not answer in 3 s. */
static pthread_mutex_t sync_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sync_cond = PTHREAD_COND_INITIALIZER;
static int sync_cmd, sync_value;

static jint ask_sync(int cmd, const int *v, int n)
{
	struct timespec t;
	int r;
	clock_gettime(CLOCK_REALTIME, &t);
	t.tv_sec += 3;
	pthread_mutex_lock(&sync_lock);
	sync_cmd = cmd;
	if (!rs_send_ints(cmd, v, n))
		while (sync_cmd == cmd && pthread_cond_timedwait(&sync_cond, &sync_lock, &t) != ETIMEDOUT);
	r = sync_cmd == cmd ? -1 : sync_value;
	sync_cmd = 0;
	pthread_mutex_unlock(&sync_lock);
	return r;
}

JNIEXPORT jint JNICALL JNI_NAME(CamerAudioCfgActivity, getAudioCoeffValue)(JNIEnv *env, jobject thiz)
{
	return ask_sync(CMD_COEFF_GET, NULL, 0);
}

/* Returns the device's ok flag (1 ok, 0 refused), -1 without an answer. */
JNIEXPORT jint JNICALL JNI_NAME(CamerAudioCfgActivity, setAudioCoeffValue)(JNIEnv *env, jobject thiz, jint n)
{
	return ask_sync(CMD_COEFF_SET, &n, 1);
}

static void on_sync(JNIEnv *env, int cmd, char *p, int len)
{
	pthread_mutex_lock(&sync_lock);
	if (cmd == sync_cmd && len >= 4) {
		sync_value = *(int *)p;
		sync_cmd = -1;
		pthread_cond_broadcast(&sync_cond);
	}
	pthread_mutex_unlock(&sync_lock);
}

static void on_ints(JNIEnv *env, int cmd, char *p, int len) { rs_reply_ints(env, what_of(cmd), (int *)p, len / 4); }

static void on_status(JNIEnv *env, int cmd, char *p, int len)
{
	char *v[10];
	rs_reply_strs(env, JNI_REQGETDEVICESTATUS_ID, v, split_strs(p, len, v, 10));
}

static const rs_handler settings_handlers[] = {
	{ CMD_VE_GET, on_ints }, { CMD_VE_SET, on_ints }, { CMD_TZ_GET, on_ints }, { CMD_TZ_SET, on_ints },
	{ CMD_VIEW_GET, on_ints }, { CMD_VIEW_SET, on_ints }, { CMD_AUDIO_GET, on_ints }, { CMD_AUDIO_SET, on_ints },
	{ CMD_PLAN_GET, on_ints }, { CMD_PLAN_SET, on_ints }, { CMD_MOTION_GET, on_ints }, { CMD_MOTION_SET, on_ints },
	{ CMD_SDINFO, on_ints }, { CMD_SDFORMAT, on_ints }, { CMD_SDREMOVE, on_ints }, { CMD_REBOOT, on_ints },
	{ CMD_COEFF_GET, on_sync }, { CMD_COEFF_SET, on_sync }, { CMD_STATUS, on_status },
};
RS_HANDLERS(settings_handlers)
