/*
 * STAND-IN of the native core libCAPSLib (the terminal's payment engine), not the real core.
 * Plain portable C over JNI: it exports the 18 native methods of
 * ru.valvaza.capskernel.native_caps.CAPSJni and does its work through CAPSJni's private static
 * callbacks (the device layer in Java), as the real core would, only plainly:
 * - settings: the terminal configuration file ".c" in the home dir (HomeDir()), a Properties file;
 *   keys and defaults: VENDOR_ID=1, MODE=1 (0 standalone, 1 normal, 2 johndoe), CARD_TIMEOUT=30
 *   (seconds), TERMINAL_ID=00000001, MERCHANT_NAME=MERCHANT, CUR=643 (first of a list),
 *   MONITORING_URL and BIN_URL (none). startmain writes .c with the defaults when it is absent.
 * - startmain: marks the terminal configured (config.sys), MonitoringExec(MONITORING_URL) and
 *   MHSetBinUrl(BIN_URL) when set, setCAPSReadyStatus(1), then serves droid.run/droid.in until
 *   droid.stop appears (then setCAPSReadyStatus(0)); each result goes to droid.out and
 *   setResultCommand(OPTYPE, err, flags: 1 = show the error). While idle it shows its CAPS menu
 *   for the key KEY_ALPHA (0x19) and for a window opened with no command (Display_IsVisible):
 *   1 bank settings (MHConfigure_Start), 2 X report, 3 slip copy.
 * - screens that wait for a key take kbInsert's keys, GetKey's and a touch released (Enter).
 * - payments wait for a card on the magnetic reader (or take TRACK from the input), approve, keep a
 *   journal (capslib.jrn) and print a receipt (lastreceipt.u, lastreceipt.png); shift reports
 *   (capslib.rep: the shift number, capslib.rpt: the last report), slip copies, searches, card and
 *   Mifare reads, messages and menus work on the same data. Monitoring records each payment from
 *   its 2103 result in Java; the core records none. There is no bank host and no EMV.
 * Errors: -1002 unknown operation, -1004 cancelled (key 0x1B), -1005 no card in time, -1006 bad
 * amount, -1008 nothing to copy, -1011 not found, -1015 journal full.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_ru_valvaza_capskernel_native_1caps_CAPSJni_##name
#define MAXREC 1000
#define LN 72

typedef struct {
    int vendor, mode, timeout;
    char tid[32], merchant[64], cur[16], mon[256], bin[256];
} Settings;

typedef struct {
    JNIEnv *e;
    jclass c;
    char home[512];
    Settings s;
    char *in;   /* droid.in of the current command */
    int dsp;    /* DSP of the current command */
    int shown;  /* the window is open */
} Core;

typedef struct { char b[4096]; size_t n; } Out;

typedef struct {
    int num, op;
    long long amt;
    char cur[8], rrn[16], auth[8], pan[24], dt[16];
} Rec;

static char g_amount[24];   /* AMNT of the current payment */
static Rec g_jr[MAXREC];    /* the journal, loaded on the core thread */

/* ---------------------------------------------------------------- keys from kbInsert */
static atomic_flag q_lock = ATOMIC_FLAG_INIT;
static unsigned char q_buf[32];
static int q_head, q_tail;

static void q_push(int c)
{
    while (atomic_flag_test_and_set(&q_lock)) {}
    if ((q_tail + 1) % 32 != q_head) { q_buf[q_tail] = (unsigned char)c; q_tail = (q_tail + 1) % 32; }
    atomic_flag_clear(&q_lock);
}

static int q_pop(int clear)
{
    int c = -1;
    while (atomic_flag_test_and_set(&q_lock)) {}
    if (clear) q_head = q_tail;
    else if (q_head != q_tail) { c = q_buf[q_head]; q_head = (q_head + 1) % 32; }
    atomic_flag_clear(&q_lock);
    return c;
}

static void sleep_ms(long ms)
{
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------- Properties files */
static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    char *b;
    long n;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    fseek(f, 0, SEEK_SET);
    b = malloc(n > 0 ? n + 1 : 1);
    if (b) b[n > 0 ? fread(b, 1, n, f) : 0] = 0;
    fclose(f);
    return b;
}

static size_t put_utf8(unsigned c, char *o, size_t room)
{
    unsigned char b[4];
    size_t m;
    if (c < 0x80) { b[0] = c; m = 1; }
    else if (c < 0x800) { b[0] = 0xC0 | c >> 6; b[1] = 0x80 | (c & 0x3F); m = 2; }
    else if (c < 0x10000) { b[0] = 0xE0 | c >> 12; b[1] = 0x80 | (c >> 6 & 0x3F); b[2] = 0x80 | (c & 0x3F); m = 3; }
    else { b[0] = 0xF0 | c >> 18; b[1] = 0x80 | (c >> 12 & 0x3F); b[2] = 0x80 | (c >> 6 & 0x3F); b[3] = 0x80 | (c & 0x3F); m = 4; }
    if (m >= room) return 0;
    memcpy(o, b, m);
    return m;
}

static unsigned hex4(const char *p)
{
    unsigned v = 0;
    int i;
    for (i = 0; i < 4 && p[i]; i++)
        v = v * 16 + (p[i] <= '9' ? p[i] - '0' : (p[i] | 0x20) - 'a' + 10);
    return v;
}

/* Decodes one Properties token (a key ends at an unescaped '=', ':' or blank, a value at the end
 * of the line) into UTF-8 and returns where it stopped. */
static const char *unesc(const char *p, int key, char *o, size_t n)
{
    size_t k = 0;
    while (*p && *p != '\n' && *p != '\r') {
        unsigned c = (unsigned char)*p++;
        if (key && (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')) { p--; break; }
        if (c == '\\' && *p) {
            c = (unsigned char)*p++;
            if (c == 't') c = '\t';
            else if (c == 'n') c = '\n';
            else if (c == 'r') c = '\r';
            else if (c == 'f') c = '\f';
            else if (c == 'u' && strlen(p) >= 4) {
                c = hex4(p);
                p += 4;
                if (c >= 0xD800 && c < 0xDC00 && p[0] == '\\' && p[1] == 'u' && strlen(p) >= 6
                        && hex4(p + 2) >= 0xDC00 && hex4(p + 2) < 0xE000) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (hex4(p + 2) - 0xDC00);
                    p += 6;
                }
                k += put_utf8(c, o + k, n - k);
                continue;
            }
        }
        if (k + 1 < n) o[k++] = (char)c;
    }
    o[k] = 0;
    return p;
}

/* Sets out to the value of key in a Properties text, or to def when the key is absent. */
static int prop(const char *t, const char *key, char *out, size_t n, const char *def)
{
    char k[64];
    while (t && *t) {
        t += strspn(t, " \t\f");
        if (*t && !strchr("#!\r\n", *t)) {
            t = unesc(t, 1, k, sizeof k);
            t += strspn(t, " \t\f");
            if (*t == '=' || *t == ':') t++;
            t += strspn(t, " \t\f");
            if (!strcmp(k, key)) { unesc(t, 0, out, n); return 1; }
        }
        t = strchr(t, '\n');
        if (t) t++;
    }
    snprintf(out, n, "%s", def);
    return 0;
}

static long long prop_num(const char *t, const char *key, long long def)
{
    char v[32];
    if (!prop(t, key, v, sizeof v, "") || !*v) return def;
    return strtoll(v, NULL, 10);
}

static void put(Out *o, const char *k, const char *v)
{
    const char *p;
    if (!v || !*v) return;
    o->n += snprintf(o->b + o->n, sizeof o->b - o->n, "%s=", k);
    for (p = v; *p && o->n + 4 < sizeof o->b; p++) {
        if (*p == '\n' || *p == '\r') { o->b[o->n++] = '\\'; o->b[o->n++] = *p == '\n' ? 'n' : 'r'; continue; }
        if (strchr("\\=:#!", *p) || (p == v && *p == ' ')) o->b[o->n++] = '\\';
        o->b[o->n++] = *p;
    }
    if (o->n + 1 < sizeof o->b) o->b[o->n++] = '\n';
    o->b[o->n] = 0;
}

static void put_num(Out *o, const char *k, long long v)
{
    char b[24];
    snprintf(b, sizeof b, "%lld", v);
    put(o, k, b);
}

/* ---------------------------------------------------------------- JNI callbacks */
static int ok(Core *k)
{
    if (!(*k->e)->ExceptionCheck(k->e)) return 1;
    (*k->e)->ExceptionDescribe(k->e);
    (*k->e)->ExceptionClear(k->e);
    return 0;
}

static jmethodID mid(Core *k, const char *n, const char *s)
{
    jmethodID m = (*k->e)->GetStaticMethodID(k->e, k->c, n, s);
    if (!m) ok(k);
    return m;
}

static int ci(Core *k, const char *n, const char *s, ...)
{
    va_list a;
    jint r;
    jmethodID m = mid(k, n, s);
    if (!m) return -1;
    va_start(a, s);
    r = (*k->e)->CallStaticIntMethodV(k->e, k->c, m, a);
    va_end(a);
    return ok(k) ? r : -1;
}

static int cb(Core *k, const char *n, const char *s, ...)
{
    va_list a;
    jbyte r;
    jmethodID m = mid(k, n, s);
    if (!m) return -1;
    va_start(a, s);
    r = (*k->e)->CallStaticByteMethodV(k->e, k->c, m, a);
    va_end(a);
    return ok(k) ? r : -1;
}

static void cv(Core *k, const char *n, const char *s, ...)
{
    va_list a;
    jmethodID m = mid(k, n, s);
    if (!m) return;
    va_start(a, s);
    (*k->e)->CallStaticVoidMethodV(k->e, k->c, m, a);
    va_end(a);
    ok(k);
}

/* Calls a String callback with an optional int argument and copies its result. */
static void cs(Core *k, const char *n, const char *s, int arg, char *out, size_t size)
{
    jmethodID m = mid(k, n, s);
    jobject r = m ? (*k->e)->CallStaticObjectMethod(k->e, k->c, m, arg) : NULL;
    out[0] = 0;
    if (!ok(k) || !r) return;
    const char *u = (*k->e)->GetStringUTFChars(k->e, r, NULL);
    if (u) {
        snprintf(out, size, "%s", u);
        (*k->e)->ReleaseStringUTFChars(k->e, r, u);
    }
    (*k->e)->DeleteLocalRef(k->e, r);
}

static jstring js(Core *k, const char *s)
{
    jstring r = (*k->e)->NewStringUTF(k->e, s);
    ok(k);
    return r;
}

static void del(Core *k, jobject o)
{
    if (o) (*k->e)->DeleteLocalRef(k->e, o);
}

static void path(Core *k, char *out, const char *name)
{
    snprintf(out, 600, "%s%s", k->home, name);
}

static int exists(Core *k, const char *name)
{
    char p[600];
    path(k, p, name);
    return access(p, F_OK) == 0;
}

static void remove_file(Core *k, const char *name)
{
    char p[600];
    path(k, p, name);
    remove(p);
}

static int write_file(Core *k, const char *name, const char *text)
{
    char p[600];
    FILE *f;
    path(k, p, name);
    if (!(f = fopen(p, "w"))) return 0;
    fputs(text, f);
    fclose(f);
    return 1;
}

/* Reads HomeDir() and the settings in its ".c"; 0 when the core has no home dir. */
static int load(Core *k)
{
    char *t, p[600];
    size_t n;
    cs(k, "HomeDir", "()Ljava/lang/String;", 0, k->home, sizeof k->home - 1);
    if (!(n = strlen(k->home))) return 0;
    if (k->home[n - 1] != '/') strcat(k->home, "/");
    path(k, p, ".c");
    t = read_file(p);
    k->s.vendor = (int)prop_num(t, "VENDOR_ID", 1);
    k->s.mode = (int)prop_num(t, "MODE", 1);
    k->s.timeout = (int)prop_num(t, "CARD_TIMEOUT", 30);
    prop(t, "TERMINAL_ID", k->s.tid, sizeof k->s.tid, "00000001");
    prop(t, "MERCHANT_NAME", k->s.merchant, sizeof k->s.merchant, "MERCHANT");
    prop(t, "CUR", k->s.cur, sizeof k->s.cur, "643");
    k->s.cur[strcspn(k->s.cur, ", ")] = 0;
    prop(t, "MONITORING_URL", k->s.mon, sizeof k->s.mon, "");
    prop(t, "BIN_URL", k->s.bin, sizeof k->s.bin, "");
    free(t);
    return 1;
}

/* ---------------------------------------------------------------- screen and printer */
static const char FONT_CHARS[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-*/#=%+()";
static const unsigned char FONT[][7] = {
    {0x0E,0x11,0x13,0x15,0x19,0x11,0x0E}, {0x04,0x0C,0x04,0x04,0x04,0x04,0x0E},
    {0x0E,0x11,0x01,0x02,0x04,0x08,0x1F}, {0x1F,0x02,0x04,0x02,0x01,0x11,0x0E},
    {0x02,0x06,0x0A,0x12,0x1F,0x02,0x02}, {0x1F,0x10,0x1E,0x01,0x01,0x11,0x0E},
    {0x06,0x08,0x10,0x1E,0x11,0x11,0x0E}, {0x1F,0x01,0x02,0x04,0x08,0x08,0x08},
    {0x0E,0x11,0x11,0x0E,0x11,0x11,0x0E}, {0x0E,0x11,0x11,0x0F,0x01,0x02,0x0C},
    {0x0E,0x11,0x11,0x11,0x1F,0x11,0x11}, {0x1E,0x11,0x11,0x1E,0x11,0x11,0x1E},
    {0x0E,0x11,0x10,0x10,0x10,0x11,0x0E}, {0x1C,0x12,0x11,0x11,0x11,0x12,0x1C},
    {0x1F,0x10,0x10,0x1E,0x10,0x10,0x1F}, {0x1F,0x10,0x10,0x1E,0x10,0x10,0x10},
    {0x0E,0x11,0x10,0x17,0x11,0x11,0x0F}, {0x11,0x11,0x11,0x1F,0x11,0x11,0x11},
    {0x0E,0x04,0x04,0x04,0x04,0x04,0x0E}, {0x07,0x02,0x02,0x02,0x02,0x12,0x0C},
    {0x11,0x12,0x14,0x18,0x14,0x12,0x11}, {0x10,0x10,0x10,0x10,0x10,0x10,0x1F},
    {0x11,0x1B,0x15,0x15,0x11,0x11,0x11}, {0x11,0x11,0x19,0x15,0x13,0x11,0x11},
    {0x0E,0x11,0x11,0x11,0x11,0x11,0x0E}, {0x1E,0x11,0x11,0x1E,0x10,0x10,0x10},
    {0x0E,0x11,0x11,0x11,0x15,0x12,0x0D}, {0x1E,0x11,0x11,0x1E,0x14,0x12,0x11},
    {0x0F,0x10,0x10,0x0E,0x01,0x01,0x1E}, {0x1F,0x04,0x04,0x04,0x04,0x04,0x04},
    {0x11,0x11,0x11,0x11,0x11,0x11,0x0E}, {0x11,0x11,0x11,0x11,0x11,0x0A,0x04},
    {0x11,0x11,0x11,0x15,0x15,0x15,0x0A}, {0x11,0x11,0x0A,0x04,0x0A,0x11,0x11},
    {0x11,0x11,0x11,0x0A,0x04,0x04,0x04}, {0x1F,0x01,0x02,0x04,0x08,0x10,0x1F},
    {0x00,0x00,0x00,0x00,0x00,0x0C,0x0C}, {0x00,0x00,0x00,0x00,0x0C,0x04,0x08},
    {0x00,0x0C,0x0C,0x00,0x0C,0x0C,0x00}, {0x00,0x00,0x00,0x1F,0x00,0x00,0x00},
    {0x00,0x04,0x15,0x0E,0x15,0x04,0x00}, {0x00,0x01,0x02,0x04,0x08,0x10,0x00},
    {0x0A,0x0A,0x1F,0x0A,0x1F,0x0A,0x0A}, {0x00,0x00,0x1F,0x00,0x1F,0x00,0x00},
    {0x18,0x19,0x02,0x04,0x08,0x13,0x03}, {0x00,0x04,0x04,0x1F,0x04,0x04,0x00},
    {0x02,0x04,0x08,0x08,0x08,0x04,0x02}, {0x08,0x04,0x02,0x02,0x02,0x04,0x08},
};
static const unsigned char BOX[7] = {0x1F,0x11,0x11,0x11,0x11,0x11,0x1F};

/* Draws text lines black on white into a w x h image, each 5x7 glyph scaled by sc. */
static jintArray render(Core *k, char (*ln)[LN], int n, int w, int h, int sc)
{
    jint *px = malloc(sizeof(jint) * w * h);
    jintArray a;
    int i, r, x, y, dx, dy;
    const unsigned char *p;
    if (!px) return NULL;
    for (i = 0; i < w * h; i++) px[i] = (jint)0xFFFFFFFF;
    for (i = 0; i < n; i++) {
        for (p = (const unsigned char *)ln[i], x = 4 * sc; *p && x + 5 * sc <= w; p++) {
            const char *f;
            const unsigned char *g;
            int ch = *p >= 'a' && *p <= 'z' ? *p - 32 : *p;
            if ((*p & 0xC0) == 0x80) continue;
            if (ch == ' ') { x += 6 * sc; continue; }
            f = strchr(FONT_CHARS, ch);
            g = f && ch ? FONT[f - FONT_CHARS] : BOX;
            for (r = 0; r < 7; r++)
                for (dx = 0; dx < 5; dx++)
                    if (g[r] >> (4 - dx) & 1)
                        for (dy = 0; dy < sc * sc; dy++) {
                            y = 4 * sc + (i * 9 + r) * sc + dy / sc;
                            if (y < h) px[y * w + x + dx * sc + dy % sc] = (jint)0xFF000000;
                        }
            x += 6 * sc;
        }
    }
    a = (*k->e)->NewIntArray(k->e, w * h);
    if (a) (*k->e)->SetIntArrayRegion(k->e, a, 0, w * h, px);
    ok(k);
    free(px);
    return a;
}

/* One frame on the terminal screen; code > 0 is reported by showUI (112/128: BREAK allowed). */
static void screen(Core *k, char (*ln)[LN], int n, int code)
{
    jintArray a = render(k, ln, n, 512, 512, 3);
    cv(k, "ScrSetFontColor", "(II)V", (jint)0xFF000000, (jint)0xFFFFFFFF);
    if (a) cv(k, "DrawDisplay", "([I)V", a);
    del(k, a);
    if (code > 0) ci(k, "showUI", "(I)I", code);
}

/* Opens the window (after the first frame is drawn, so that it comes up with it). */
static void show(Core *k)
{
    if (!k->shown) ci(k, "showIOActivity", "(II)I", 1, k->dsp);
    k->shown = 1;
}

/* DSP bit 8 keeps the window open for a following step (multihost). */
static void hide(Core *k)
{
    if (k->shown && !(k->dsp & 8)) ci(k, "showIOActivity", "(II)I", 0, 0);
    k->shown = 0;
}

static char *join(char (*ln)[LN], int n, char *t)
{
    int i;
    for (t[0] = 0, i = 0; i < n; i++) strcat(strcat(t, ln[i]), "\n");
    return t;
}

/* Prints the lines (unless DISABLE_PRINT) and leaves lastreceipt.u and lastreceipt.png. */
static void print(Core *k, char (*ln)[LN], int n, int success)
{
    char t[LN * 20];
    jintArray a;
    int i;
    if (prop_num(k->in, "DISABLE_PRINT", 0) == 1 || (success && prop_num(k->in, "DISABLE_OK_PRINT", 0) == 1))
        return;
    cv(k, "PrnInit", "()V");
    for (i = 0; i < n; i++) {
        jstring s = js(k, ln[i]);
        ci(k, "PrnText", "(ILjava/lang/String;)I", 0, s);
        del(k, s);
    }
    ci(k, "PrnStart", "()I");
    write_file(k, "lastreceipt.u", join(ln, n, t));
    if ((a = render(k, ln, n, 384, n * 18 + 16, 2))) cv(k, "PrnBmpDump", "([I)V", a);
    del(k, a);
}

/* Waits for a key from kbInsert (a touch released is Enter) or GetKey until the timeout, a
 * command or the stop; the key or -1. */
static int wait_key(Core *k, long long end)
{
    int c;
    while (now_ms() < end && !exists(k, "droid.run") && !exists(k, "droid.stop")) {
        if ((c = q_pop(0)) >= 0 || (c = ci(k, "GetKey", "()I")) > 0) return c;
        sleep_ms(100);
    }
    return -1;
}

/* ---------------------------------------------------------------- journal */
static const struct { int op; const char *name; int sign; } OPS[] = {
    {1, "SALE", 1}, {2, "CASH", 1}, {3, "CREDIT", 1}, {4, "BALANCE", 0}, {5, "REVERSAL", -1},
    {55, "AUTOREVERSAL", -1}, {6, "REFUND", -1}, {21, "AUTHORIZATION", 0}, {22, "COMPLETION", 1},
};

static int op_index(int op)
{
    int i;
    for (i = 0; i < (int)(sizeof OPS / sizeof OPS[0]); i++)
        if (OPS[i].op == op) return i;
    return -1;
}

static int jrn_load(Core *k, Rec *r)
{
    char p[600], l[160];
    int n = 0;
    FILE *f;
    path(k, p, "capslib.jrn");
    if (!(f = fopen(p, "r"))) return 0;
    while (n < MAXREC && fgets(l, sizeof l, f))
        if (sscanf(l, "%d;%d;%lld;%7[^;];%15[^;];%7[^;];%23[^;];%15[^;\n]", &r[n].num, &r[n].op,
                   &r[n].amt, r[n].cur, r[n].rrn, r[n].auth, r[n].pan, r[n].dt) == 8)
            n++;
    fclose(f);
    return n;
}

static void fmt_amount(char *o, size_t n, long long a)
{
    snprintf(o, n, "%s%lld.%02lld", a < 0 ? "-" : "", (a < 0 ? -a : a) / 100, (a < 0 ? -a : a) % 100);
}

static int receipt_lines(Core *k, const Rec *r, int copy, char (*ln)[LN])
{
    int n = 0;
    char a[32];
    fmt_amount(a, sizeof a, r->amt);
    snprintf(ln[n++], LN, "%s", k->s.merchant);
    snprintf(ln[n++], LN, "TID %s", k->s.tid);
    snprintf(ln[n++], LN, "%.2s.%.2s.%.4s %.2s:%.2s:%.2s", r->dt + 6, r->dt + 4, r->dt, r->dt + 8, r->dt + 10, r->dt + 12);
    snprintf(ln[n++], LN, "%s", OPS[op_index(r->op)].name);
    snprintf(ln[n++], LN, "AMOUNT %s %s", a, r->cur);
    snprintf(ln[n++], LN, "CARD %s", r->pan);
    snprintf(ln[n++], LN, "RRN %s AUTH %s", r->rrn, r->auth);
    snprintf(ln[n++], LN, "RECEIPT %d", r->num);
    snprintf(ln[n++], LN, "APPROVED");
    if (copy) snprintf(ln[n++], LN, "COPY");
    return n;
}

static void rec_out(Core *k, const Rec *r, Out *o)
{
    if (r->amt || r->op != 4) {
        put_num(o, "AMNT", r->amt);
        put_num(o, "INAMNT", r->amt);
    }
    put(o, "CUR", r->cur);
    put(o, "RRN", r->rrn);
    put(o, "AUTH", r->auth);
    put(o, "PAN", r->pan);
    put_num(o, "RECNUM", r->num);
    put(o, "RC", "00");
    put(o, "RCTEXT", "APPROVED");
    put(o, "STATUS", "APPROVED");
    put(o, "TID", k->s.tid);
    put(o, "SERVDT", r->dt);
}

/* ---------------------------------------------------------------- cards */
static void now_dt(char *o)
{
    time_t t = time(NULL);
    struct tm m;
    localtime_r(&t, &m);
    strftime(o, 16, "%Y%m%d%H%M%S", &m);
}

/* PAN digits of track 2 (";PAN=...") or track 1 ("%BPAN^..."); 0 when none. */
static int pan_of(const char *t, char *pan)
{
    size_t i = 0;
    while (*t && (*t < '0' || *t > '9')) t++;
    while (t[i] >= '0' && t[i] <= '9' && i < 19) { pan[i] = t[i]; i++; }
    pan[i] = 0;
    return i >= 12;
}

static void mask(const char *pan, char *o)
{
    size_t n = strlen(pan), i;
    for (i = 0; i < n; i++) o[i] = (i < 6 || i + 4 >= n) ? pan[i] : '*';
    o[n] = 0;
}

static const char *card_type(const char *pan)
{
    switch (pan[0]) {
    case '2': return pan[1] == '2' && pan[2] == '0' ? "MIR" : "MASTERCARD";
    case '4': return "VISA";
    case '5': return "MASTERCARD";
    case '3': return pan[1] == '5' ? "JCB" : "AMEX";
    default: return "CARD";
    }
}

/* The card of the input's TRACK, else one swiped within CARD_TIMEOUT: 0, -1004 or -1005. */
static int read_card(Core *k, const char *title, char *track, char *pan)
{
    char ln[3][LN], a[32];
    long long end = now_ms() + k->s.timeout * 1000LL;
    int err = -1005, t;
    if (prop(k->in, "TRACK", track, 128, "") && pan_of(track, pan)) return 0;
    fmt_amount(a, sizeof a, strtoll(g_amount, NULL, 10));
    snprintf(ln[0], LN, "%s", title);
    snprintf(ln[1], LN, "%s", *g_amount ? a : "");
    snprintf(ln[2], LN, "SWIPE CARD");
    screen(k, ln, 3, 112);
    show(k);
    cv(k, "MagOpen", "()V");
    while (now_ms() < end) {
        if (q_pop(0) == 0x1B || ci(k, "GetKey", "()I") == 0x1B) { err = -1004; break; }
        if (ci(k, "MagSwiped", "()I") == 0) {
            ci(k, "MagRead", "()I");
            for (t = 2; t >= 1; t--) {
                cs(k, "MagGetTrack", "(I)Ljava/lang/String;", t, track, 128);
                if (pan_of(track, pan)) break;
            }
            if (t >= 1) { err = 0; break; }
            cv(k, "MagReset", "()V");
        }
        sleep_ms(100);
    }
    cv(k, "MagClose", "()V");
    return err;
}

/* ---------------------------------------------------------------- operations */
static int payment(Core *k, int op, Out *o)
{
    char track[128], pan[24], ln[12][LN];
    Rec r;
    int err, n, i = op_index(op);
    prop(k->in, "AMNT", g_amount, sizeof g_amount, "");
    if ((op != 4 && !*g_amount) || g_amount[strspn(g_amount, "0123456789")]) return -1006;
    if ((n = jrn_load(k, g_jr)) >= MAXREC) return -1015;
    if ((err = read_card(k, OPS[i].name, track, pan))) { hide(k); return err; }
    memset(&r, 0, sizeof r);
    r.num = n + 1;
    r.op = op;
    r.amt = strtoll(g_amount, NULL, 10);
    prop(k->in, "CUR", r.cur, sizeof r.cur, k->s.cur);
    now_dt(r.dt);
    if (!prop(k->in, "RRN", r.rrn, sizeof r.rrn, "") || !*r.rrn) {
        time_t t = time(NULL);
        struct tm m;
        localtime_r(&t, &m);
        char b[48];
        snprintf(b, sizeof b, "%d%03d%02d%06d", m.tm_year % 10, m.tm_yday + 1, m.tm_hour, r.num % 1000000);
        snprintf(r.rrn, sizeof r.rrn, "%.12s", b);
    }
    snprintf(r.auth, sizeof r.auth, "%06lld", ((long long)time(NULL) * 7919 + r.amt * 31 + r.num) % 1000000);
    mask(pan, r.pan);
    {
        char p[600];
        FILE *f;
        path(k, p, "capslib.jrn");
        if ((f = fopen(p, "a"))) {
            fprintf(f, "%d;%d;%lld;%s;%s;%s;%s;%s\n", r.num, r.op, r.amt, r.cur, r.rrn, r.auth, r.pan, r.dt);
            fclose(f);
        }
    }
    n = receipt_lines(k, &r, 0, ln);
    screen(k, ln + 3, 4, 0);
    show(k);
    print(k, ln, n, 1);
    rec_out(k, &r, o);
    put(o, "CEMOD", "MAG");
    put(o, "CARDTYPE", card_type(pan));
    hide(k);
    return 0;
}

static int card_op(Core *k, Out *o)
{
    char track[128], pan[24], v[24];
    int err, i = op_index((int)prop_num(k->in, "TARGET_OPTYPE", 0));
    prop(k->in, "AMNT", g_amount, sizeof g_amount, "");
    if (!(err = read_card(k, i < 0 ? "READ CARD" : OPS[i].name, track, pan))) {
        put(o, "AMNT", g_amount);
        put(o, "INAMNT", g_amount);
        prop(k->in, "CUR", v, sizeof v, k->s.cur);
        put(o, "CUR", v);
        mask(pan, v);
        put(o, "PAN", v);
        put(o, "TRACK", track);
        snprintf(v, 7, "%s", pan);
        put(o, "BIN", v);
        put(o, "CEMOD", "MAG");
        put(o, "CARDTYPE", card_type(pan));
    }
    hide(k);
    return err;
}

/* SHIFT_CLOSE (8) ends the shift; XREPORTSLIP (13) and GET_TOTALS (17) only print the totals. */
static int report(Core *k, int op, Out *o)
{
    char ln[16][LN], a[32], p[600], t[LN * 16], *f;
    long long sum[9] = {0}, net = 0;
    int cnt[9] = {0}, n = jrn_load(k, g_jr), i, m = 0, shift;
    path(k, p, "capslib.rep");
    f = read_file(p);
    shift = f && atoi(f) > 0 ? atoi(f) : 1;
    free(f);
    for (i = 0; i < n; i++) {
        int x = op_index(g_jr[i].op);
        cnt[x]++;
        sum[x] += g_jr[i].amt;
        net += OPS[x].sign * g_jr[i].amt;
    }
    now_dt(a);
    snprintf(ln[m++], LN, "%s", k->s.merchant);
    snprintf(ln[m++], LN, "TID %s", k->s.tid);
    snprintf(ln[m++], LN, op == 8 ? "SHIFT %d CLOSED" : "X REPORT SHIFT %d", shift);
    snprintf(ln[m++], LN, "%.2s.%.2s.%.4s %.2s:%.2s", a + 6, a + 4, a, a + 8, a + 10);
    put(o, "SERVDT", a);
    for (i = 0; i < 9; i++)
        if (cnt[i]) {
            fmt_amount(a, sizeof a, sum[i]);
            snprintf(ln[m++], LN, "%s %d %s", OPS[i].name, cnt[i], a);
        }
    fmt_amount(a, sizeof a, net);
    snprintf(ln[m++], LN, "TOTAL %s", a);
    print(k, ln, m, 1);
    write_file(k, "capslib.rpt", join(ln, m, t));
    put_num(o, "AMNT", net);
    put_num(o, "REPNUM", shift);
    put(o, "TID", k->s.tid);
    if (op == 8) {
        remove_file(k, "capslib.jrn");
        snprintf(a, sizeof a, "%d\n", shift + 1);
        write_file(k, "capslib.rep", a);
    }
    return 0;
}

/* TRANSSLIPCOPY (10), REPORTSLIPCOPY (11), SEARCH_BY_RECEIPT_NO (15), PRINT_BY_RECEIPT_NO (16),
 * SEARCH_BY_RRN (18). */
static int copy_op(Core *k, int op, Out *o)
{
    char ln[17][LN], want[24], p[600], *t, *l;
    int n = 0, i;
    if (op == 11) {
        path(k, p, "capslib.rpt");
        if (!(t = read_file(p))) return -1008;
        for (l = strtok(t, "\n"); l && n < 16; l = strtok(NULL, "\n")) snprintf(ln[n++], LN, "%s", l);
        snprintf(ln[n++], LN, "COPY");
        free(t);
        print(k, ln, n, 1);
        return 0;
    }
    n = jrn_load(k, g_jr);
    prop(k->in, op == 18 ? "RRN" : "RECEIPT", want, sizeof want, "");
    for (i = n - 1; i >= 0; i--)
        if (op == 10 || (op == 18 ? !strcmp(g_jr[i].rrn, want) : g_jr[i].num == atoi(want))) break;
    if (i < 0) return op == 10 ? -1008 : -1011;
    if (op == 15 || op == 18) rec_out(k, &g_jr[i], o);
    else print(k, ln, receipt_lines(k, &g_jr[i], 1, ln), 1);
    return 0;
}

/* ADMINMENU_SHOW (12), VIEWDB (14) and SHOW_MESSAGE (23): a screen until a key or the timeout.
 * With the banks of a multihost VIEWDB (BANK=A,B) it lists them; the answer's BANK is the one
 * picked by its digit, else the first. */
static int menu(Core *k, int op, Out *o)
{
    char ln[16][LN], b[600], a[32], *bank[10];
    int m = 0, n, i, c, banks = 0;
    prop(k->in, "BANK", b, sizeof b, "");
    for (bank[0] = strtok(b, ","); banks < 9 && bank[banks]; bank[++banks] = strtok(NULL, ",")) {}
    if (op == 23) {
        prop(k->in, "MSG", b, sizeof b, "");
        for (i = 0; b[i] && m < 16; i += 28) snprintf(ln[m++], LN, "%.28s", b + i);
    } else if (op == 12) {
        snprintf(ln[m++], LN, "ADMIN MENU");
        snprintf(ln[m++], LN, "TID %s", k->s.tid);
        snprintf(ln[m++], LN, "VENDOR %d MODE %d", k->s.vendor, k->s.mode);
    } else if (banks) {
        snprintf(ln[m++], LN, "SELECT BANK");
        for (i = 0; i < banks; i++) snprintf(ln[m++], LN, "%d %s", i + 1, bank[i]);
    } else {
        n = jrn_load(k, g_jr);
        snprintf(ln[m++], LN, "JOURNAL %d", n);
        for (i = n > 10 ? n - 10 : 0; i < n; i++) {
            fmt_amount(a, sizeof a, g_jr[i].amt);
            snprintf(ln[m++], LN, "%d %s %s", g_jr[i].num, OPS[op_index(g_jr[i].op)].name, a);
        }
    }
    screen(k, ln, m, 128);
    show(k);
    c = wait_key(k, now_ms() + k->s.timeout * 1000LL);
    hide(k);
    if (banks) put(o, "BANK", bank[c > '0' && c <= '0' + banks ? c - '1' : 0]);
    return 0;
}

static void to_hex(const jbyte *b, int n, char *o)
{
    int i;
    for (i = 0; i < n; i++) sprintf(o + 2 * i, "%02X", (unsigned char)b[i]);
    o[2 * n] = 0;
}

/* READ_MIFARE (24): the card's UID and, with MIF_KEY (32 hex digits), a read of MIF_BLOCK after
 * the authentication with the key of block MIF_KEYADDR, through the Java Mifare layer (which
 * calls back mifareCmnd). */
static int mifare(Core *k, Out *o)
{
    char ln[2][LN], key[40], hex[140];
    jbyte b[64], kb[16];
    jbyteArray sn = (*k->e)->NewByteArray(k->e, 64), ka, buf;
    long long end = now_ms() + prop_num(k->in, "MIF_TOUT", k->s.timeout) * 1000;
    int err = -1005, i;
    snprintf(ln[0], LN, "MIFARE");
    prop(k->in, "MIF_MESS", ln[1], LN, "PRESENT CARD");
    screen(k, ln, 2, 128);
    show(k);
    ci(k, "PiccOpen", "()I");
    while (sn && now_ms() < end) {
        if (q_pop(0) == 0x1B) { err = -1004; break; }
        if (ci(k, "PiccDetect", "([B)I", sn) == 0) { err = 0; break; }
        sleep_ms(100);
    }
    if (!err) {
        (*k->e)->GetByteArrayRegion(k->e, sn, 0, 64, b);
        to_hex(b + 1, (unsigned char)b[0] > 63 ? 63 : (unsigned char)b[0], hex);
        put(o, "MIF_UID", hex);
        prop(k->in, "MIF_KEY", key, sizeof key, "");
        if (strlen(key) == 32 && (ka = (*k->e)->NewByteArray(k->e, 16)) && (buf = (*k->e)->NewByteArray(k->e, 16))) {
            for (i = 0; i < 16; i++) kb[i] = (jbyte)((hex4((char[]){'0', '0', key[2 * i], key[2 * i + 1], 0})));
            (*k->e)->SetByteArrayRegion(k->e, ka, 0, 16, kb);
            if (ci(k, "MifareExcCommand", "([BII[B)I", ka, (jint)prop_num(k->in, "MIF_KEYADDR", 0),
                   (jint)prop_num(k->in, "MIF_BLOCK", 0), buf) < 0)
                err = -1005;
            else {
                (*k->e)->GetByteArrayRegion(k->e, buf, 0, 16, b);
                to_hex(b, 16, hex);
                put(o, "MIF_DATA", hex);
            }
        }
    }
    cv(k, "PiccClose", "()V");
    hide(k);
    return err;
}

static void run_command(Core *k)
{
    char p[600];
    Out o;
    int op, err = 0, code;
    o.n = 0;
    o.b[0] = 0;
    path(k, p, "droid.in");
    k->in = read_file(p);
    remove(p);
    remove_file(k, "droid.run");
    if (!k->in || !load(k)) { free(k->in); return; }
    code = op = (int)prop_num(k->in, "OPTYPE", -1000);
    k->dsp = (int)prop_num(k->in, "DSP", 0);
    k->shown = 0;
    q_pop(1);
    g_amount[0] = 0;
    switch (op) {
    case 1: case 2: case 3: case 4: case 5: case 55: case 6: case 21: case 22:
        err = payment(k, op, &o); break;
    case 1000: /* standalone: the terminal runs a sale and reports it */
        err = payment(k, 1, &o); code = 1; break;
    case 20: err = card_op(k, &o); break;
    case 7: case 9: break;
    case 8: case 13: case 17: err = report(k, op, &o); break;
    case 10: case 11: case 15: case 16: case 18: err = copy_op(k, op, &o); break;
    case 12: case 14: case 23: err = menu(k, op, &o); break;
    case 19: {
        char dt[16];
        now_dt(dt);
        put(&o, "RC", "00");
        put(&o, "RCTEXT", "LINK OK");
        put(&o, "TID", k->s.tid);
        put(&o, "SERVDT", dt);
    } break;
    case 24: err = mifare(k, &o); break;
    default: err = -1002;
    }
    if (!err && o.n) write_file(k, "droid.out", o.b);
    free(k->in);
    k->in = NULL;
    ci(k, "setResultCommand", "(III)I", code, err, err ? 1 : 0);
}

/* The CAPS menu of the idle core: for KEY_ALPHA (CAPSMENU_SHOW sends it and opens the window) and
 * for a window that Java opens with no command. An item's digit runs it; any other key or the
 * timeout closes the menu. */
static const char *MENU[] = {"BANK SETTINGS", "X REPORT", "SLIP COPY"};

static void caps_menu(Core *k)
{
    char ln[4][LN];
    Out o;
    int c, i;
    if (!load(k)) return;
    k->dsp = 0;
    k->shown = 1;
    snprintf(ln[0], LN, "CAPS MENU");
    for (i = 0; i < 3; i++) snprintf(ln[i + 1], LN, "%d %s", i + 1, MENU[i]);
    screen(k, ln, 4, 0);
    c = wait_key(k, now_ms() + k->s.timeout * 1000LL);
    hide(k);
    o.n = 0;
    if (c == '1') cv(k, "MHConfigure_Start", "()V");
    else if (c == '2') report(k, 13, &o);
    else if (c == '3') copy_op(k, 10, &o);
}

/* ---------------------------------------------------------------- the native methods */
JNIEXPORT void JNICALL FN(startmain)(JNIEnv *e, jclass c)
{
    Core k;
    jstring s;
    int seen, open;
    memset(&k, 0, sizeof k);
    k.e = e;
    k.c = c;
    if (!load(&k)) return;
    if (!exists(&k, ".c")) {
        char t[300];
        snprintf(t, sizeof t, "TERMINAL_ID=%s\nMERCHANT_NAME=%s\nCUR=%s\nVENDOR_ID=%d\nMODE=%d\nCARD_TIMEOUT=%d\n",
                 k.s.tid, k.s.merchant, k.s.cur, k.s.vendor, k.s.mode, k.s.timeout);
        write_file(&k, ".c", t);
    }
    if (!exists(&k, "config.sys")) write_file(&k, "config.sys", "");
    cv(&k, "ConfigurationReady", "()V");
    if (*k.s.mon) {
        s = js(&k, k.s.mon);
        ci(&k, "MonitoringExec", "(Ljava/lang/String;)I", s);
        del(&k, s);
    }
    if (*k.s.bin) {
        s = js(&k, k.s.bin);
        ci(&k, "MHSetBinUrl", "(Ljava/lang/String;)I", s);
        del(&k, s);
    }
    ci(&k, "setCAPSReadyStatus", "(I)I", 1);
    /* seen: the window was open at the last look, so its opening is not new */
    for (seen = 0; !exists(&k, "droid.stop"); ) {
        if ((*e)->PushLocalFrame(e, 64) != 0) {
            sleep_ms(50);
            continue;
        }
        if (exists(&k, "droid.run")) {
            run_command(&k);
            seen = 1;
        } else {
            open = ci(&k, "Display_IsVisible", "()I") == 1;
            if (q_pop(0) == 0x19 || (open && !seen)) {
                caps_menu(&k);
                open = 1;
            } else
                sleep_ms(50);
            seen = open;
        }
        (*e)->PopLocalFrame(e, NULL);
    }
    ci(&k, "setCAPSReadyStatus", "(I)I", 0);
}

JNIEXPORT jint JNICALL FN(getVendorId)(JNIEnv *e, jclass c)
{
    Core k = { .e = e, .c = c };
    return load(&k) ? k.s.vendor : -1;
}

JNIEXPORT jint JNICALL FN(getMode)(JNIEnv *e, jclass c)
{
    Core k = { .e = e, .c = c };
    return load(&k) ? k.s.mode : -1;
}

/* The settings are read again on every query, so there is nothing to refresh. */
JNIEXPORT void JNICALL FN(updateVendorInfo)(JNIEnv *e, jclass c) { (void)e; (void)c; }

JNIEXPORT void JNICALL FN(kbInsert)(JNIEnv *e, jclass c, jbyte code) { (void)e; (void)c; q_push((unsigned char)code); }

/* A touch (action 1 pressed, 0 released; x, y): a release on the display is the Enter key. */
JNIEXPORT void JNICALL FN(tsrInsert)(JNIEnv *e, jclass c, jint action, jint x, jint y)
{
    (void)e; (void)c; (void)x; (void)y;
    if (action == 0) q_push(0x0D);
}

/* A raw exchange with the contactless card (PiccIsoCommand with CLA 0x40); the answer's length. */
JNIEXPORT jint JNICALL FN(mifareCmnd)(JNIEnv *e, jclass c, jbyteArray cmd, jbyteArray resp)
{
    Core k = { .e = e, .c = c };
    jint len[2];
    jintArray dl = (*e)->NewIntArray(e, 2);
    jbyteArray sw = (*e)->NewByteArray(e, 2);
    if (!cmd || !resp || !dl || !sw) return 0;
    len[0] = (*e)->GetArrayLength(e, cmd);
    len[1] = (*e)->GetArrayLength(e, resp);
    (*e)->SetIntArrayRegion(e, dl, 0, 2, len);
    if (cb(&k, "PiccIsoCommand", "(B[B[B[I[B[B)B", (jint)0x40, NULL, cmd, dl, sw, resp) != 0) return 0;
    (*e)->GetIntArrayRegion(e, dl, 0, 1, len);
    del(&k, dl);
    del(&k, sw);
    return len[0];
}

/* EMV kernel callbacks: this core pays by magnetic stripe only and starts no EMV flow, so they
 * answer as a terminal with no host and no PIN would. */
JNIEXPORT jint JNICALL FN(cWaitAppSel)(JNIEnv *e, jclass c, jint sel, jbyteArray data, jint len)
{
    (void)e; (void)c; (void)sel; (void)data; (void)len;
    return 0;
}

JNIEXPORT void JNICALL FN(cIoCtrl)(JNIEnv *e, jclass c, jint type, jbyteArray data) { (void)e; (void)c; (void)type; (void)data; }

JNIEXPORT jint JNICALL FN(cHandleBeforeGPO)(JNIEnv *e, jclass c) { (void)e; (void)c; return 0; }

JNIEXPORT jint JNICALL FN(cInputAmt)(JNIEnv *e, jclass c, jbyteArray amt, jbyteArray other)
{
    jsize n = amt ? (*e)->GetArrayLength(e, amt) : 0, m = (jsize)strlen(g_amount);
    (void)c; (void)other;
    if (n > 0) (*e)->SetByteArrayRegion(e, amt, 0, m < n ? m : n, (const jbyte *)g_amount);
    return 0;
}

JNIEXPORT void JNICALL FN(cVerifyPINOK)(JNIEnv *e, jclass c) { (void)e; (void)c; }

JNIEXPORT jint JNICALL FN(cGetSignature)(JNIEnv *e, jclass c) { (void)e; (void)c; return 0; }

JNIEXPORT jbyteArray JNICALL FN(cGetHolderPwd)(JNIEnv *e, jclass c, jint offline, jint ptc, jint last)
{
    (void)e; (void)c; (void)offline; (void)ptc; (void)last;
    return NULL;
}

JNIEXPORT jint JNICALL FN(cEmvOnlineProcess)(JNIEnv *e, jclass c, jbyteArray arpc, jbyteArray arc,
                                             jbyteArray sub, jbyteArray script, jbyteArray scriptLen)
{
    (void)c; (void)arpc; (void)sub; (void)script; (void)scriptLen;
    if (arc && (*e)->GetArrayLength(e, arc) >= 2) (*e)->SetByteArrayRegion(e, arc, 0, 2, (const jbyte *)"00");
    return 0;
}

JNIEXPORT void JNICALL FN(cGetAllAmt)(JNIEnv *e, jclass c, jbyteArray all, jint flg, jbyteArray len, jbyteArray amt)
{
    (void)e; (void)c; (void)all; (void)flg; (void)len; (void)amt;
}

JNIEXPORT void JNICALL FN(cAdviceProc)(JNIEnv *e, jclass c) { (void)e; (void)c; }

JNIEXPORT jint JNICALL FN(cReferProc)(JNIEnv *e, jclass c) { (void)e; (void)c; return 0; }
