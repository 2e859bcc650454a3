/* Stand-in for the camera devices and the vendor's P2P server: one program, loopback only.
 *   dvrdevice [-s P2PADDR] [-u UDPADDR] DEVICE...
 *   -s   P2P server TCP address (default 127.0.0.1:5190; port 0 picks a free port)
 *   -u   LAN search / smart config UDP address (default 127.0.0.1:5192)
 *   DEVICE  NAME:NICKNAME:WxH[,WxH...][:FLAG...]  one entry per device, channels with their sizes
 *   FLAG    pubdemo | battery | unconfigured (waits for smart config, then takes NAME and registers) |
 *           offline (known to the P2P server, not running) | port=N (TCP port, default free) | records=DIR
 * Prints "ready server=PORT udp=PORT NAME=PORT ..." once serving; reads control lines "COMMAND DEVICE [ARG]" from
 * stdin (drop DEVICE: close its client links), answering each with "ok" or "error"; exits when stdin closes or on
 * SIGTERM. */
#include "device.h"
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

device_t *devices[64];
int ndevices;
static dev_handler handlers[256];
static int nhandlers;
static dev_control controls[64];
static int ncontrols;

void dev_register(const dev_handler *t, int n)
{
	while (n--) handlers[nhandlers++] = *t++;
}

void dev_register_controls(const dev_control *t, int n)
{
	while (n--) controls[ncontrols++] = *t++;
}

int client_send(client_t *c, int cmd, const void *p, int len) { return msg_send(&c->link, cmd, p, len); }
int client_ints(client_t *c, int cmd, const int *v, int n) { return msg_send(&c->link, cmd, v, n * 4); }
int client_strs(client_t *c, int cmd, char **v, int n) { return msg_send_strs(&c->link, cmd, v, n); }

struct setting { struct setting *next; char key[32]; int v[]; };

int *dev_ints(device_t *d, const char *key, int n, const int *defaults)
{
	struct setting *s;
	pthread_mutex_lock(&d->lock);
	for (s = d->settings; s && strcmp(s->key, key); s = s->next);
	if (!s) {
		s = calloc(1, sizeof *s + n * sizeof(int));
		snprintf(s->key, sizeof s->key, "%s", key);
		if (defaults) memcpy(s->v, defaults, n * sizeof(int));
		s->next = d->settings;
		d->settings = s;
	}
	pthread_mutex_unlock(&d->lock);
	return s->v;
}

void dev_drop_clients(device_t *d)
{
	pthread_mutex_lock(&d->lock);
	for (client_t *c = d->clients; c; c = c->next) shutdown(c->link.fd, SHUT_RDWR);
	pthread_mutex_unlock(&d->lock);
}

device_t *dev_find(const char *name)
{
	for (int i = 0; i < ndevices; i++)
		if (!strcmp(devices[i]->name, name)) return devices[i];
	return NULL;
}

static void dispatch(client_t *c, int cmd, char *p, int len)
{
	int done = 0;
	for (int i = 0; i < nhandlers; i++)
		if (handlers[i].cmd == cmd) { handlers[i].fn(c, cmd, p, len); done = 1; }
	if (!done && cmd != CMD_GONE) fprintf(stderr, "dvrdevice %s: unknown command %d\n", c->dev->name, cmd);
}

static void *client_main(void *arg)
{
	client_t *c = arg, **pp;
	device_t *d = c->dev;
	int cmd, len;
	char *p;
	while (!msg_recv(c->link.fd, &cmd, &p, &len)) {
		dispatch(c, cmd, p, len);
		free(p);
	}
	dispatch(c, CMD_GONE, NULL, 0);
	pthread_mutex_lock(&d->lock);
	for (pp = &d->clients; *pp != c; pp = &(*pp)->next);
	*pp = c->next;
	pthread_mutex_unlock(&d->lock);
	close(c->link.fd);
	free(c);
	return NULL;
}

static void spawn(void *(*fn)(void *), void *arg)
{
	pthread_t t;
	pthread_create(&t, NULL, fn, arg);
	pthread_detach(t);
}

static void *device_accept(void *arg)
{
	device_t *d = arg;
	for (;;) {
		int fd = accept(d->listen_fd, NULL, NULL);
		if (fd < 0) continue;
		client_t *c = calloc(1, sizeof *c);
		c->dev = d;
		c->link.fd = fd;
		pthread_mutex_init(&c->link.lock, NULL);
		pthread_mutex_lock(&d->lock);
		c->next = d->clients;
		d->clients = c;
		pthread_mutex_unlock(&d->lock);
		spawn(client_main, c);
	}
	return NULL;
}

static void on_hello(client_t *c, int cmd, char *p, int len)
{
	int ok = 0;
	client_ints(c, cmd, &ok, 1);
}

static void on_channels(client_t *c, int cmd, char *p, int len)
{
	int v[MAXCH * 2];
	for (int i = 0; i < c->dev->nch; i++) {
		v[2 * i] = c->dev->ch[i].w;
		v[2 * i + 1] = c->dev->ch[i].h;
	}
	client_ints(c, cmd, v, c->dev->nch * 2);
}

static const dev_handler core_handlers[] = { { CMD_HELLO, on_hello }, { CMD_CHANNELS, on_channels } };
DEV_HANDLERS(core_handlers)

static int ctl_drop(device_t *d, const char *arg)
{
	dev_drop_clients(d);
	return 0;
}

static const dev_control core_controls[] = { { "drop", ctl_drop } };
DEV_CONTROLS(core_controls)

/* The P2P server: a device is known once configured, online while it says so; clients look names up. */
static void *server_conn(void *arg)
{
	link_t l = { (int)(long)arg, PTHREAD_MUTEX_INITIALIZER };
	int cmd, len;
	char *p;
	while (!msg_recv(l.fd, &cmd, &p, &len)) {
		if (cmd == P2P_LOGIN) {
			int ok = 0;
			msg_send(&l, cmd, &ok, 4);
		} else if (cmd == P2P_LOOKUP) {
			device_t *d = dev_find(p);
			char status[16], port[16], *v[3] = { status, "127.0.0.1", port };
			snprintf(status, sizeof status, "%d", !d || !d->configured ? -100001 : !d->online ? -100000 : 0);
			snprintf(port, sizeof port, "%d", d ? d->port : 0);
			msg_send_strs(&l, cmd, v, 3);
		} else if (cmd == P2P_PUBDEMO) {
			char *v[128];
			int n = 0;
			for (int i = 0; i < ndevices; i++)
				if (devices[i]->pubdemo && devices[i]->configured) {
					v[n++] = devices[i]->name;
					v[n++] = devices[i]->nick;
				}
			msg_send_strs(&l, cmd, v, n);
		}
		free(p);
	}
	close(l.fd);
	return NULL;
}

static void *server_accept(void *arg)
{
	for (;;) {
		int fd = accept((int)(long)arg, NULL, NULL);
		if (fd >= 0) spawn(server_conn, (void *)(long)fd);
	}
	return NULL;
}

/* LAN search probes and smart config datagrams on the UDP address. */
static void *udp_main(void *arg)
{
	int fd = (int)(long)arg, cmd, n;
	char buf[1024], out[256], *v[3];
	struct sockaddr_in from;
	for (;;) {
		if ((n = udp_recv(fd, &cmd, buf, sizeof buf, &from)) < 0) continue;
		for (int i = 0; i < ndevices; i++) {
			device_t *d = devices[i];
			if (d->listen_fd < 0) continue;
			pthread_mutex_lock(&d->lock);
			if (cmd == UDP_LANSEARCH && d->configured) {
				snprintf(out, sizeof out, "%s|127.0.0.1|%d", d->name, d->port);
				udp_send(fd, &from, UDP_LANFOUND, out, strlen(out) + 1);
			} else if (cmd == UDP_SMARTCFG && !d->configured && split_strs(buf, n, v, 3) >= 2 && *v[0] && *v[1]) {
				snprintf(d->ssid, sizeof d->ssid, "%s", v[0]);
				snprintf(d->key, sizeof d->key, "%s", v[1]);
				d->configured = d->online = 1;
				fprintf(stderr, "dvrdevice %s: configured for %s\n", d->name, d->ssid);
				udp_send(fd, &from, UDP_SMARTOK, d->name, strlen(d->name) + 1);
			}
			pthread_mutex_unlock(&d->lock);
		}
	}
	return NULL;
}

static void usage(void)
{
	fprintf(stderr, "usage: dvrdevice [-s 127.0.0.1:PORT] [-u 127.0.0.1:PORT] NAME:NICKNAME:WxH[,WxH...][:pubdemo|:battery|"
		":unconfigured|:offline|:port=N|:records=DIR]...\n");
	exit(2);
}

static device_t *parse_device(char *s)
{
	device_t *d = calloc(1, sizeof *d);
	pthread_mutexattr_t ma;
	char *f[16], *tok;
	int n = 0;
	while (n < 16 && (tok = strsep(&s, ":"))) f[n++] = tok;
	if (n < 3) usage();
	snprintf(d->name, sizeof d->name, "%s", f[0]);
	snprintf(d->nick, sizeof d->nick, "%s", f[1]);
	for (char *c = f[2], *t; (t = strsep(&c, ",")) && d->nch < MAXCH; d->nch++)
		if (sscanf(t, "%dx%d", &d->ch[d->nch].w, &d->ch[d->nch].h) != 2) usage();
	d->configured = d->online = 1;
	for (int i = 3; i < n; i++) {
		if (!strcmp(f[i], "pubdemo")) d->pubdemo = 1;
		else if (!strcmp(f[i], "battery")) d->battery = 1;
		else if (!strcmp(f[i], "unconfigured")) d->configured = d->online = 0;
		else if (!strcmp(f[i], "offline")) d->online = 0, d->listen_fd = -1;
		else if (!strncmp(f[i], "port=", 5)) d->port = atoi(f[i] + 5);
		else if (!strncmp(f[i], "records=", 8)) snprintf(d->records, sizeof d->records, "%s", f[i] + 8);
		else usage();
	}
	pthread_mutexattr_init(&ma);
	pthread_mutexattr_settype(&ma, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&d->lock, &ma);
	return d;
}

int main(int argc, char **argv)
{
	const char *server = "127.0.0.1:5190", *udp = "127.0.0.1:5192";
	char addr[64], line[512];
	int opt, sfd, ufd;
	signal(SIGPIPE, SIG_IGN);
	while ((opt = getopt(argc, argv, "s:u:")) != -1) {
		if (opt == 's') server = optarg;
		else if (opt == 'u') udp = optarg;
		else usage();
	}
	for (; optind < argc && ndevices < 64; optind++) devices[ndevices++] = parse_device(argv[optind]);
	if ((sfd = tcp_listen(server)) < 0 || (ufd = udp_bind(udp)) < 0) {
		fprintf(stderr, "dvrdevice: cannot bind %s / %s (loopback addresses only)\n", server, udp);
		return 1;
	}
	spawn(server_accept, (void *)(long)sfd);
	spawn(udp_main, (void *)(long)ufd);
	printf("ready server=%d udp=%d", sock_port(sfd), sock_port(ufd));
	for (int i = 0; i < ndevices; i++) {
		device_t *d = devices[i];
		if (d->listen_fd == 0) {
			snprintf(addr, sizeof addr, "127.0.0.1:%d", d->port);
			if ((d->listen_fd = tcp_listen(addr)) < 0) {
				fprintf(stderr, "dvrdevice: cannot listen on %s\n", addr);
				return 1;
			}
			d->port = sock_port(d->listen_fd);
			spawn(device_accept, d);
		}
		printf(" %s=%d", d->name, d->port);
	}
	printf("\n");
	fflush(stdout);
	while (fgets(line, sizeof line, stdin)) {
		char name[64] = "", dev[64] = "", arg[256] = "";
		int r = -1;
		sscanf(line, "%63s %63s %255[^\n]", name, dev, arg);
		device_t *d = dev_find(dev);
		for (int i = 0; i < ncontrols; i++)
			if (d && !strcmp(controls[i].name, name)) r = controls[i].fn(d, arg);
		printf(r ? "error\n" : "ok\n");
		fflush(stdout);
	}
	return 0;
}
