/*
 * Builds an ffmpeg command line as a flat list of strings. Each setter appends its flag and then
 * its value in call order, and returns this so that calls can be chained. Nothing is checked or
 * de-duplicated, so calling a setter twice appends both pairs. toArray copies the current list
 * into an array.
 */
package cn.m4399.operate.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {
    private final List<String> arguments = new ArrayList<>();

    /**
     * Gives a millisecond count with an "ms" suffix, such as 1500 becoming "1500ms", for the -ss
     * and -t values.
     */
    private String formatMillis(long timeMillis) {
        return timeMillis + "ms";
    }

    public FfmpegCommand setSize(int width, int height) {
        arguments.add("-s");
        arguments.add(width + "x" + height);

        return this;
    }

    public FfmpegCommand seekTo(long timeMillis) {
        arguments.add("-ss");
        arguments.add(formatMillis(timeMillis));

        return this;
    }

    public FfmpegCommand setFormat(String format) {
        arguments.add("-f");
        arguments.add(format);

        return this;
    }

    public FfmpegCommand setInput(String path) {
        arguments.add("-i");
        arguments.add(path);

        return this;
    }

    /**
     * Appends a single token with no flag. It behaves the same as addArg.
     */
    public FfmpegCommand addRawArg(String arg) {
        arguments.add(arg);

        return this;
    }

    public FfmpegCommand setVideoCodec(String codec) {
        arguments.add("-vcodec");
        arguments.add(codec);

        return this;
    }

    public FfmpegCommand setVsync(String vsync) {
        arguments.add("-vsync");
        arguments.add(vsync);

        return this;
    }

    public FfmpegCommand setAudioCodec(String codec) {
        arguments.add("-acodec");
        arguments.add(codec);

        return this;
    }

    public FfmpegCommand setDuration(long durationMillis) {
        arguments.add("-t");
        arguments.add(formatMillis(durationMillis));

        return this;
    }

    public FfmpegCommand overwrite() {
        arguments.add("-y");
        return this;
    }

    /**
     * Empties the list so the same instance can build a new command. Earlier arrays from toArray
     * keep their contents.
     */
    public void clear() {
        arguments.clear();
    }

    public FfmpegCommand setForceKeyFrames(String forceKeyFrames) {
        arguments.add("-force_key_frames");
        arguments.add(forceKeyFrames);

        return this;
    }

    /**
     * Float.toString keeps the fraction, so 25f is written as "25.0".
     */
    public FfmpegCommand setFrameRate(float fps) {
        arguments.add("-r");
        arguments.add(Float.toString(fps));

        return this;
    }

    public FfmpegCommand setThreads(int kThread) {
        arguments.add("-threads");
        arguments.add(Integer.toString(kThread));

        return this;
    }

    public FfmpegCommand addArg(String rawArg) {
        arguments.add(rawArg);

        return this;
    }

    /**
     * Returns a new array on each call, holding the arguments in the order they were appended.
     */
    public String[] toArray() {
        return arguments.toArray(new String[0]);
    }
}
