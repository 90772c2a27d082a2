/*
 * Stand-in for libmutils: the JNI side of com.sydavel.api.Curl over Debian's libcurl, and of
 * com.sydavel.utils.NativeUtils (the licence/signature values).
 *
 * Curl: init keeps the Java callbacks; each perform sends one HTTP/1.1 request with the user agent
 * and (POST) the form body as given, hands every response header line, the status line first
 * ("HTTP/1.1 200 OK\r\n"), to HeaderCallback.headerData and the body to WriteCallback.readData, and
 * returns libcurl's CURLcode. There is no token service, so the auth request returns null. The last
 * init flag (HttpClient passes its DNS-over-HTTPS setting) changes nothing here: no resolver is
 * named, and TLS checks stay on.
 *
 * NativeUtils: no signing signature is read (0) and none is built in (empty string), so the
 * signature comparison never holds, and no licence is held, so y() is false for every id.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <curl/curl.h>

struct curl_native {
    jobject write_callback;
    jobject header_callback;
};

/* One Java callback and the thread's env, for the libcurl callbacks of one request. */
struct java_call {
    JNIEnv *env;
    jobject target;
    jmethodID method;
};

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "mNativeCurl", "J");
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

static struct curl_native *get_handle(JNIEnv *env, jobject self) {
    return (struct curl_native *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void free_handle(JNIEnv *env, jobject self) {
    struct curl_native *handle = get_handle(env, self);
    if (handle == NULL) return;
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
    if (handle->write_callback) (*env)->DeleteGlobalRef(env, handle->write_callback);
    if (handle->header_callback) (*env)->DeleteGlobalRef(env, handle->header_callback);
    free(handle);
}

/* Passes bytes to the Java callback as a byte[]; its int result is the count taken (0 stops curl). */
static size_t to_java(char *data, size_t size, size_t count, void *user) {
    struct java_call *call = user;
    size_t length = size * count;
    if (call->target == NULL) return length;
    JNIEnv *env = call->env;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    if (bytes == NULL) return 0;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) data);
    jint taken = (*env)->CallIntMethod(env, call->target, call->method, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    if ((*env)->ExceptionCheck(env)) return 0;
    return taken == (jint) length ? length : 0;
}

static void prepare_call(JNIEnv *env, struct java_call *call, jobject target, const char *name) {
    call->env = env;
    call->target = target;
    call->method = NULL;
    if (target != NULL) {
        jclass cls = (*env)->GetObjectClass(env, target);
        call->method = (*env)->GetMethodID(env, cls, name, "([B)I");
        (*env)->DeleteLocalRef(env, cls);
    }
}

static jint perform(JNIEnv *env, jobject self, jstring url, jstring user_agent, jstring data) {
    struct curl_native *handle = get_handle(env, self);
    if (handle == NULL || url == NULL) return CURLE_FAILED_INIT;
    CURL *curl = curl_easy_init();
    if (curl == NULL) return CURLE_FAILED_INIT;

    struct java_call body, header;
    prepare_call(env, &body, handle->write_callback, "readData");
    prepare_call(env, &header, handle->header_callback, "headerData");

    const char *c_url = (*env)->GetStringUTFChars(env, url, NULL);
    const char *c_agent = user_agent ? (*env)->GetStringUTFChars(env, user_agent, NULL) : NULL;
    const char *c_data = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;

    curl_easy_setopt(curl, CURLOPT_URL, c_url);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_HTTP_VERSION, (long) CURL_HTTP_VERSION_1_1);
    if (c_agent) curl_easy_setopt(curl, CURLOPT_USERAGENT, c_agent);
    if (c_data) curl_easy_setopt(curl, CURLOPT_COPYPOSTFIELDS, c_data);
    curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, to_java);
    curl_easy_setopt(curl, CURLOPT_HEADERDATA, &header);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, to_java);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &body);

    CURLcode code = curl_easy_perform(curl);
    curl_easy_cleanup(curl);

    (*env)->ReleaseStringUTFChars(env, url, c_url);
    if (c_agent) (*env)->ReleaseStringUTFChars(env, user_agent, c_agent);
    if (c_data) (*env)->ReleaseStringUTFChars(env, data, c_data);
    return (jint) code;
}

JNIEXPORT jint JNICALL Java_com_sydavel_api_Curl_curlGlobalInitNative(JNIEnv *env, jclass cls) {
    return (jint) curl_global_init(CURL_GLOBAL_DEFAULT);
}

JNIEXPORT void JNICALL Java_com_sydavel_api_Curl_curlGlobalCleanupNative(JNIEnv *env, jclass cls) {
    curl_global_cleanup();
}

JNIEXPORT jint JNICALL Java_com_sydavel_api_Curl_curlInitNative(JNIEnv *env, jobject self,
        jobject write_callback, jobject read_callback, jobject header_callback,
        jobject progress_callback, jboolean flag) {
    free_handle(env, self);
    struct curl_native *handle = calloc(1, sizeof *handle);
    if (handle == NULL) return -1;
    if (write_callback) handle->write_callback = (*env)->NewGlobalRef(env, write_callback);
    if (header_callback) handle->header_callback = (*env)->NewGlobalRef(env, header_callback);
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) handle);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_sydavel_api_Curl_curlPerformNativeAuth(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_sydavel_api_Curl_curlCleanupNative(JNIEnv *env, jobject self) {
    free_handle(env, self);
}

JNIEXPORT jint JNICALL Java_com_sydavel_api_Curl_curlPerformNaviteGet(JNIEnv *env, jobject self,
        jstring url, jstring user_agent) {
    return perform(env, self, url, user_agent, NULL);
}

JNIEXPORT jint JNICALL Java_com_sydavel_api_Curl_curlPerformNavitePost(JNIEnv *env, jobject self,
        jstring url, jstring user_agent, jstring data) {
    return perform(env, self, url, user_agent, data);
}

/* NativeUtils.x(): the runtime signature; none is read here. */
JNIEXPORT jlong JNICALL Java_com_sydavel_utils_NativeUtils_x(JNIEnv *env, jclass cls) {
    return 0;
}

/* NativeUtils.j(): the built-in signature; there is none. */
JNIEXPORT jstring JNICALL Java_com_sydavel_utils_NativeUtils_j(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "");
}

/* NativeUtils.l(): the licence id to check with y(). */
JNIEXPORT jint JNICALL Java_com_sydavel_utils_NativeUtils_l(JNIEnv *env, jclass cls) {
    return 0;
}

/* NativeUtils.y(id): whether the licence is held; it never is. */
JNIEXPORT jboolean JNICALL Java_com_sydavel_utils_NativeUtils_y(JNIEnv *env, jclass cls, jint id) {
    return JNI_FALSE;
}
