/* Device stand-in: its recordings (AVI files named yyyyMMdd_HHmmss_chN.avi in the folder given by records=DIR, see
 * rsdk/records.h), the days and files it reports, and playing one recording to a client in real time.
 * Control: "samples DEVICE N [yyyyMMdd]" records N sample recordings (3 s of its own frames) per channel of that day
 * (default today). */
#include "frames.h"
#include "../rsdk/avi.h"
#include "../rsdk/records.h"
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static int record_name(const char *name, int *day, int *ch)
{
	int n = 0;
	sscanf(name, "%8d_%*6d_ch%d.avi%n", day, ch, &n);
	return n && !name[n] ? 0 : -1;
}

/* The recordings' names in sorted order (freed by the caller); n gets the count. */
static struct dirent **records(device_t *d, int *n)
{
	struct dirent **list = NULL;
	*n = *d->records ? scandir(d->records, &list, NULL, alphasort) : 0;
	if (*n < 0) *n = 0;
	return list;
}

static void on_days_or_files(client_t *c, int cmd, char *p, int len)
{
	int n, k = 0, day, ch, last = 0;
	struct dirent **list = records(c->dev, &n);
	char **v = malloc((n + 1) * sizeof *v), (*days)[9] = malloc((n + 1) * 9);
	for (int i = 0; i < n; i++) {
		if (!record_name(list[i]->d_name, &day, &ch)) {
			if (cmd == CMD_REC_FILES && len >= 8 && day == ((int *)p)[0] && ch == ((int *)p)[1]) v[k++] = list[i]->d_name;
			else if (cmd == CMD_REC_DAYS && day != last) sprintf(v[k] = days[k], "%08d", last = day), k++;
		}
	}
	client_strs(c, cmd, v, k);
	for (int i = 0; i < n; i++) free(list[i]);
	free(list);
	free(v);
	free(days);
}

typedef struct {
	client_t *c;
	avi_t *avi;
	pthread_t t;
	pthread_mutex_t m;
	pthread_cond_t cv;
	int frame, playing, show, quit;
} player_t;

/* Sends frames from the current one on: at the frame rate while playing, one at once after a seek; stops at the end. */
static void *play(void *arg)
{
	player_t *pl = arg;
	unsigned char *jpeg;
	pthread_mutex_lock(&pl->m);
	for (;;) {
		while (!pl->quit && !pl->show && !(pl->playing && pl->frame < pl->avi->frames)) pthread_cond_wait(&pl->cv, &pl->m);
		if (pl->quit) break;
		int f = pl->frame++, len = avi_frame(pl->avi, f, &jpeg);
		pl->show = 0;
		pthread_mutex_unlock(&pl->m);
		if (len >= 0) {
			char *msg = malloc(len + 4);
			*(int *)msg = f / pl->avi->fps;
			memcpy(msg + 4, jpeg, len);
			client_send(pl->c, CMD_PLAY_FRAME, msg, len + 4);
			free(msg);
			free(jpeg);
		}
		if (pl->playing) usleep(1000000 / pl->avi->fps);
		pthread_mutex_lock(&pl->m);
	}
	pthread_mutex_unlock(&pl->m);
	return NULL;
}

static void close_player(client_t *c)
{
	player_t *pl = c->ext[1];
	if (!pl) return;
	pthread_mutex_lock(&pl->m);
	pl->quit = 1;
	pthread_cond_signal(&pl->cv);
	pthread_mutex_unlock(&pl->m);
	pthread_join(pl->t, NULL);
	avi_close(pl->avi);
	free(pl);
	c->ext[1] = NULL;
}

static void on_play(client_t *c, int cmd, char *p, int len)
{
	player_t *pl = c->ext[1];
	char path[1024];
	int day, ch;
	avi_t *avi;
	if (cmd == CMD_PLAY_OPEN || cmd == CMD_PLAY_CLOSE || cmd == CMD_GONE) close_player(c);
	if (cmd == CMD_PLAY_OPEN) {
		snprintf(path, sizeof path, "%s/%s", c->dev->records, p);
		if (!*c->dev->records || record_name(p, &day, &ch) || !(avi = avi_open(path)) || !avi->frames || !avi->fps) {
			int failed = -1;
			client_ints(c, cmd, &failed, 1);
			return;
		}
		int info[4] = { avi->w, avi->h, (avi->frames - 1) / avi->fps, 0 };
		pl = c->ext[1] = calloc(1, sizeof *pl);
		pl->c = c;
		pl->avi = avi;
		pthread_mutex_init(&pl->m, NULL);
		pthread_cond_init(&pl->cv, NULL);
		pthread_create(&pl->t, NULL, play, pl);
		client_ints(c, cmd, info, 4);
	} else if (pl && cmd >= CMD_PLAY_START && cmd <= CMD_PLAY_SEEK) {
		pthread_mutex_lock(&pl->m);
		if (cmd == CMD_PLAY_SEEK && len >= 4) {
			pl->frame = *(int *)p * pl->avi->fps;
			if (pl->frame >= pl->avi->frames) pl->frame = pl->avi->frames - 1;
			pl->show = 1;
		} else pl->playing = cmd != CMD_PLAY_PAUSE;
		pthread_cond_signal(&pl->cv);
		pthread_mutex_unlock(&pl->m);
	}
}

static const dev_handler records_handlers[] = { { CMD_REC_DAYS, on_days_or_files }, { CMD_REC_FILES, on_days_or_files },
	{ CMD_PLAY_OPEN, on_play }, { CMD_PLAY_START, on_play }, { CMD_PLAY_PAUSE, on_play }, { CMD_PLAY_RESUME, on_play },
	{ CMD_PLAY_SEEK, on_play }, { CMD_PLAY_CLOSE, on_play }, { CMD_GONE, on_play } };
DEV_HANDLERS(records_handlers)

static int ctl_samples(device_t *d, const char *arg)
{
	char path[1024];
	unsigned char *jpeg;
	time_t now = time(NULL);
	int n = 0, day = 0, w, h;
	strftime(path, sizeof path, "%Y%m%d", localtime(&now));
	day = atoi(path);
	if (sscanf(arg, "%d %d", &n, &day) < 1 || !*d->records) return -1;
	for (int ch = 0; ch < d->nch; ch++)
		for (int i = 0; i < n; i++) {
			dev_stream_size(d, ch, 0, &w, &h);
			snprintf(path, sizeof path, "%s/%08d_%02d0000_ch%d.avi", d->records, day, 8 + i, ch);
			avi_t *a = avi_create(path, w, h, DEV_FPS);
			if (!a) return -1;
			for (int f = 0; f < 3 * DEV_FPS; f++) {
				int len = dev_frame_jpeg(d, ch, 0, f, &jpeg);
				avi_add(a, jpeg, len);
				free(jpeg);
			}
			avi_close(a);
		}
	return 0;
}

static const dev_control records_controls[] = { { "samples", ctl_samples } };
DEV_CONTROLS(records_controls)
