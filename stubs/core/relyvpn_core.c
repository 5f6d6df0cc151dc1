/*
 * Stand-in for the native proxy core (librelyvpn_core), which can't be had here. It is not the
 * real core: it proxies nothing. It reads packets from the TUN fd on its own thread and writes
 * each one back, counting bytes each way, and reports what it was started with.
 *
 * configData is plain text, one key=value per line:
 *   http_port=8080        HTTP proxy port (1-65535, required)
 *   socks_port=1080       SOCKS proxy port (1-65535, required)
 *   exit_proxy=host:port  exit proxy; the report connects to it on a protected socket (optional)
 */
#include <jni.h>
#include <pthread.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

static pthread_t reader;
static volatile int running;
static int tun = -1, http_port, socks_port, cluster;
static volatile long long rx_bytes, tx_bytes;
static char exit_proxy[256];
static jobject protect_target;
static jmethodID protect_method;

static void *echo_loop(void *arg) {
    char buf[65536];
    struct pollfd p = {.events = POLLIN};
    (void) arg;
    while (running) {
        p.fd = tun;
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t n = read(tun, buf, sizeof buf);
        if (n <= 0) break;
        tx_bytes += n;
        if (write(tun, buf, n) == n) rx_bytes += n;
    }
    return NULL;
}

static int port_of(const char *config, const char *key) {
    const char *v = strstr(config, key);
    int port = v ? atoi(v + strlen(key)) : 0;
    return port > 0 && port < 65536 ? port : 0;
}

JNIEXPORT jstring JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeStart(
        JNIEnv *env, jobject self, jint fd, jbyteArray data, jstring deviceKey) {
    (void) self; (void) deviceKey;
    if (running) return (*env)->NewStringUTF(env, "core already running");
    jsize len = (*env)->GetArrayLength(env, data);
    char *config = calloc(len + 1, 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) config);
    http_port = port_of(config, "http_port=");
    socks_port = port_of(config, "socks_port=");
    exit_proxy[0] = 0;
    const char *e = strstr(config, "exit_proxy=");
    if (e) sscanf(e + 11, "%255[^\r\n]", exit_proxy);
    free(config);
    if (!http_port || !socks_port) return (*env)->NewStringUTF(env, "config needs http_port and socks_port");
    tun = dup(fd);
    if (tun < 0) return (*env)->NewStringUTF(env, "bad tun fd");
    rx_bytes = tx_bytes = 0;
    running = 1;
    pthread_create(&reader, NULL, echo_loop, NULL);
    return NULL;
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeStop(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (!running) return;
    running = 0;
    pthread_join(reader, NULL);
    close(tun);
    tun = -1;
}

JNIEXPORT jlong JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeRxBytes(JNIEnv *env, jobject self) {
    (void) env; (void) self; return rx_bytes;
}

JNIEXPORT jlong JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeTxBytes(JNIEnv *env, jobject self) {
    (void) env; (void) self; return tx_bytes;
}

JNIEXPORT jint JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeHttpPort(JNIEnv *env, jobject self) {
    (void) env; (void) self; return http_port;
}

JNIEXPORT jint JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeSocksPort(JNIEnv *env, jobject self) {
    (void) env; (void) self; return socks_port;
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeSetClusterEnabled(
        JNIEnv *env, jobject self, jboolean enabled) {
    (void) env; (void) self; cluster = enabled;
}

/* Connects to the exit proxy on a socket protected through the plugin's callback. */
JNIEXPORT jstring JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnService_nativeExitProxyReport(JNIEnv *env, jobject self) {
    (void) self;
    if (!running || !exit_proxy[0]) return NULL;
    char host[256], port[16], report[512];
    const char *colon = strrchr(exit_proxy, ':');
    const char *reach = "no";
    jboolean protected = JNI_FALSE;
    struct addrinfo *ai;
    if (colon && colon - exit_proxy < (long) sizeof host) {
        snprintf(host, colon - exit_proxy + 1, "%s", exit_proxy);
        snprintf(port, sizeof port, "%s", colon + 1);
        if (getaddrinfo(host, port, NULL, &ai) == 0) {
            int s = socket(ai->ai_family, SOCK_STREAM, 0);
            if (protect_target) protected = (*env)->CallBooleanMethod(env, protect_target, protect_method, s);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) reach = "yes";
            close(s);
            freeaddrinfo(ai);
        }
    }
    snprintf(report, sizeof report, "exit=%s reachable=%s protected=%s cluster=%s",
             exit_proxy, reach, protected ? "yes" : "no", cluster ? "on" : "off");
    return (*env)->NewStringUTF(env, report);
}

JNIEXPORT void JNICALL Java_tech_branolix_relyvpn_1kit_RelyVpnKitPlugin_setSpeedtestProtectSocketCallback(
        JNIEnv *env, jobject plugin, jstring methodName) {
    const char *name = (*env)->GetStringUTFChars(env, methodName, NULL);
    if (protect_target) (*env)->DeleteGlobalRef(env, protect_target);
    protect_target = (*env)->NewGlobalRef(env, plugin);
    protect_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, plugin), name, "(I)Z");
    (*env)->ReleaseStringUTFChars(env, methodName, name);
}

/* Device stand-in for the tests: a packet socket pair placed on two fds the caller owns. */
JNIEXPORT jboolean JNICALL Java_tech_branolix_relyvpn_1kit_TunStandIn_socketPairOnto(
        JNIEnv *env, jclass cls, jint a, jint b) {
    int sv[2];
    (void) env; (void) cls;
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, sv) != 0) return JNI_FALSE;
    int ok = dup2(sv[0], a) >= 0 && dup2(sv[1], b) >= 0;
    close(sv[0]);
    close(sv[1]);
    return ok;
}
