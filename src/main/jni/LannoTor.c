/*
 * LannoTor native library: the part of the viewer that talks to the DVR.
 * It keeps one session over TCP: each request is a text line, each reply a text line, and a frame
 * reply is followed by width*height*3 bytes of RGB. Every entry point takes the lock, since the
 * UI thread and the timer threads both call in. Stamps are seconds since 2000-01-01 00:00:00.
 */
#include "com_LannoTor_MobileView.h"
#include "com_LannoTor_MobileViewPlayer.h"
#include "com_LannoTor_MobileViewFullScreen.h"
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define NO_CHANNEL 16
#define PRESETS 100
#define CAL_W 292
#define CAL_H 280
#define HEAD_H 40
#define ARROW_W 60
#define CELL_W 41
#define CELL_H 40
#define GRID_X 2

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static int channels, channel, width, height, stamp, user_mode, pb_state, turned;
static jint *frame;                 /* the latest frame, upright ARGB */
static int pending;                 /* month view flags for the next LoopFromJNI */
static long long got_ms[64];        /* arrival time and size of the latest frames */
static int got_bytes[64], got_next;
static int cal_year, cal_month, cal_days, pick_year, pick_month, pick_day;
static int preset_owner[PRESETS + 1];

static long long now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static void free_frame(void)
{
    free(frame);
    frame = NULL;
}

static void end_session(void)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
    free_frame();
}

static int read_line(char *buf, int size)
{
    int n = 0;
    char c;
    while (n < size - 1) {
        if (recv(sock, &c, 1, 0) != 1)
            return -1;
        if (c == '\n')
            break;
        buf[n++] = c;
    }
    buf[n] = 0;
    return n;
}

static int read_all(unsigned char *buf, int size)
{
    while (size > 0) {
        ssize_t n = recv(sock, buf, size, 0);
        if (n <= 0)
            return -1;
        buf += n;
        size -= n;
    }
    return 0;
}

/* Sends one request line and reads the reply line; a broken connection ends the session. */
static int request(char *reply, int size, const char *fmt, ...)
{
    char line[256];
    va_list ap;
    int n;
    if (sock < 0)
        return -1;
    va_start(ap, fmt);
    n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (n > (int)sizeof line - 2)
        n = sizeof line - 2;
    line[n++] = '\n';
    if (send(sock, line, n, MSG_NOSIGNAL) != n || read_line(reply, size) < 0) {
        end_session();
        return -1;
    }
    return 0;
}

static int leap(int y)
{
    return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
}

static int month_days(int y, int m)
{
    static const int days[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    return m == 2 && leap(y) ? 29 : days[m - 1];
}

/* Days from 2000-01-01 to the first of the month. */
static int days_before(int y, int m)
{
    int days = 0, i;
    for (i = 2000; i < y; i++)
        days += leap(i) ? 366 : 365;
    for (i = 1; i < m; i++)
        days += month_days(y, i);
    return days;
}

static void stamp_month(int s, int *y, int *m)
{
    int days = s / 86400;
    for (*y = 2000; days >= (leap(*y) ? 366 : 365); (*y)++)
        days -= leap(*y) ? 366 : 365;
    for (*m = 1; days >= month_days(*y, *m); (*m)++)
        days -= month_days(*y, *m);
}

/* Asks the DVR for the next frame of what it shows; 1 when one arrived. */
static int fetch_frame(void)
{
    char reply[128];
    int w, h, s, n, i;
    unsigned char *rgb;
    if (request(reply, sizeof reply, "FRAME") < 0
            || sscanf(reply, "FRAME %d %d %d %d", &w, &h, &s, &n) != 4)
        return 0;
    if (w <= 0 || h <= 0 || n != w * h * 3 || !(rgb = malloc(n))) {
        end_session();
        return 0;
    }
    if (read_all(rgb, n) < 0) {
        free(rgb);
        end_session();
        return 0;
    }
    if (w != width || h != height)
        free_frame();
    if (!frame)
        frame = malloc(sizeof(jint) * w * h);
    width = w;
    height = h;
    for (i = 0; frame && i < w * h; i++)
        frame[i] = (jint)(0xff000000u | rgb[3 * i] << 16 | rgb[3 * i + 1] << 8 | rgb[3 * i + 2]);
    free(rgb);
    stamp = s;
    got_ms[got_next] = now_ms();
    got_bytes[got_next] = n;
    got_next = (got_next + 1) % 64;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_LannoTor_MobileView_setFromJNI(JNIEnv *env, jclass cls,
        jstring ip, jint port, jstring id, jstring pw)
{
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *user = (*env)->GetStringUTFChars(env, id, NULL);
    const char *pass = (*env)->GetStringUTFChars(env, pw, NULL);
    struct addrinfo hints, *res, *a;
    struct timeval timeout = {5, 0};
    char service[16], reply[128];
    int result = 1, ch, w, h, s, i;

    pthread_mutex_lock(&lock);
    end_session();
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", (int)port);
    if (getaddrinfo(host, service, &hints, &res) == 0) {
        for (a = res; a && sock < 0; a = a->ai_next) {
            sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (sock < 0)
                continue;
            setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
            setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
            if (connect(sock, a->ai_addr, a->ai_addrlen) != 0) {
                close(sock);
                sock = -1;
            }
        }
        freeaddrinfo(res);
    }
    if (sock >= 0) {
        if (request(reply, sizeof reply, "LOGIN %s %s", user, pass) < 0)
            result = 3;
        else if (strcmp(reply, "DENIED") == 0)
            result = 2;
        else if (sscanf(reply, "OK %d %d %d %d", &ch, &w, &h, &s) == 4 && ch > 0 && w > 0 && h > 0) {
            result = 0;
            channels = ch;
            width = w;
            height = h;
            stamp = s;
            channel = user_mode = pending = got_next = 0;
            pb_state = 1;
            memset(got_ms, 0, sizeof got_ms);
            for (i = 0; i <= PRESETS; i++)
                preset_owner[i] = NO_CHANNEL;
        } else
            result = 3;
        if (result != 0)
            end_session();
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    (*env)->ReleaseStringUTFChars(env, id, user);
    (*env)->ReleaseStringUTFChars(env, pw, pass);
    return result;
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileView_close(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    end_session();
    pthread_mutex_unlock(&lock);
}

static jint get_value(jint type)
{
    long long now = type <= 1 ? now_ms() : 0;
    int i, frames = 0, bytes = 0, value = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; type <= 1 && i < 64; i++) {
        if (now - got_ms[i] < 1000) {
            frames++;
            bytes += got_bytes[i];
        }
    }
    switch (type) {
    case 0: value = frames; break;
    case 1: value = bytes * 8 / 1000; break;
    case 2: value = width; break;
    case 3: value = height; break;
    case 4: value = channels; break;
    case 5: value = channel; break;
    case 6: value = stamp; break;
    case 7: value = user_mode; break;
    case 8: value = pb_state; break;
    }
    pthread_mutex_unlock(&lock);
    return value;
}

/* The latest frame, upright, or turned a quarter turn clockwise after ZoomIn. */
static jintArray draw(JNIEnv *env)
{
    jintArray out;
    jint *turn;
    int x, y;
    pthread_mutex_lock(&lock);
    out = (*env)->NewIntArray(env, width * height);
    if (out && frame && !turned)
        (*env)->SetIntArrayRegion(env, out, 0, width * height, frame);
    else if (out && frame && (turn = malloc(sizeof(jint) * width * height))) {
        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++)
                turn[x * height + height - 1 - y] = frame[y * width + x];
        (*env)->SetIntArrayRegion(env, out, 0, width * height, turn);
        free(turn);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

static jint loop(int month_flags)
{
    jint flags;
    pthread_mutex_lock(&lock);
    flags = fetch_frame();
    if (month_flags) {
        flags |= pending;
        pending = 0;
    }
    pthread_mutex_unlock(&lock);
    return flags;
}

static void set_turned(int on)
{
    pthread_mutex_lock(&lock);
    turned = on;
    pthread_mutex_unlock(&lock);
}

static void close_view(void)
{
    pthread_mutex_lock(&lock);
    free_frame();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_LannoTor_MobileViewPlayer_GetValue(JNIEnv *env, jobject obj, jint type)
{
    return get_value(type);
}

JNIEXPORT jint JNICALL Java_com_LannoTor_MobileViewFullScreen_GetValue(JNIEnv *env, jobject obj, jint type)
{
    return get_value(type);
}

JNIEXPORT jint JNICALL Java_com_LannoTor_MobileViewPlayer_LoopFromJNI(JNIEnv *env, jobject obj)
{
    return loop(1);
}

JNIEXPORT jint JNICALL Java_com_LannoTor_MobileViewFullScreen_FSLoopFromJNI(JNIEnv *env, jobject obj)
{
    return loop(0);
}

JNIEXPORT jintArray JNICALL Java_com_LannoTor_MobileViewPlayer_nativedraw2(JNIEnv *env, jobject obj)
{
    return draw(env);
}

JNIEXPORT jintArray JNICALL Java_com_LannoTor_MobileViewFullScreen_FSnativedraw2(JNIEnv *env, jobject obj)
{
    return draw(env);
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_ZoomOut(JNIEnv *env, jobject obj)
{
    set_turned(0);
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewFullScreen_ZoomIn(JNIEnv *env, jobject obj)
{
    set_turned(1);
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_close(JNIEnv *env, jobject obj)
{
    close_view();
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewFullScreen_close(JNIEnv *env, jobject obj)
{
    close_view();
}

static void play(int s, int state)
{
    char reply[64];
    user_mode = 1;
    pb_state = state;
    stamp = s;
    request(reply, sizeof reply, "PLAY %d %d %d", channel, s, state);
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_checkButtonTapped(JNIEnv *env, jobject obj, jint n)
{
    char reply[64];
    pthread_mutex_lock(&lock);
    if (n >= 0 && n < channels) {
        channel = n;
        if (user_mode == 1)
            play(stamp, pb_state);
        else
            request(reply, sizeof reply, "LIVE %d", channel);
    } else if (n >= 20 && n <= 24) {
        /* the month button pauses; 21..24 are rewind, pause, play and fast forward */
        pb_state = n == 20 ? 1 : n - 21;
        request(reply, sizeof reply, "STATE %d", pb_state);
    } else if (n == 30) {
        user_mode = 0;
        request(reply, sizeof reply, "LIVE %d", channel);
    } else if (n == 31 && user_mode != 1)
        play(stamp, 1);
    pthread_mutex_unlock(&lock);
}

static void load_month(int y, int m)
{
    char reply[64];
    cal_year = y;
    cal_month = m;
    if (request(reply, sizeof reply, "DAYS %d %d", y, m) < 0 || sscanf(reply, "DAYS %d", &cal_days) != 1)
        cal_days = 0;
}

static void show_stamp_month(void)
{
    int y, m;
    stamp_month(stamp, &y, &m);
    load_month(y, m);
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_initYUV2View(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    pick_day = 0;
    show_stamp_month();
    pthread_mutex_unlock(&lock);
}

/* Sunday-first column of the month's first day; 2000-01-01 was a Saturday. */
static int first_column(void)
{
    return (days_before(cal_year, cal_month) + 6) % 7;
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_YUV2EVENT(JNIEnv *env, jobject obj, jint code, jfloat x, jfloat y)
{
    int col, day;
    pthread_mutex_lock(&lock);
    if (code == 3)
        show_stamp_month();
    else if (code == 2 && y >= 0 && y < HEAD_H && (x < ARROW_W || x >= CAL_W - ARROW_W)) {
        int months = cal_year * 12 + cal_month - 1 + (x < ARROW_W ? -1 : 1);
        if (months >= 2000 * 12)
            load_month(months / 12, months % 12 + 1);
        pending |= 2;
    } else if (code == 2 && y >= HEAD_H && y < CAL_H && x >= GRID_X && x < GRID_X + 7 * CELL_W) {
        col = (int)(x - GRID_X) / CELL_W;
        day = ((int)y - HEAD_H) / CELL_H * 7 + col - first_column() + 1;
        if (day >= 1 && day <= month_days(cal_year, cal_month)) {
            if (cal_days >> (day - 1) & 1) {
                pick_year = cal_year;
                pick_month = cal_month;
                pick_day = day;
                play((days_before(cal_year, cal_month) + day - 1) * 86400, pb_state);
                pending |= 4;
            } else
                pending |= 8;
        }
    }
    pthread_mutex_unlock(&lock);
}

static void fill(unsigned char *img, int x0, int y0, int w, int h, unsigned rgb)
{
    int x, y;
    for (y = y0; y < y0 + h; y++)
        for (x = x0; x < x0 + w; x++) {
            unsigned char *p = img + 4 * (y * CAL_W + x);
            p[0] = rgb >> 16;
            p[1] = rgb >> 8;
            p[2] = rgb;
            p[3] = 255;
        }
}

/* Digits and '/' in a 3x5 font, one octal digit a row. */
static void text(unsigned char *img, const char *s, int x, int y, int scale, unsigned rgb)
{
    static const char *glyph[] = {"75557", "26227", "71747", "71717", "55711",
                                  "74717", "74757", "71111", "75757", "75717", "11244"};
    int row, col;
    for (; *s; s++, x += 4 * scale) {
        const char *g = glyph[*s == '/' ? 10 : *s - '0'];
        for (row = 0; row < 5; row++)
            for (col = 0; col < 3; col++)
                if ((g[row] - '0') >> (2 - col) & 1)
                    fill(img, x + col * scale, y + row * scale, scale, scale, rgb);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_LannoTor_MobileViewPlayer_nativeYUV2(JNIEnv *env, jobject obj)
{
    unsigned char *img = malloc(4 * CAL_W * CAL_H);
    jbyteArray out = (*env)->NewByteArray(env, 4 * CAL_W * CAL_H);
    char label[16];
    int i, day, first, cell, n;
    if (!img || !out) {
        free(img);
        return out;
    }
    pthread_mutex_lock(&lock);
    fill(img, 0, 0, CAL_W, CAL_H, 0xd0d0d0);
    fill(img, 0, 0, CAL_W, HEAD_H, 0x203060);
    for (i = 0; i < 16; i++) {
        fill(img, 22 + i, 20 - i, 1, 2 * i + 1, 0xffffff);
        fill(img, CAL_W - 23 - i, 20 - i, 1, 2 * i + 1, 0xffffff);
    }
    snprintf(label, sizeof label, "%04d/%02d", cal_year, cal_month);
    text(img, label, (CAL_W - 7 * 16 + 4) / 2, 10, 4, 0xffffff);
    first = first_column();
    n = month_days(cal_year, cal_month);
    for (day = 1; day <= n; day++) {
        cell = first + day - 1;
        fill(img, GRID_X + cell % 7 * CELL_W + 1, HEAD_H + cell / 7 * CELL_H + 1, CELL_W - 2, CELL_H - 2,
             cal_year == pick_year && cal_month == pick_month && day == pick_day ? 0xff8000
             : cal_days >> (day - 1) & 1 ? 0x40b040 : 0xffffff);
        snprintf(label, sizeof label, "%d", day);
        text(img, label, GRID_X + cell % 7 * CELL_W + (CELL_W - (int)strlen(label) * 12 + 3) / 2,
             HEAD_H + cell / 7 * CELL_H + 12, 3, 0x000000);
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetByteArrayRegion(env, out, 0, 4 * CAL_W * CAL_H, (jbyte *)img);
    free(img);
    return out;
}

JNIEXPORT void JNICALL Java_com_LannoTor_MobileViewPlayer_SpeedDomeProcRead(JNIEnv *env, jobject obj)
{
    char reply[512], *p;
    int i;
    pthread_mutex_lock(&lock);
    if (request(reply, sizeof reply, "PRESETS") == 0 && strncmp(reply, "PRESETS", 7) == 0)
        for (i = 1, p = reply + 7; i <= PRESETS; i++)
            preset_owner[i] = (int)strtol(p, &p, 10);
    pthread_mutex_unlock(&lock);
}

/*
 * 0 goes to the preset and returns the channel owning it (NO_CHANNEL for none), 1 sets it on ch,
 * 2 clears it (ch NO_CHANNEL: whichever channel owns it); 4..6 zoom stop, in and out; 7..14 move.
 */
JNIEXPORT jint JNICALL Java_com_LannoTor_MobileViewPlayer_SpeedDomeCmd(JNIEnv *env, jobject obj, jint cmd, jint ch, jint preset)
{
    char reply[64];
    int valid = preset >= 1 && preset <= PRESETS, owner, result = 0;
    pthread_mutex_lock(&lock);
    owner = valid ? preset_owner[preset] : NO_CHANNEL;
    if (cmd == 0) {
        if (owner != NO_CHANNEL)
            request(reply, sizeof reply, "PGOTO %d %d", owner, preset);
        result = owner;
    } else if (cmd == 1 && valid)
        request(reply, sizeof reply, "PSET %d %d", ch, preset);
    else if (cmd == 2) {
        if (ch != NO_CHANNEL)
            owner = ch;
        if (valid && owner != NO_CHANNEL)
            request(reply, sizeof reply, "PCLEAR %d %d", owner, preset);
        result = owner;
    } else if (cmd >= 4 && cmd <= 14)
        request(reply, sizeof reply, "PTZ %d %d", ch, cmd);
    pthread_mutex_unlock(&lock);
    return result;
}
