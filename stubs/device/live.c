/* Device stand-in, live view: streams a channel's generated frames (frames.c) at DEV_FPS to each client that asked,
 * switches a channel's stream (fluent is refused for a channel narrower than 640, which has no sub stream, and any
 * id but 0 and 1), and keeps the PTZ, audio and talk state each command sets. Control line "live DEVICE CH" answers
 * "stream=S ptz=up|down|left|right|stop pan=P tilt=T audio=on|off|paused talk=0|1 ok". */
#include "frames.h"
#include "../rsdk/live.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { pthread_t thread; volatile int stop; volatile unsigned on; int n[MAXCH]; } viewer_t; /* on: channel bits */

enum { MOVING, PAN, TILT, AUDIO, PAUSED, TALK, NSTATE }; /* "liveCH" ints; MOVING 0 stop, else code + 1 */

static int *state(device_t *d, int ch)
{
	char key[16];
	snprintf(key, sizeof key, "live%d", ch);
	return dev_ints(d, key, NSTATE, NULL);
}

static void *stream(void *arg)
{
	client_t *c = arg;
	viewer_t *v = c->ext[0];
	device_t *d = c->dev;
	unsigned char *jpeg, *buf;
	while (!v->stop) {
		for (int ch = 0; ch < d->nch; ch++) {
			if (!(v->on >> ch & 1)) continue;
			int hd[3] = { ch }, len = dev_frame_jpeg(d, ch, d->ch[ch].stream, v->n[ch]++, &jpeg);
			dev_stream_size(d, ch, d->ch[ch].stream, &hd[1], &hd[2]);
			buf = malloc(12 + len);
			memcpy(buf, hd, 12);
			memcpy(buf + 12, jpeg, len);
			client_send(c, CMD_LIVE_FRAME, buf, 12 + len);
			free(buf);
			free(jpeg);
		}
		usleep(1000000 / DEV_FPS);
	}
	return NULL;
}

static void on_live(client_t *c, int cmd, char *p, int len)
{
	int ch = ((int *)p)[0];
	viewer_t *v = c->ext[0];
	if (len < 4 || ch < 0 || ch >= c->dev->nch) return;
	if (cmd == CMD_LIVE_STOP) {
		if (v) v->on &= ~(1u << ch);
		return;
	}
	if (!v) {
		c->ext[0] = v = calloc(1, sizeof *v);
		pthread_create(&v->thread, NULL, stream, c);
	}
	v->on |= 1u << ch;
}

static void on_gone(client_t *c, int cmd, char *p, int len)
{
	viewer_t *v = c->ext[0];
	if (!v) return;
	v->stop = 1;
	pthread_join(v->thread, NULL);
	free(v);
}

static void on_stream(client_t *c, int cmd, char *p, int len)
{
	int *a = (int *)p, ch = a[0], id = a[1];
	device_t *d = c->dev;
	int ok = len >= 8 && ch >= 0 && ch < d->nch && (id == 0 || (id == 1 && d->ch[ch].w >= 640));
	int r[3] = { ok, id, ch };
	if (ok) d->ch[ch].stream = id;
	client_ints(c, cmd, r, 3);
}

static void on_control(client_t *c, int cmd, char *p, int len)
{
	int *a = (int *)p, ch = a[0], v = a[1];
	device_t *d = c->dev;
	if (len < 8 || ch < 0 || ch >= d->nch) return;
	int *s = state(d, ch);
	pthread_mutex_lock(&d->lock);
	if (cmd == CMD_PTZ && v >= 0 && v <= 3) {
		s[MOVING] = v + 1;
		s[v < 2 ? TILT : PAN] += v == 0 || v == 3 ? 1 : -1;
	} else if (cmd == CMD_PTZ && v >= 19 && v <= 22) s[MOVING] = 0;
	else if (cmd == CMD_AUDIO) s[AUDIO] = v, s[PAUSED] = 0;
	else if (cmd == CMD_AUDIO_PAUSE) s[PAUSED] = v;
	else if (cmd == CMD_TALK) s[TALK] = v;
	pthread_mutex_unlock(&d->lock);
}

static const dev_handler live_handlers[] = { { CMD_LIVE_START, on_live }, { CMD_LIVE_STOP, on_live }, { CMD_GONE, on_gone },
	{ CMD_STREAM, on_stream }, { CMD_PTZ, on_control }, { CMD_AUDIO, on_control }, { CMD_AUDIO_PAUSE, on_control },
	{ CMD_TALK, on_control } };
DEV_HANDLERS(live_handlers)

static int ctl_live(device_t *d, const char *arg)
{
	static const char *moving[] = { "stop", "up", "down", "left", "right" };
	int ch = atoi(arg);
	if (ch < 0 || ch >= d->nch) return -1;
	int *s = state(d, ch);
	printf("stream=%d ptz=%s pan=%d tilt=%d audio=%s talk=%d ", d->ch[ch].stream, moving[s[MOVING]], s[PAN], s[TILT],
		!s[AUDIO] ? "off" : s[PAUSED] ? "paused" : "on", s[TALK]);
	return 0;
}

static const dev_control live_controls[] = { { "live", ctl_live } };
DEV_CONTROLS(live_controls)
