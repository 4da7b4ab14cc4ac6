package cn.m4399.operate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Paths of the files the SDK keeps. */
public class FileUtils {

    /** The path of the named file in the directory. */
    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Deletes the file, if there is one. */
    public static boolean delete(String path) {
        // null gives false rather than an exception. The result is also false when nothing was
        // deleted.
        return path != null && new File(path).delete();
    }

    /** Makes the directory and its parents, unless they exist. */
    public static boolean mkdirs(File dir) {
        // An existing directory counts as success without calling mkdirs(), which returns false
        // for a directory that already exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Makes the directory and its parents; true when it exists afterwards. */
    public static boolean mkdirs(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean ensureDirs(String dir) {
        return mkdirs(dir);
    }

    /** Writes what the system still holds of the file out to the storage. */
    public static void save(String path) {
        if (!exists(path)) {
            return;
        }
        // "rw" mode needs write access. An IOException is printed, not thrown.
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // fsync returns once the file's data has reached the storage device.
            file.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
