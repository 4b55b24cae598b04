/*
 * Stand-in for "icejni", the native ICE library that cn.miletro.a9.libice.LibIce loads and that no
 * registry serves. It hands ICE on to libnice: each LibIce gets one agent with one stream of one
 * component, run by a main loop on its own thread, which calls LibIce's onComplete and onRxData.
 * The environment variable ICE_LOCAL_ADDRESS, when set, is the only local address it gathers on.
 */
#include <jni.h>
#include <nice/agent.h>
#include <arpa/inet.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_cn_miletro_a9_libice_LibIce_##name

typedef struct {
	NiceAgent *agent;
	guint stream;
	GMainContext *context;
	GMainLoop *loop;
	GThread *thread;
	volatile gboolean gathered;
	jobject self, target;
	int rtp_socket;
	struct sockaddr_in rtp_addr;
} Session;

static JavaVM *vm;
/* Audio is sent from the capture thread while destroy may stop the agent. */
static GMutex agent_lock;
static jfieldID native_data;
static jmethodID on_complete, on_rx_data;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
	vm = jvm;
	return JNI_VERSION_1_6;
}

static Session *session(JNIEnv *env, jobject self) {
	return (Session *) (intptr_t) (*env)->GetLongField(env, self, native_data);
}

static gpointer run_loop(gpointer data) {
	Session *s = data;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	g_main_loop_run(s->loop);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static JNIEnv *agent_env(void) {
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	return env;
}

/* A listener's exception is printed, not left pending on the agent's thread. */
static void print_exception(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
}

static void on_gathering_done(NiceAgent *agent, guint stream, gpointer data) {
	((Session *) data)->gathered = TRUE;
}

static void on_state(NiceAgent *agent, guint stream, guint component, guint state, gpointer data) {
	if (state == NICE_COMPONENT_STATE_READY || state == NICE_COMPONENT_STATE_FAILED) {
		JNIEnv *env = agent_env();
		(*env)->CallVoidMethod(env, ((Session *) data)->self, on_complete, (jint) component,
			state == NICE_COMPONENT_STATE_READY ? 0 : (jint) state);
		print_exception(env);
	}
}

/* Received data goes to LibIce with the peer's address, and to the RTP address when one is set. */
static void on_recv(NiceAgent *agent, guint stream, guint component, guint len, gchar *buf, gpointer data) {
	Session *s = data;
	NiceCandidate *local, *remote;
	char address[NICE_ADDRESS_STRING_LEN] = "";
	jint port = 0;
	if (nice_agent_get_selected_pair(agent, stream, component, &local, &remote)) {
		nice_address_to_string(&remote->addr, address);
		port = nice_address_get_port(&remote->addr);
	}
	if (s->rtp_socket >= 0) {
		sendto(s->rtp_socket, buf, len, 0, (struct sockaddr *) &s->rtp_addr, sizeof s->rtp_addr);
	}
	JNIEnv *env = agent_env();
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (jbyte *) buf);
	jstring from = (*env)->NewStringUTF(env, address);
	(*env)->CallVoidMethod(env, s->self, on_rx_data, (jint) component, from, port, bytes);
	print_exception(env);
	(*env)->DeleteLocalRef(env, from);
	(*env)->DeleteLocalRef(env, bytes);
}

static gchar *copy(JNIEnv *env, jstring text) {
	if (text == NULL) {
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	gchar *result = *chars ? g_strdup(chars) : NULL;
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return result;
}

/* Cuts the port off "host[:port]"; 3478 when none is given. */
static guint port_of(gchar *server) {
	char *colon = strrchr(server, ':');
	if (colon == NULL) {
		return 3478;
	}
	*colon = 0;
	return atoi(colon + 1);
}

static int setup(JNIEnv *env, Session *s, jstring stun, jstring turn, jstring user, jstring pass) {
	s->context = g_main_context_new();
	s->loop = g_main_loop_new(s->context, FALSE);
	s->agent = nice_agent_new(s->context, NICE_COMPATIBILITY_RFC5245);
	g_object_set(s->agent, "upnp", FALSE, "ice-tcp", FALSE, NULL);
	NiceAddress local;
	nice_address_init(&local);
	if (getenv("ICE_LOCAL_ADDRESS") && nice_address_set_from_string(&local, getenv("ICE_LOCAL_ADDRESS"))) {
		nice_agent_add_local_address(s->agent, &local);
	}
	s->stream = nice_agent_add_stream(s->agent, 1);
	nice_agent_set_stream_name(s->agent, s->stream, "application");
	gchar *host = copy(env, stun);
	if (host) {
		g_object_set(s->agent, "stun-server-port", port_of(host), "stun-server", host, NULL);
	}
	g_free(host);
	host = copy(env, turn);
	if (host) {
		gchar *name = copy(env, user), *password = copy(env, pass);
		guint port = port_of(host);
		nice_agent_set_relay_info(s->agent, s->stream, 1, host, port, name ? name : "",
			password ? password : "", NICE_RELAY_TYPE_TURN_UDP);
		g_free(name);
		g_free(password);
	}
	g_free(host);
	g_signal_connect(s->agent, "candidate-gathering-done", G_CALLBACK(on_gathering_done), s);
	g_signal_connect(s->agent, "component-state-changed", G_CALLBACK(on_state), s);
	nice_agent_attach_recv(s->agent, s->stream, 1, s->context, on_recv, s);
	s->thread = g_thread_new("icejni", run_loop, s);
	return nice_agent_gather_candidates(s->agent, s->stream) ? 0 : -1;
}

/* The session, with an agent without servers when create made none. */
static Session *agent_session(JNIEnv *env, jobject self) {
	Session *s = session(env, self);
	if (s->agent == NULL) {
		setup(env, s, NULL, NULL, NULL, NULL);
	}
	return s;
}

static gboolean quit_loop(gpointer loop) {
	g_main_loop_quit(loop);
	return G_SOURCE_REMOVE;
}

static void stop(JNIEnv *env, Session *s) {
	g_mutex_lock(&agent_lock);
	NiceAgent *agent = s->agent;
	s->agent = NULL;
	g_mutex_unlock(&agent_lock);
	if (agent) {
		/* Quit from inside the loop, which a loop not yet running cannot miss. */
		g_main_context_invoke(s->context, quit_loop, s->loop);
		g_thread_join(s->thread);
		g_object_unref(agent);
		g_main_loop_unref(s->loop);
		g_main_context_unref(s->context);
		s->gathered = FALSE;
	}
	if (s->rtp_socket >= 0) {
		close(s->rtp_socket);
		s->rtp_socket = -1;
	}
	if (s->target) {
		(*env)->DeleteGlobalRef(env, s->target);
		s->target = NULL;
	}
}

JNIEXPORT void FN(nativeNew)(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	native_data = (*env)->GetFieldID(env, cls, "native_data", "J");
	on_complete = (*env)->GetMethodID(env, cls, "onComplete", "(II)V");
	on_rx_data = (*env)->GetMethodID(env, cls, "onRxData", "(ILjava/lang/String;I[B)V");
	Session *s = g_new0(Session, 1);
	s->rtp_socket = -1;
	s->self = (*env)->NewGlobalRef(env, self);
	(*env)->SetLongField(env, self, native_data, (jlong) (intptr_t) s);
}

JNIEXPORT void FN(nativeFinalize)(JNIEnv *env, jobject self) {
	Session *s = session(env, self);
	if (s) {
		stop(env, s);
		(*env)->DeleteGlobalRef(env, s->self);
		g_free(s);
		(*env)->SetLongField(env, self, native_data, 0);
	}
}

JNIEXPORT jint FN(create)(JNIEnv *env, jobject self, jstring stun, jstring turn, jstring user, jstring pass) {
	Session *s = session(env, self);
	stop(env, s);
	return setup(env, s, stun, turn, user, pass);
}

/* The local SDP, once gathering is done (or after ten seconds). */
JNIEXPORT jstring FN(getSdp)(JNIEnv *env, jobject self) {
	Session *s = agent_session(env, self);
	for (int wait = 0; wait < 1000 && !s->gathered; wait++) {
		g_usleep(10000);
	}
	gchar *sdp = nice_agent_generate_local_sdp(s->agent);
	jstring result = (*env)->NewStringUTF(env, sdp ? sdp : "");
	g_free(sdp);
	return result;
}

/* Takes the remote credentials and candidates and starts the checks; -1 when it gives none. */
JNIEXPORT jint FN(start)(JNIEnv *env, jobject self, jstring rsdp, jstring lsdp) {
	Session *s = agent_session(env, self);
	gchar *sdp = copy(env, rsdp);
	int candidates = sdp ? nice_agent_parse_remote_sdp(s->agent, sdp) : 0;
	g_free(sdp);
	return candidates > 0 ? 0 : -1;
}

/* From now on what the component receives is also sent over UDP to rip:port. */
JNIEXPORT jint FN(initRtpSocket)(JNIEnv *env, jobject self, jstring rip, jint port, jint comp) {
	Session *s = session(env, self);
	struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port)};
	gchar *ip = copy(env, rip);
	int valid = ip && inet_pton(AF_INET, ip, &addr.sin_addr) == 1 && comp == 1 && port > 0 && port < 65536;
	g_free(ip);
	if (!valid) {
		return -1;
	}
	if (s->rtp_socket < 0) {
		s->rtp_socket = socket(AF_INET, SOCK_DGRAM, 0);
	}
	s->rtp_addr = addr;
	return s->rtp_socket >= 0 ? 0 : -1;
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jobject self) {
	stop(env, session(env, self));
}

JNIEXPORT void FN(addTarget)(JNIEnv *env, jobject self, jobject target) {
	Session *s = session(env, self);
	if (s->target) {
		(*env)->DeleteGlobalRef(env, s->target);
	}
	s->target = target ? (*env)->NewGlobalRef(env, target) : NULL;
}

/* Sends and frees the buffer; -1 when there is no session or agent. */
static jint send_buffer(JNIEnv *env, jobject self, gpointer buffer, jint len) {
	Session *s = session(env, self);
	g_mutex_lock(&agent_lock);
	jint sent = s && s->agent ? nice_agent_send(s->agent, s->stream, 1, len, buffer) : -1;
	g_mutex_unlock(&agent_lock);
	g_free(buffer);
	return sent;
}

JNIEXPORT jint FN(sendPCM___3BI)(JNIEnv *env, jobject self, jbyteArray audio, jint len) {
	if (len < 0 || len > (*env)->GetArrayLength(env, audio)) {
		return -1;
	}
	jbyte *bytes = g_new(jbyte, len + 1);
	(*env)->GetByteArrayRegion(env, audio, 0, len, bytes);
	return send_buffer(env, self, bytes, len);
}

/* Samples go out as 16-bit little-endian bytes. */
JNIEXPORT jint FN(sendPCM___3SI)(JNIEnv *env, jobject self, jshortArray audio, jint len) {
	if (len < 0 || len > (*env)->GetArrayLength(env, audio)) {
		return -1;
	}
	jshort *samples = g_new(jshort, len + 1);
	(*env)->GetShortArrayRegion(env, audio, 0, len, samples);
	for (jint i = 0; i < len; i++) {
		samples[i] = GINT16_TO_LE(samples[i]);
	}
	return send_buffer(env, self, samples, 2 * len);
}
