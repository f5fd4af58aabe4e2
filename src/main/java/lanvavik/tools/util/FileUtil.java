package lanvavik.tools.util;

import java.io.File;
import java.io.IOException;

/**
 * Folder and file helpers of the file-transfer code: folders are made as needed, a file is
 * moved by name from one folder to another.
 */
public class FileUtil {
    private static final FileUtil instance = new FileUtil();

    public static FileUtil getInstant() {
        return instance;
    }

    /** Makes the folder and its parents when missing. */
    public void createDir(String path) {
        new File(path).mkdirs();
    }

    /** Makes an empty file name in dir when missing. */
    public void CreateFile(String dir, String name) throws IOException {
        new File(dir, name).createNewFile();
    }

    /** Moves name from fromDir to toDir, replacing a file of that name there; false when it could not. */
    public static boolean MoveFile(String fromDir, String toDir, String name) {
        return new File(fromDir, name).renameTo(new File(toDir, name));
    }

    public static boolean DeleteFile(String dir, String name) {
        return new File(dir, name).delete();
    }
}
