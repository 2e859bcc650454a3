/* Stand-in for the camera device, camera settings: the settings it keeps in memory (plain defaults; a set is seen by
 * the next get), its status, its SD card (the records folder: sizes from statvfs, format empties it, remove marks the
 * card absent) and reboot (drops every link and serves nobody for a second). Protocol: rsdk/settings.h. */
#include "device.h"
#include "../rsdk/settings.h"
#include <ftw.h>
#include <stdio.h>
#include <string.h>
#include <sys/statvfs.h>
#include <unistd.h>

static const int ve[8] = { 1282, 15, 0, 1024, 1281, 15, 0, 512 }, tz[2] = { 0, 20 }, audio[9] = { 0, 80, 80, 1, 8000, 16, 64, 1, 1 },
	coeff[1] = { 50 }, plan[340] = { 1, 1, 1, 600 }, motion[245] = { 1, 0, 1, 10, 0 }, present[1] = { 1 };
/* get command (set = get + 1), setting, its length, the length a set carries */
static const struct { int cmd; const char *key; int n, setn; const int *def; } tab[] = {
	{ CMD_VE_GET, "ve", 8, 8, ve }, { CMD_TZ_GET, "tz", 2, 2, tz }, { CMD_VIEW_GET, "view", 2, 2, NULL },
	{ CMD_AUDIO_GET, "audio", 9, 8, audio }, { CMD_COEFF_GET, "coeff", 1, 1, coeff }, { CMD_PLAN_GET, "plan", 340, 340, plan },
	{ CMD_MOTION_GET, "motion", 245, 245, motion },
};

static void on_setting(client_t *c, int cmd, char *p, int len)
{
	device_t *d = c->dev;
	int i = 0, *v, ok;
	while (cmd != tab[i].cmd && cmd != tab[i].cmd + 1) i++;
	v = dev_ints(d, tab[i].key, tab[i].n, tab[i].def);
	ok = len == tab[i].setn * 4;
	pthread_mutex_lock(&d->lock);
	if (cmd == tab[i].cmd) client_ints(c, cmd, v, tab[i].n);
	else {
		if (ok) memcpy(v, p, len);
		client_ints(c, cmd, &ok, 1);
	}
	pthread_mutex_unlock(&d->lock);
}

static void on_status(client_t *c, int cmd, char *p, int len)
{
	device_t *d = c->dev;
	char mac[32], *v[10] = { "IPC", d->nick, d->name, "HW1.0", "SW1.0", mac, "127.0.0.1", "2", "0", "1" };
	snprintf(mac, sizeof mac, "02:00:00:00:%02x:%02x", d->port >> 8 & 255, d->port & 255);
	client_strs(c, cmd, v, d->battery ? 10 : 8);
}

static void sd_info(client_t *c)
{
	struct statvfs s;
	int v[3] = { 0, 0, 0 };
	if (*dev_ints(c->dev, "sd", 1, present) && *c->dev->records && !statvfs(c->dev->records, &s)) {
		v[0] = 1;
		v[1] = (long long)s.f_blocks * s.f_frsize >> 20;
		v[2] = (long long)s.f_bavail * s.f_frsize >> 20;
	}
	client_ints(c, CMD_SDINFO, v, 3);
}

static const char *records_root;
static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *f)
{
	return strcmp(path, records_root) ? remove(path) : 0;
}

static void on_sd(client_t *c, int cmd, char *p, int len)
{
	device_t *d = c->dev;
	int *sd = dev_ints(d, "sd", 1, present), ok = *sd && *d->records;
	pthread_mutex_lock(&d->lock);
	if (ok && cmd == CMD_SDFORMAT) {
		records_root = d->records;
		ok = !nftw(d->records, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
	} else if (ok && cmd == CMD_SDREMOVE) *sd = 0;
	pthread_mutex_unlock(&d->lock);
	if (cmd != CMD_SDINFO) client_ints(c, cmd, &ok, 1);
	sd_info(c);
}

/* Answers, then holds the device (no client is served, its accept waits) while it drops its links and restarts. */
static void on_reboot(client_t *c, int cmd, char *p, int len)
{
	int ok = 1;
	client_ints(c, cmd, &ok, 1);
	pthread_mutex_lock(&c->dev->lock);
	dev_drop_clients(c->dev);
	sleep(1);
	pthread_mutex_unlock(&c->dev->lock);
}

static const dev_handler settings_handlers[] = {
	{ CMD_VE_GET, on_setting }, { CMD_VE_SET, on_setting }, { CMD_TZ_GET, on_setting }, { CMD_TZ_SET, on_setting },
	{ CMD_VIEW_GET, on_setting }, { CMD_VIEW_SET, on_setting }, { CMD_AUDIO_GET, on_setting }, { CMD_AUDIO_SET, on_setting },
	{ CMD_COEFF_GET, on_setting }, { CMD_COEFF_SET, on_setting }, { CMD_PLAN_GET, on_setting }, { CMD_PLAN_SET, on_setting },
	{ CMD_MOTION_GET, on_setting }, { CMD_MOTION_SET, on_setting }, { CMD_STATUS, on_status }, { CMD_SDINFO, on_sd },
	{ CMD_SDFORMAT, on_sd }, { CMD_SDREMOVE, on_sd }, { CMD_REBOOT, on_reboot },
};
DEV_HANDLERS(settings_handlers)
