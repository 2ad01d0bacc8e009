/*
 * Stand-in for the phone firmware's native OBEX server library (libObexJniWrapper), which no
 * registry serves. It keeps ObexHelper's native methods and calls back into ObexHelper as the
 * real library did, but serves the PC side on a loopback TCP port instead of OBEX over USB.
 * The port is the Java system property psclient.obex.port (default 7900).
 *
 * Wire format (all integers 32-bit big-endian), one request at a time per connection:
 *   request:  op (1 byte) | length | payload
 *     'C' connect     -> onSyncMLServerConnect()
 *     'P' put         -> onSyncMLServerPut(type, data); payload = type, NUL, data bytes
 *     'G' get         -> onSyncMLServerGet()
 *     'I' capability  -> onGetCapabilityResponse()
 *     'D' disconnect  -> onSyncMLServerDisconnect()
 *     'A' abort       -> onSyncMLServerAbort()
 *   reply:    code | length | payload
 *     put: code = the callback's return value (-1 when it throws), no payload; get and capability: code 0 and the
 *     returned text as UTF-8, or code -1 and no payload when it returned null; others: code 0.
 * A closed connection counts as a disconnect; nativeStopServer ends the accept loop.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int listen_fd = -1;
static volatile int client_fd = -1;
static volatile int stopping = 0;
/* The ObexHelper whose nativeInit made the server: a stop or clean-up from an earlier one is late. */
static jobject owner = NULL;
/* An ObexHelper stopped before its nativeInit: it opens no server. */
static jobject stopped_early = NULL;

static int read_full(int fd, void *buf, size_t len) {
	char *p = buf;
	while (len > 0) {
		ssize_t n = read(fd, p, len);
		if (n <= 0) return -1;
		p += n;
		len -= n;
	}
	return 0;
}

static int write_full(int fd, const void *buf, size_t len) {
	const char *p = buf;
	while (len > 0) {
		ssize_t n = write(fd, p, len);
		if (n <= 0) return -1;
		p += n;
		len -= n;
	}
	return 0;
}

static int reply(int fd, int32_t code, const void *data, int32_t len) {
	uint32_t head[2] = { htonl((uint32_t) code), htonl((uint32_t) len) };
	if (write_full(fd, head, sizeof(head)) < 0) return -1;
	return len > 0 ? write_full(fd, data, len) : 0;
}

static int port_setting(JNIEnv *env) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, get,
			(*env)->NewStringUTF(env, "psclient.obex.port"), (*env)->NewStringUTF(env, "7900"));
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	int port = atoi(s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return port;
}

static void call_void(JNIEnv *env, jobject obj, const char *name) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()V");
	(*env)->CallVoidMethod(env, obj, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Replies with the String a callback returns. */
static int reply_text(JNIEnv *env, jobject obj, int fd, const char *name) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()Ljava/lang/String;");
	jstring text = (*env)->CallObjectMethod(env, obj, m);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		text = NULL;
	}
	if (text == NULL) return reply(fd, -1, NULL, 0);
	jclass str = (*env)->GetObjectClass(env, text);
	jmethodID getBytes = (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	int rc = reply(fd, 0, data, len);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, text);
	return rc;
}

static int put(JNIEnv *env, jobject obj, int fd, char *payload, int32_t len) {
	int32_t typeLen = (int32_t) strnlen(payload, len);
	int32_t dataLen = typeLen < len ? len - typeLen - 1 : 0;
	char type[typeLen + 1];
	memcpy(type, payload, typeLen);
	type[typeLen] = 0;
	jstring jtype = (*env)->NewStringUTF(env, type);
	jbyteArray data = (*env)->NewByteArray(env, dataLen);
	(*env)->SetByteArrayRegion(env, data, 0, dataLen, (jbyte *) payload + typeLen + 1);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onSyncMLServerPut",
			"(Ljava/lang/String;[B)I");
	jint result = (*env)->CallIntMethod(env, obj, m, jtype, data);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		result = -1;
	}
	(*env)->DeleteLocalRef(env, jtype);
	(*env)->DeleteLocalRef(env, data);
	return reply(fd, result, NULL, 0);
}

/* Serves one PC connection until it closes or the server stops. */
static void serve(JNIEnv *env, jobject obj, int fd) {
	for (;;) {
		unsigned char op;
		uint32_t len;
		if (read_full(fd, &op, 1) < 0 || read_full(fd, &len, 4) < 0) break;
		len = ntohl(len);
		char *payload = malloc(len + 1);
		if (payload == NULL || read_full(fd, payload, len) < 0) {
			free(payload);
			break;
		}
		int rc = 0;
		switch (op) {
		case 'C': call_void(env, obj, "onSyncMLServerConnect"); rc = reply(fd, 0, NULL, 0); break;
		case 'P': rc = put(env, obj, fd, payload, (int32_t) len); break;
		case 'G': rc = reply_text(env, obj, fd, "onSyncMLServerGet"); break;
		case 'I': rc = reply_text(env, obj, fd, "onGetCapabilityResponse"); break;
		case 'D': call_void(env, obj, "onSyncMLServerDisconnect"); rc = reply(fd, 0, NULL, 0); break;
		case 'A': call_void(env, obj, "onSyncMLServerAbort"); rc = reply(fd, 0, NULL, 0); break;
		default: rc = reply(fd, -1, NULL, 0); break;
		}
		free(payload);
		if (rc < 0) break;
	}
	call_void(env, obj, "onSyncMLServerDisconnect");
}

JNIEXPORT jint JNICALL Java_com_htc_android_psclient_ObexHelper_nativeInit(JNIEnv *env, jobject obj) {
	struct sockaddr_in addr;
	int one = 1;
	if ((*env)->IsSameObject(env, obj, stopped_early)) return 0;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) return -1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	addr.sin_port = htons(port_setting(env));
	if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(fd, 1) < 0) {
		close(fd);
		return -1;
	}
	if (owner != NULL) (*env)->DeleteGlobalRef(env, owner);
	owner = (*env)->NewGlobalRef(env, obj);
	listen_fd = fd;
	stopping = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_android_psclient_ObexHelper_nativeStartServer(JNIEnv *env, jobject obj) {
	while (!stopping && listen_fd >= 0 && (*env)->IsSameObject(env, obj, owner)) {
		int fd = accept(listen_fd, NULL, NULL);
		if (fd < 0) break;
		client_fd = fd;
		serve(env, obj, fd);
		client_fd = -1;
		close(fd);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_android_psclient_ObexHelper_nativeStopServer(JNIEnv *env, jobject obj) {
	if (!(*env)->IsSameObject(env, obj, owner)) {
		if (stopped_early != NULL) (*env)->DeleteGlobalRef(env, stopped_early);
		stopped_early = (*env)->NewGlobalRef(env, obj);
		return 0;
	}
	stopping = 1;
	if (listen_fd >= 0) shutdown(listen_fd, SHUT_RDWR);
	if (client_fd >= 0) shutdown(client_fd, SHUT_RDWR);
	return 0;
}

JNIEXPORT void JNICALL Java_com_htc_android_psclient_ObexHelper_nativeCleanUp(JNIEnv *env, jobject obj) {
	if (!(*env)->IsSameObject(env, obj, owner)) return;
	if (listen_fd >= 0) close(listen_fd);
	listen_fd = -1;
}
