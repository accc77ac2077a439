/*
 * Manages a directory named cache under the app's private files directory, with one subdirectory
 * per numeric cache id. The file and dir helpers mostly build paths, except that any lookup by id
 * creates that id's directory. The save and load helpers copy streams or strings to and from these
 * files.
 */
package nl.valvovo.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings({"unused", "WeakerAccess"})
public class IBoxCache {
    private final File cacheDir;

    // mkdir creates only the last path level, so it relies on the files directory already
    // existing; its result is ignored.
    IBoxCache(Context context) {
        cacheDir = new File(context.getFilesDir(), "cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    boolean fileExist(String filename) {
        return file(filename).exists();
    }

    // File.length returns 0 for a missing file.
    public long fileSize(String filename) {
        return file(filename).length();
    }

    public File dir() {
        return cacheDir;
    }

    // Example: cacheId 7 maps to cache/7, which is created here on first use, even by a plain
    // lookup.
    public File dir(int cacheId) {
        File dir = new File(cacheDir, Integer.toString(cacheId));
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public File file(String filename) {
        return new File(cacheDir, filename);
    }

    public File file(int cacheId, String filename) {
        return new File(dir(cacheId), filename);
    }

    // Copies in 1 KB chunks until read returns -1 or 0, then closes both streams in finally, so
    // the caller's input stream is consumed and closed. Returns false when the file cannot be
    // opened or a read or write fails.
    boolean saveStreamToFile(InputStream stream, File file) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
        }
        if (output != null) {
            try {
                byte[] buffer = new byte[1024];
                int size;
                do {
                    size = stream.read(buffer);
                    if (size > 0) {
                        output.write(buffer, 0, size);
                    }
                } while (size > 0);
            } catch (IOException ex) {
                return false;
            } finally {
                try {
                    output.close();
                    stream.close();
                } catch (IOException e) {
                }
            }
            return true;
        }
        return false;
    }

    // Truncates and rewrites the file using the platform default charset (UTF-8 on Android); the
    // stream is closed even when write throws.
    void saveStringToFile(String text, File file) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(text.getBytes());
        } finally {
            stream.close();
        }
    }

    void saveStringToFile(String text, String filename) throws IOException {
        saveStringToFile(text, file(filename));
    }

    void saveStringToFile(String text, int cacheId, String filename) throws IOException {
        saveStringToFile(text, file(cacheId, filename));
    }

    // The caller owns the returned stream and must close it.
    FileInputStream loadStreamFromFile(String filename) throws FileNotFoundException {
        return new FileInputStream(file(filename));
    }
}
