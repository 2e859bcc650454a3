/* Stand-in for the vendor SDK's wire protocol (see proto.h): message framing and loopback socket helpers shared by
 * the SDK stand-in and the camera device / P2P server stand-in. */
#include "proto.h"
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int write_all(int fd, const char *p, int n)
{
	while (n > 0) {
		ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR) continue;
		if (w <= 0) return -1;
		p += w; n -= w;
	}
	return 0;
}

static int read_all(int fd, char *p, int n)
{
	while (n > 0) {
		ssize_t r = recv(fd, p, n, 0);
		if (r < 0 && errno == EINTR) continue;
		if (r <= 0) return -1;
		p += r; n -= r;
	}
	return 0;
}

int msg_send(link_t *l, int cmd, const void *p, int len)
{
	int h[2] = { cmd, len }, r;
	pthread_mutex_lock(&l->lock);
	r = write_all(l->fd, (char *)h, sizeof h) || write_all(l->fd, p, len) ? -1 : 0;
	pthread_mutex_unlock(&l->lock);
	return r;
}

int join_strs(char *buf, int size, char **v, int n)
{
	int len = 0;
	for (int i = 0; i < n; i++) {
		int k = strlen(v[i]) + 1;
		if (len + k > size) break;
		memcpy(buf + len, v[i], k);
		len += k;
	}
	return len;
}

int msg_send_strs(link_t *l, int cmd, char **v, int n)
{
	int size = 1;
	for (int i = 0; i < n; i++) size += strlen(v[i]) + 1;
	char *buf = malloc(size);
	int r = msg_send(l, cmd, buf, join_strs(buf, size, v, n));
	free(buf);
	return r;
}

int msg_recv(int fd, int *cmd, char **p, int *len)
{
	int h[2];
	if (read_all(fd, (char *)h, sizeof h) || h[1] < 0 || h[1] > MSG_MAX) return -1;
	*p = calloc(1, h[1] + 8); /* zero padding: a handler may read its first two ints before checking len */
	if (read_all(fd, *p, h[1])) { free(*p); return -1; }
	*cmd = h[0]; *len = h[1];
	return 0;
}

int split_strs(char *p, int len, char **out, int max)
{
	int n = 0;
	for (int i = 0; i < len && n < max; i += strlen(p + i) + 1) out[n++] = p + i;
	return n;
}

int udp_send(int fd, const struct sockaddr_in *to, int cmd, const void *p, int len)
{
	char buf[2048];
	int h[2] = { cmd, len };
	if (len > (int)sizeof buf - 8) return -1;
	memcpy(buf, h, 8);
	memcpy(buf + 8, p, len);
	return sendto(fd, buf, 8 + len, 0, (const struct sockaddr *)to, sizeof *to) < 0 ? -1 : 0;
}

int udp_recv(int fd, int *cmd, char *buf, int size, struct sockaddr_in *from)
{
	char d[2048];
	socklen_t fl = sizeof *from;
	int h[2];
	ssize_t n = recvfrom(fd, d, sizeof d, 0, (struct sockaddr *)from, &fl);
	if (n < 8) return -1;
	memcpy(h, d, 8);
	if (h[1] < 0 || h[1] != n - 8 || h[1] >= size) return -1;
	memcpy(buf, d + 8, h[1]);
	buf[h[1]] = 0;
	*cmd = h[0];
	return h[1];
}

int loopback_addr(const char *addr, struct sockaddr_in *sin)
{
	char host[64];
	const char *c = strrchr(addr, ':');
	if (!c || c - addr >= (int)sizeof host) return -1;
	memcpy(host, addr, c - addr);
	host[c - addr] = 0;
	memset(sin, 0, sizeof *sin);
	sin->sin_family = AF_INET;
	sin->sin_port = htons(atoi(c + 1));
	if (!strcmp(host, "localhost")) strcpy(host, "127.0.0.1");
	if (inet_pton(AF_INET, host, &sin->sin_addr) != 1) return -1;
	return (ntohl(sin->sin_addr.s_addr) >> 24) == 127 ? 0 : -1; /* never anything but this machine */
}

int tcp_connect(const char *addr, int timeout_ms)
{
	struct sockaddr_in sin;
	if (loopback_addr(addr, &sin)) return -1;
	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	fcntl(fd, F_SETFL, O_NONBLOCK);
	int r = connect(fd, (struct sockaddr *)&sin, sizeof sin);
	if (r && errno == EINPROGRESS) {
		struct pollfd pf = { fd, POLLOUT, 0 };
		int err = 0;
		socklen_t el = sizeof err;
		r = poll(&pf, 1, timeout_ms) == 1 && !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) && !err ? 0 : -1;
	}
	if (r) { close(fd); return -1; }
	fcntl(fd, F_SETFL, 0);
	return fd;
}

static int bound(const char *addr, int type)
{
	struct sockaddr_in sin;
	int one = 1, fd;
	if (loopback_addr(addr, &sin)) return -1;
	fd = socket(AF_INET, type | SOCK_CLOEXEC, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(fd, (struct sockaddr *)&sin, sizeof sin) || (type == SOCK_STREAM && listen(fd, 16))) {
		close(fd);
		return -1;
	}
	return fd;
}

int tcp_listen(const char *addr) { return bound(addr, SOCK_STREAM); }
int udp_bind(const char *addr) { return bound(addr, SOCK_DGRAM); }

int sock_port(int fd)
{
	struct sockaddr_in sin;
	socklen_t l = sizeof sin;
	getsockname(fd, (struct sockaddr *)&sin, &l);
	return ntohs(sin.sin_port);
}
