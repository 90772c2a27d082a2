/*
 * Stand-in for libapplication, the app's FFmpeg-based native code: the JNI sides of
 * com.sydavel.player.FFmpegPlayer, com.sydavel.cast.SegmenterRunnable,
 * com.sydavel.downloader.DownloadRunnable and com.sydavel.thumbnails.ThumbnailRunnable.
 * Nothing is decoded, drawn or segmented. A source is a URL, read through Debian's libcurl with the
 * "headers" entry of the options map ("Name: value\r\n" lines) as request headers, or a file path.
 *
 * FFmpegPlayer: init sets mNativePlayer. setDataSource reads the first 64 KiB of the source and
 *   returns -1 when nothing can be read (the player then reports OFFLINE). Otherwise it posts
 *   through postEventFromNative the stream-info event (3) with an FFmpegStreamInfo[] of what an HLS
 *   master playlist lists (variants as video, EXT-X-MEDIA audio as audio; empty for other sources;
 *   labelled "#<number>: VIDEO <size> <rate>" or "#<number>: AUDIO <name> (<language>)", the form
 *   the TV track picker reads),
 *   the size event (5) when the selected variant gives a RESOLUTION, and the time event
 *   (2, long[]{0, duration}; the duration in microseconds is the EXTINF sum of an ended media
 *   playlist, else 0, which the players take as live), and returns 0. resume, pause and seek throw
 *   NotPlayingException until a source is loaded and after stop; seek posts the time event.
 * SegmenterRunnable: startSegmenter calls segmenterStarted(), reads the start of the source and
 *   calls segmenterReady(3) for an HLS playlist (proxied as it is), 5 for a DASH manifest and 4 for
 *   any other media (proxied as one file), and returns 0; when the source cannot be read it returns
 *   -5 (an I/O error, as ffmpeg's AVERROR(EIO)), which SegmenterRunnable reports as offline.
 * DownloadRunnable: startDownloader copies the source into the output path (the referer argument)
 *   to its end or for at most the asked duration (the totalBytes argument, in ms; 0 = to the end).
 *   It calls downloadStarted() at the first bytes, downloadProgress(percent of the duration, or of
 *   the length when that is more) as the whole percent grows, downloadFinished() at the end, and
 *   returns 0; it returns -1 when the source cannot be read (or gives nothing) or the file cannot be
 *   written, and returns 0 with no further report once stopDownloader() has been called.
 * ThumbnailRunnable: no frame is decoded: nativeBitmapExtract reports a zero duration through
 *   bitmapDuration and returns -1 (no thumbnail).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <curl/curl.h>

#define PROBE_SIZE 65536
#define MAX_STREAMS 32
#define AUDIO 1
#define VIDEO 2

/* The state behind a Java object's handle field. */
struct native {
    volatile int stop;
    int busy;   /* native calls running on it */
    int orphan; /* freed while busy: the last call frees it */
    int loaded, playing;
    jint width, height;
    jlong duration, position;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID field_of(JNIEnv *env, jobject self, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "J");
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

/* Call under lock. */
static struct native *handle_of(JNIEnv *env, jobject self, const char *name) {
    return (struct native *) (intptr_t) (*env)->GetLongField(env, self, field_of(env, self, name));
}

static jint handle_init(JNIEnv *env, jobject self, const char *name) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, name);
    if (n == NULL && (n = calloc(1, sizeof *n)) != NULL)
        (*env)->SetLongField(env, self, field_of(env, self, name), (jlong) (intptr_t) n);
    else if (n != NULL)
        n->stop = 0;
    pthread_mutex_unlock(&lock);
    return n != NULL ? 0 : -1;
}

static struct native *handle_enter(JNIEnv *env, jobject self, const char *name) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, name);
    if (n != NULL) n->busy++;
    pthread_mutex_unlock(&lock);
    return n;
}

static void handle_leave(struct native *n) {
    pthread_mutex_lock(&lock);
    if (--n->busy == 0 && n->orphan) free(n);
    pthread_mutex_unlock(&lock);
}

static void handle_stop(JNIEnv *env, jobject self, const char *name) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, name);
    if (n != NULL) n->stop = 1;
    pthread_mutex_unlock(&lock);
}

static void handle_free(JNIEnv *env, jobject self, const char *name) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, name);
    if (n != NULL) {
        (*env)->SetLongField(env, self, field_of(env, self, name), 0);
        n->stop = 1;
        if (n->busy) n->orphan = 1;
        else free(n);
    }
    pthread_mutex_unlock(&lock);
}

/* Calls a void Java method; returns 0 when it threw (the exception stays pending). */
static int call_void(JNIEnv *env, jobject self, const char *name, const char *signature, ...) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    (*env)->DeleteLocalRef(env, cls);
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, self, method, args);
    va_end(args);
    return !(*env)->ExceptionCheck(env);
}

/* The value of a Map<String, String> entry as a malloc'd string, or NULL. */
static char *map_get(JNIEnv *env, jobject map, const char *key) {
    if (map == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/util/Map");
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jstring jkey = (*env)->NewStringUTF(env, key);
    jstring value = (jstring) (*env)->CallObjectMethod(env, map, get, jkey);
    char *result = NULL;
    if (!(*env)->ExceptionCheck(env) && value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, jkey);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

/* Takes each chunk of a source; returns 0 to go on, 1 when it has enough, -1 when it failed. */
typedef int (*sink_fn)(void *context, const char *data, size_t length, curl_off_t total);

struct reader {
    sink_fn sink;
    void *context;
    CURL *curl;
    curl_off_t total;
    int last;
    volatile int *stop;
};

static size_t curl_data(char *data, size_t size, size_t count, void *user) {
    struct reader *reader = user;
    if (reader->total < 0)
        curl_easy_getinfo(reader->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &reader->total);
    reader->last = reader->sink(reader->context, data, size * count, reader->total);
    return reader->last == 0 ? size * count : 0;
}

static int curl_progress(void *user, curl_off_t a, curl_off_t b, curl_off_t c, curl_off_t d) {
    return *((struct reader *) user)->stop;
}

/*
 * Hands the source to sink chunk by chunk. Returns 0 when it was read to its end or until the sink
 * had enough or a stop came, -1 when it cannot be opened or read, or the sink failed.
 */
static int read_source(const char *source, const char *headers, volatile int *stop,
                       sink_fn sink, void *context) {
    struct reader reader = { sink, context, NULL, -1, 0, stop };
    if (strstr(source, "://") != NULL) {
        struct curl_slist *list = NULL;
        char *lines = headers != NULL ? strdup(headers) : NULL, *save = NULL;
        for (char *line = lines ? strtok_r(lines, "\r\n", &save) : NULL; line != NULL;
             line = strtok_r(NULL, "\r\n", &save))
            list = curl_slist_append(list, line);
        free(lines);
        if ((reader.curl = curl_easy_init()) == NULL) {
            curl_slist_free_all(list);
            return -1;
        }
        curl_easy_setopt(reader.curl, CURLOPT_URL, source);
        curl_easy_setopt(reader.curl, CURLOPT_NOSIGNAL, 1L);
        curl_easy_setopt(reader.curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(reader.curl, CURLOPT_FAILONERROR, 1L);
        curl_easy_setopt(reader.curl, CURLOPT_CONNECTTIMEOUT, 15L);
        curl_easy_setopt(reader.curl, CURLOPT_LOW_SPEED_LIMIT, 1L);
        curl_easy_setopt(reader.curl, CURLOPT_LOW_SPEED_TIME, 30L);
        curl_easy_setopt(reader.curl, CURLOPT_HTTPHEADER, list);
        curl_easy_setopt(reader.curl, CURLOPT_WRITEFUNCTION, curl_data);
        curl_easy_setopt(reader.curl, CURLOPT_WRITEDATA, &reader);
        curl_easy_setopt(reader.curl, CURLOPT_XFERINFOFUNCTION, curl_progress);
        curl_easy_setopt(reader.curl, CURLOPT_XFERINFODATA, &reader);
        curl_easy_setopt(reader.curl, CURLOPT_NOPROGRESS, 0L);
        CURLcode code = curl_easy_perform(reader.curl);
        curl_easy_cleanup(reader.curl);
        curl_slist_free_all(list);
        if (code == CURLE_OK || code == CURLE_ABORTED_BY_CALLBACK) return 0;
        return code == CURLE_WRITE_ERROR && reader.last > 0 ? 0 : -1;
    }
    FILE *file = fopen(source, "rb");
    if (file == NULL) return -1;
    struct stat info;
    reader.total = fstat(fileno(file), &info) == 0 ? info.st_size : -1;
    char buffer[16384];
    size_t length;
    while (reader.last == 0 && !*stop && (length = fread(buffer, 1, sizeof buffer, file)) > 0)
        reader.last = sink(context, buffer, length, reader.total);
    int failed = ferror(file) || reader.last < 0;
    fclose(file);
    return failed ? -1 : 0;
}

/* The start of a source. */
struct probe {
    size_t length;
    char data[PROBE_SIZE + 1];
};

static int probe_sink(void *context, const char *data, size_t length, curl_off_t total) {
    struct probe *probe = context;
    if (length > PROBE_SIZE - probe->length) length = PROBE_SIZE - probe->length;
    memcpy(probe->data + probe->length, data, length);
    probe->length += length;
    return probe->length == PROBE_SIZE;
}

/* Reads the start of the source (a malloc'd probe), or NULL when nothing can be read. */
static struct probe *probe_source(JNIEnv *env, jstring source, jobject options, volatile int *stop) {
    char *headers = map_get(env, options, "headers");
    if (source == NULL || (*env)->ExceptionCheck(env)) {
        free(headers);
        return NULL;
    }
    struct probe *probe = calloc(1, sizeof *probe);
    const char *path = (*env)->GetStringUTFChars(env, source, NULL);
    if (probe != NULL && (read_source(path, headers, stop, probe_sink, probe) < 0 || probe->length == 0)) {
        free(probe);
        probe = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, source, path);
    free(headers);
    return probe;
}

/* The text after a UTF-8 byte order mark and white space. */
static const char *text_start(struct probe *probe) {
    const char *text = probe->data;
    if (strncmp(text, "\xEF\xBB\xBF", 3) == 0) text += 3;
    while (*text == ' ' || *text == '\t' || *text == '\r' || *text == '\n') text++;
    return text;
}

static int is_playlist(struct probe *probe) {
    return strncmp(text_start(probe), "#EXTM3U", 7) == 0;
}

struct stream {
    int type;
    jint width, height;
    char info[96];
};

struct media {
    struct stream streams[MAX_STREAMS];
    int count;
    jlong duration;
};

/* The value of attribute name in an HLS tag line, without quotes, or NULL. */
static const char *attribute(const char *line, const char *name, char *out, size_t size) {
    size_t length = strlen(name);
    for (const char *at = strchr(line, ':'); at != NULL; at = strchr(at + 1, ',')) {
        if (strncmp(at + 1, name, length) != 0 || at[1 + length] != '=') continue;
        const char *value = at + 2 + length;
        char end = *value == '"' ? *value++ : ',';
        size_t count = 0;
        while (value[count] != '\0' && value[count] != end && count < size - 1) count++;
        memcpy(out, value, count);
        out[count] = '\0';
        return out;
    }
    return NULL;
}

/* Seconds as written in EXTINF (digits, optional fraction), read without the C locale. */
static double seconds_of(const char *text) {
    double value = 0, scale = 1;
    for (; *text >= '0' && *text <= '9'; text++) value = value * 10 + (*text - '0');
    if (*text == '.')
        for (text++; *text >= '0' && *text <= '9'; text++) value += (*text - '0') * (scale /= 10);
    return value;
}

static void read_playlist(struct probe *probe, struct media *media) {
    double seconds = 0;
    int ended = 0;
    char first[64], second[64], *save = NULL;
    for (char *line = strtok_r(probe->data, "\r\n", &save); line != NULL; line = strtok_r(NULL, "\r\n", &save)) {
        struct stream *stream = &media->streams[media->count];
        if (strncmp(line, "#EXT-X-STREAM-INF:", 18) == 0 && media->count < MAX_STREAMS) {
            const char *resolution = attribute(line, "RESOLUTION", first, sizeof first);
            const char *bandwidth = attribute(line, "BANDWIDTH", second, sizeof second);
            stream->type = VIDEO;
            if (resolution == NULL || sscanf(resolution, "%dx%d", &stream->width, &stream->height) != 2)
                stream->width = stream->height = 0;
            snprintf(stream->info, sizeof stream->info, "#%d: VIDEO %s%s%ld kb/s", media->count,
                     resolution ? resolution : "", resolution ? " " : "", bandwidth ? atol(bandwidth) / 1000 : 0L);
            media->count++;
        } else if (strncmp(line, "#EXT-X-MEDIA:", 13) == 0 && media->count < MAX_STREAMS
                   && attribute(line, "TYPE", first, sizeof first) && strcmp(first, "AUDIO") == 0) {
            const char *name = attribute(line, "NAME", first, sizeof first);
            const char *language = attribute(line, "LANGUAGE", second, sizeof second);
            stream->type = AUDIO;
            snprintf(stream->info, sizeof stream->info, "#%d: AUDIO %s%s%s%s", media->count, name ? name : "audio",
                     language ? " (" : "", language ? language : "", language ? ")" : "");
            media->count++;
        } else if (strncmp(line, "#EXTINF:", 8) == 0) {
            seconds += seconds_of(line + 8);
        } else if (strncmp(line, "#EXT-X-ENDLIST", 14) == 0) {
            ended = 1;
        }
    }
    media->duration = ended ? (jlong) (seconds * 1000000) : 0;
}

/* The wanted stream number when a stream of that type has it, else the first of that type. */
static int selected_of(struct media *media, int type, int wanted) {
    int first = -1;
    for (int i = 0; i < media->count; i++) {
        if (media->streams[i].type != type) continue;
        if (i == wanted) return i;
        if (first < 0) first = i;
    }
    return first;
}

static int post_event(JNIEnv *env, jobject self, jint what, jint arg1, jint arg2, jobject obj) {
    return call_void(env, self, "postEventFromNative", "(IIILjava/lang/Object;)V", what, arg1, arg2, obj);
}

static int post_time(JNIEnv *env, jobject self, jlong position, jlong duration) {
    jlong values[2] = { position, duration };
    jlongArray time = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, time, 0, 2, values);
    int posted = post_event(env, self, 2, 0, 0, time);
    (*env)->DeleteLocalRef(env, time);
    return posted;
}

static int post_streams(JNIEnv *env, jobject self, struct media *media, int video, int audio) {
    jclass cls = (*env)->FindClass(env, "com/sydavel/player/FFmpegStreamInfo");
    jmethodID create = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID type = (*env)->GetFieldID(env, cls, "mediaType", "I");
    jfieldID number = (*env)->GetFieldID(env, cls, "streamNumber", "I");
    jfieldID selected = (*env)->GetFieldID(env, cls, "selectedStream", "I");
    jfieldID info = (*env)->GetFieldID(env, cls, "streamInfo", "Ljava/lang/String;");
    jobjectArray streams = (*env)->NewObjectArray(env, media->count, cls, NULL);
    for (int i = 0; i < media->count; i++) {
        jobject stream = (*env)->NewObject(env, cls, create);
        jstring text = (*env)->NewStringUTF(env, media->streams[i].info);
        (*env)->SetIntField(env, stream, type, media->streams[i].type);
        (*env)->SetIntField(env, stream, number, i);
        (*env)->SetIntField(env, stream, selected, media->streams[i].type == VIDEO ? video : audio);
        (*env)->SetObjectField(env, stream, info, text);
        (*env)->SetObjectArrayElement(env, streams, i, stream);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, stream);
    }
    int posted = post_event(env, self, 3, 0, 0, streams);
    (*env)->DeleteLocalRef(env, streams);
    (*env)->DeleteLocalRef(env, cls);
    return posted;
}

/* ---------------------------------------------------------------- FFmpegPlayer */

#define PLAYER "mNativePlayer"

JNIEXPORT jint JNICALL Java_com_sydavel_player_FFmpegPlayer_init(JNIEnv *env, jobject self) {
    return handle_init(env, self, PLAYER);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_dealloc(JNIEnv *env, jobject self) {
    handle_free(env, self, PLAYER);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_render(JNIEnv *env, jobject self, jobject surface) {
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_renderFree(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_sydavel_player_FFmpegPlayer_setDataSource(JNIEnv *env, jobject self,
        jstring path, jobject headers, jint video_wanted, jint audio_wanted, jint hw_accel) {
    struct native *n = handle_enter(env, self, PLAYER);
    if (n == NULL) return -1;
    struct probe *probe = probe_source(env, path, headers, &n->stop);
    if (probe == NULL) {
        handle_leave(n);
        return -1;
    }
    struct media media = { .count = 0 };
    if (is_playlist(probe)) read_playlist(probe, &media);
    int video = selected_of(&media, VIDEO, video_wanted);
    int audio = selected_of(&media, AUDIO, audio_wanted);
    jint width = video >= 0 ? media.streams[video].width : 0;
    jint height = video >= 0 ? media.streams[video].height : 0;

    pthread_mutex_lock(&lock);
    n->loaded = 1;
    n->playing = 0;
    n->position = 0;
    n->width = width;
    n->height = height;
    n->duration = media.duration;
    pthread_mutex_unlock(&lock);

    if (post_streams(env, self, &media, video, audio)
        && (width <= 0 || height <= 0 || post_event(env, self, 5, width, height, NULL)))
        post_time(env, self, 0, media.duration);
    free(probe);
    handle_leave(n);
    return 0;
}

static void throw_not_playing(JNIEnv *env) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/sydavel/player/NotPlayingException"),
                     "no data source is loaded");
}

static void set_playing(JNIEnv *env, jobject self, int playing) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, PLAYER);
    int loaded = n != NULL && n->loaded;
    if (loaded) n->playing = playing;
    pthread_mutex_unlock(&lock);
    if (!loaded) throw_not_playing(env);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_resume(JNIEnv *env, jobject self) {
    set_playing(env, self, 1);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_pause(JNIEnv *env, jobject self) {
    set_playing(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_seek(JNIEnv *env, jobject self, jint seconds) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, PLAYER);
    int loaded = n != NULL && n->loaded;
    jlong position = 0, duration = 0;
    if (loaded) {
        position = (jlong) seconds * 1000000;
        duration = n->duration;
        if (duration > 0 && position > duration) position = duration;
        n->position = position;
    }
    pthread_mutex_unlock(&lock);
    if (loaded) post_time(env, self, position, duration);
    else throw_not_playing(env);
}

JNIEXPORT void JNICALL Java_com_sydavel_player_FFmpegPlayer_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, PLAYER);
    if (n != NULL) n->loaded = n->playing = 0;
    pthread_mutex_unlock(&lock);
}

static jlong player_value(JNIEnv *env, jobject self, int which) {
    pthread_mutex_lock(&lock);
    struct native *n = handle_of(env, self, PLAYER);
    jlong value = n == NULL ? 0 : which == 0 ? n->width : which == 1 ? n->height : n->duration;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jint JNICALL Java_com_sydavel_player_FFmpegPlayer_getVideoWidth(JNIEnv *env, jobject self) {
    return (jint) player_value(env, self, 0);
}

JNIEXPORT jint JNICALL Java_com_sydavel_player_FFmpegPlayer_getVideoHeight(JNIEnv *env, jobject self) {
    return (jint) player_value(env, self, 1);
}

JNIEXPORT jlong JNICALL Java_com_sydavel_player_FFmpegPlayer_getVideoDuration(JNIEnv *env, jobject self) {
    return player_value(env, self, 2);
}

/* ---------------------------------------------------------------- SegmenterRunnable */

#define SEGMENTER "mNativeSegmenter"

JNIEXPORT jint JNICALL Java_com_sydavel_cast_SegmenterRunnable_initSegmenter(JNIEnv *env, jobject self) {
    return handle_init(env, self, SEGMENTER);
}

JNIEXPORT jint JNICALL Java_com_sydavel_cast_SegmenterRunnable_startSegmenter(JNIEnv *env, jobject self,
        jobject options, jstring media_url, jstring playlist_path, jint video_wanted, jint audio_wanted) {
    struct native *n = handle_enter(env, self, SEGMENTER);
    if (n == NULL) return -1;
    int started = call_void(env, self, "segmenterStarted", "()V");
    struct probe *probe = started ? probe_source(env, media_url, options, &n->stop) : NULL;
    int result = 0;
    if (n->stop || (*env)->ExceptionCheck(env)) {
        /* stopped meanwhile: nothing more to report */
    } else if (probe == NULL) {
        result = -5;
    } else {
        int state = is_playlist(probe) ? 3 : strstr(probe->data, "<MPD") != NULL ? 5 : 4;
        call_void(env, self, "segmenterReady", "(I)V", state);
    }
    free(probe);
    handle_leave(n);
    return result;
}

JNIEXPORT void JNICALL Java_com_sydavel_cast_SegmenterRunnable_stopSegmenter(JNIEnv *env, jobject self) {
    handle_stop(env, self, SEGMENTER);
}

JNIEXPORT void JNICALL Java_com_sydavel_cast_SegmenterRunnable_deallocSegmenter(JNIEnv *env, jobject self) {
    handle_free(env, self, SEGMENTER);
}

/* ---------------------------------------------------------------- DownloadRunnable */

#define DOWNLOADER "mNativeDownloader"

struct copy {
    JNIEnv *env;
    jobject self;
    struct native *n;
    const char *path;
    FILE *out;
    jlong limit;
    struct timespec start;
    long long bytes;
    int percent;
};

static jlong elapsed_ms(struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) (now.tv_sec - start->tv_sec) * 1000 + (now.tv_nsec - start->tv_nsec) / 1000000;
}

static int copy_sink(void *context, const char *data, size_t length, curl_off_t total) {
    struct copy *copy = context;
    JNIEnv *env = copy->env;
    if (copy->n->stop) return 1;
    if (copy->out == NULL) {
        if ((copy->out = fopen(copy->path, "wb")) == NULL) return -1;
        clock_gettime(CLOCK_MONOTONIC, &copy->start);
        if (!call_void(env, copy->self, "downloadStarted", "()V")) return -1;
    }
    if (fwrite(data, 1, length, copy->out) != length) return -1;
    copy->bytes += length;
    jlong elapsed = elapsed_ms(&copy->start);
    double percent = copy->limit > 0 ? elapsed * 100.0 / copy->limit : 0;
    if (total > 0 && copy->bytes * 100.0 / total > percent) percent = copy->bytes * 100.0 / total;
    if (percent > 100) percent = 100;
    if ((int) percent > copy->percent) {
        copy->percent = (int) percent;
        if (!call_void(env, copy->self, "downloadProgress", "(D)V", (jdouble) copy->percent)) return -1;
    }
    return copy->limit > 0 && elapsed >= copy->limit;
}

JNIEXPORT jint JNICALL Java_com_sydavel_downloader_DownloadRunnable_initDownloader(JNIEnv *env, jobject self) {
    return handle_init(env, self, DOWNLOADER);
}

JNIEXPORT jint JNICALL Java_com_sydavel_downloader_DownloadRunnable_startDownloader(JNIEnv *env, jobject self,
        jobject options, jobject metadata, jstring media_url, jstring output_path, jlong duration_ms,
        jint video_wanted, jint audio_wanted) {
    if (media_url == NULL || output_path == NULL) return -1;
    struct native *n = handle_enter(env, self, DOWNLOADER);
    if (n == NULL) return -1;
    char *headers = map_get(env, options, "headers");
    if ((*env)->ExceptionCheck(env)) {
        handle_leave(n);
        return -1;
    }
    const char *source = (*env)->GetStringUTFChars(env, media_url, NULL);
    const char *path = (*env)->GetStringUTFChars(env, output_path, NULL);
    struct copy copy = { env, self, n, path, NULL, duration_ms, { 0, 0 }, 0, 0 };

    int result = read_source(source, headers, &n->stop, copy_sink, &copy);
    if (copy.out != NULL && fclose(copy.out) != 0) result = -1;
    if (n->stop || (*env)->ExceptionCheck(env)) {
        result = 0;
    } else if (result < 0 || copy.out == NULL) {
        result = -1;
    } else {
        call_void(env, self, "downloadFinished", "()V");
    }

    (*env)->ReleaseStringUTFChars(env, output_path, path);
    (*env)->ReleaseStringUTFChars(env, media_url, source);
    free(headers);
    handle_leave(n);
    return result;
}

JNIEXPORT void JNICALL Java_com_sydavel_downloader_DownloadRunnable_stopDownloader(JNIEnv *env, jobject self) {
    handle_stop(env, self, DOWNLOADER);
}

JNIEXPORT void JNICALL Java_com_sydavel_downloader_DownloadRunnable_deallocDownloader(JNIEnv *env, jobject self) {
    handle_free(env, self, DOWNLOADER);
}

/* ---------------------------------------------------------------- ThumbnailRunnable */

JNIEXPORT jint JNICALL Java_com_sydavel_thumbnails_ThumbnailRunnable_nativeInitThumbnailer(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_sydavel_thumbnails_ThumbnailRunnable_nativeDeallocThumbnailer(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_com_sydavel_thumbnails_ThumbnailRunnable_nativeBitmapExtract(JNIEnv *env, jobject self,
        jstring path) {
    call_void(env, self, "bitmapDuration", "(J)V", (jlong) 0);
    return -1;
}
