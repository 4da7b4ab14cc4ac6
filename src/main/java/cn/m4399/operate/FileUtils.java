package cn.m4399.operate;

import java.io.File;

/** Paths of the files the SDK keeps. */
public class FileUtils {

    /** The path of the named file in the directory. */
    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
