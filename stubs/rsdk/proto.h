/* Stand-in for the vendor SDK's wire protocol: the small protocol the SDK stand-in (librsdk-shared.so) and the
 * camera device / P2P server stand-in (dvrdevice) speak over loopback TCP and UDP. Both sides include this file.
 * A message is a header {int32 cmd, int32 len} (host byte order: both ends run on this machine) and len payload
 * bytes: an int32 array, NUL-separated strings, or raw bytes. A UDP datagram holds exactly one message.
 * Command ids: 0-99 core (here); 100-199 live view/recording/snapshots; 200-299 device recordings and remote
 * playback; 300-399 camera settings. Each feature defines its own ids in its own header. */
#ifndef PROTO_H
#define PROTO_H
#include <pthread.h>
#include <netinet/in.h>

enum {
	CMD_GONE = 0,      /* pseudo command, never sent: the link closed (each side dispatches it locally) */
	CMD_HELLO = 1,     /* client -> device: log in; reply int[1] {0} */
	CMD_CHANNELS = 2,  /* client -> device; reply int[] width,height per channel */
	P2P_LOGIN = 10,    /* client -> P2P server; reply int[1] {0} */
	P2P_LOOKUP = 11,   /* client -> P2P server: string name; reply strings status, ip, port (status 0 or UDF_ERR_*) */
	P2P_PUBDEMO = 12,  /* client -> P2P server; reply strings name, nickname, ... (empty when none) */
	UDP_LANSEARCH = 20, /* probe datagram; each device answers UDP_LANFOUND "p2pname|ip|port" */
	UDP_LANFOUND = 21,
	UDP_SMARTCFG = 22, /* strings ssid, key, type; an unconfigured device takes them and answers UDP_SMARTOK name */
	UDP_SMARTOK = 23,
};

#define MSG_MAX (16 << 20)

typedef struct { int fd; pthread_mutex_t lock; } link_t; /* a TCP link; lock serialises writers */

int msg_send(link_t *l, int cmd, const void *p, int len);
int msg_send_strs(link_t *l, int cmd, char **v, int n);
/* Reads one message; *p is malloc'd with 8 zero bytes after the payload (so NUL-terminated; caller frees). Returns 0, or -1 on EOF/error. */
int msg_recv(int fd, int *cmd, char **p, int *len);
/* Splits a NUL-separated string list in place; returns the count (at most max). */
int split_strs(char *p, int len, char **out, int max);
/* Joins strings into buf as NUL-separated list; returns the length. */
int join_strs(char *buf, int size, char **v, int n);
int udp_send(int fd, const struct sockaddr_in *to, int cmd, const void *p, int len);
int udp_recv(int fd, int *cmd, char *buf, int size, struct sockaddr_in *from); /* returns payload length or -1 */
/* "ip:port" (ip numeric or localhost) to a sockaddr_in; fails (-1) for anything but a loopback address. */
int loopback_addr(const char *addr, struct sockaddr_in *sin);
int tcp_connect(const char *addr, int timeout_ms);
int tcp_listen(const char *addr);      /* returns fd; port 0 picks a free port */
int udp_bind(const char *addr);
int sock_port(int fd);

#endif
