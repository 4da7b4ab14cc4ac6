package cn.m4399.operate;

import java.io.File;

/** Paths of the files the SDK keeps. */
public class FileUtils {

    /** The path of the named file in the directory. */
    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Deletes the file, if there is one. */
    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /** Makes the directory and its parents, unless they exist. */
    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
