/*
 * Stand-in for the ffmpeg library that FfmpegLoader downloads and loads with System.load: the
 * native side of cn.m4399.operate.ClipEngine (its run and cancel). A real ffmpeg can't be had
 * here, so this one runs the command line it is given on the stand-in's own plain video format:
 * a file of frames, each an 8-byte header (the frame's time in ms and its payload's length, both
 * 32-bit little-endian) followed by the payload.
 * "-i <in> -ss <start> -t <length> ... -y <out>" writes to <out> the frames whose time lies in
 * [start, start + length), their times made relative to start. Times are a number with "ms",
 * "us" or (none) seconds, as ffmpeg reads them; codec, thread, key-frame and sync options are
 * read and not applied. Exit codes as ffmpeg's: 0 done, 1 error, 255 cancelled.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int cancelled;

static long parse_time_ms(const char *text) {
    char *end;
    double value = strtod(text, &end);
    if (strcmp(end, "ms") == 0) return (long) value;
    if (strcmp(end, "us") == 0) return (long) (value / 1000);
    return (long) (value * 1000);
}

static uint32_t read_u32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static void write_u32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int clip(const char *input, const char *output, long start, long length) {
    FILE *src = fopen(input, "rb");
    if (!src) return 1;
    FILE *dst = fopen(output, "wb");
    if (!dst) {
        fclose(src);
        return 1;
    }
    unsigned char header[8];
    int code = 0;
    size_t got;
    while ((got = fread(header, 1, 8, src)) == 8) {
        if (cancelled) {
            code = 255;
            break;
        }
        uint32_t time = read_u32(header), size = read_u32(header + 4);
        unsigned char *payload = malloc(size ? size : 1);
        if (!payload || fread(payload, 1, size, src) != size) {
            free(payload);
            code = 1;
            break;
        }
        if (time >= start && (length < 0 || time < start + length)) {
            write_u32(header, time - start);
            fwrite(header, 1, 8, dst);
            fwrite(payload, 1, size, dst);
        }
        free(payload);
    }
    if (code == 0 && got != 0) code = 1; /* a truncated frame header: not this format */
    fclose(src);
    if (fclose(dst) != 0 && code == 0) code = 1;
    return code;
}

static int run(int argc, const char **argv) {
    const char *input = NULL, *output = NULL;
    long start = 0, length = -1;
    int overwrite = 0;
    for (int i = 0; i < argc; i++) {
        const char *arg = argv[i];
        if (strcmp(arg, "-y") == 0) {
            overwrite = 1;
        } else if (arg[0] == '-' && i + 1 < argc) {
            const char *value = argv[++i];
            if (strcmp(arg, "-i") == 0) input = value;
            else if (strcmp(arg, "-ss") == 0) start = parse_time_ms(value);
            else if (strcmp(arg, "-t") == 0) length = parse_time_ms(value);
        } else if (arg[0] == '-') {
            return 1;
        } else {
            output = arg;
        }
    }
    if (!input || !output) return 1;
    FILE *existing = fopen(output, "rb");
    if (existing) {
        fclose(existing);
        if (!overwrite) return 1;
    }
    return clip(input, output, start, length);
}

JNIEXPORT jint JNICALL Java_cn_m4399_operate_ClipEngine_run(JNIEnv *env, jclass type, jobjectArray commands) {
    int argc = (*env)->GetArrayLength(env, commands);
    const char **argv = calloc(argc + 1, sizeof(char *));
    jstring *strings = calloc(argc + 1, sizeof(jstring));
    for (int i = 0; i < argc; i++) {
        strings[i] = (jstring) (*env)->GetObjectArrayElement(env, commands, i);
        argv[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    cancelled = 0;
    int code = run(argc, argv);
    for (int i = 0; i < argc; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[i], argv[i]);
    }
    free(argv);
    free(strings);
    return code;
}

JNIEXPORT void JNICALL Java_cn_m4399_operate_ClipEngine_cancel(JNIEnv *env, jclass type) {
    cancelled = 1;
}
