/* Stand-in for the camera devices and the vendor's P2P server (dvrdevice): what the feature files of the device
 * program share. A feature file adds its commands with a table and one DEV_HANDLERS line:
 *   static void on_get(client_t *c, int cmd, char *p, int len) { client_ints(c, cmd, dev_ints(c->dev, "ve", 8, def), 8); }
 *   static const dev_handler tab[] = { { CMD_X, on_get } };
 *   DEV_HANDLERS(tab)
 * Every handler registered for a cmd runs (CMD_GONE handlers run when a client link closes). Control commands read
 * from stdin ("NAME DEVICE [ARG]", each answered by one line) are added the same way with DEV_CONTROLS. */
#ifndef DEVICE_H
#define DEVICE_H
#include "../rsdk/proto.h"

#define MAXCH 16

typedef struct {
	int w, h;      /* main stream size from the command line */
	int stream;    /* 0 HD, 1 fluent */
} channel_t;

typedef struct device device_t;
typedef struct client client_t;

struct client {
	device_t *dev;
	link_t link;
	void *ext[2];  /* per-client state: [0] live view, [1] records/playback */
	client_t *next;
};

struct device {
	char name[64], nick[64];
	int nch;
	channel_t ch[MAXCH];
	int pubdemo, battery;
	int configured; /* 0: waits for smart config, then takes its name and registers with the P2P server */
	int online;     /* the P2P server sees it online */
	char ssid[64], key[64]; /* credentials got by smart config */
	char records[512];      /* folder of its recordings ("" when not given) */
	int port;               /* TCP port it serves clients on (port-mapped and access point access) */
	int listen_fd;
	pthread_mutex_t lock;   /* guards the fields below and the settings */
	client_t *clients;
	struct setting *settings;
};

extern device_t *devices[];
extern int ndevices;

typedef void (*dev_fn)(client_t *c, int cmd, char *p, int len);
typedef struct { int cmd; dev_fn fn; } dev_handler;
typedef struct { const char *name; int (*fn)(device_t *d, const char *arg); } dev_control; /* 0 -> "ok" */
void dev_register(const dev_handler *t, int n);
void dev_register_controls(const dev_control *t, int n);
#define DEV_HANDLERS(tab) static void __attribute__((constructor)) tab##_register(void) { dev_register(tab, sizeof tab / sizeof *tab); }
#define DEV_CONTROLS(tab) static void __attribute__((constructor)) tab##_register(void) { dev_register_controls(tab, sizeof tab / sizeof *tab); }

int client_send(client_t *c, int cmd, const void *p, int len);
int client_ints(client_t *c, int cmd, const int *v, int n);
int client_strs(client_t *c, int cmd, char **v, int n);
/* The device's named int array setting; made from defaults (or zeros when NULL) on first use. Hold dev->lock
 * while changing it. */
int *dev_ints(device_t *d, const char *key, int n, const int *defaults);
void dev_drop_clients(device_t *d); /* closes every client link (reboot, remove) */
device_t *dev_find(const char *name);

#endif
