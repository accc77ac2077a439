/*
 * Creates temporary files in the system temp directory and keeps every Entry in a list so clear()
 * can release and delete them all together. Each Entry opens an output stream on its file as soon
 * as it is built, and that stream stays open until its delete() runs.
 */
package nl.torvilio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DiskCache {

  private static final String SYSTEM_PROPERTY = "java.io.tmpdir";
  private static final String DEFAULT_PREFIX = "tmp-";

  public class Entry {

    private final File mFile;
    private final OutputStream mOutputStream;

    public Entry(String path, String prefix) throws IOException {

      // A null suffix makes createTempFile use ".tmp"; a prefix shorter than three characters
      // makes it throw, which the default "tmp-" avoids.
      mFile = File.createTempFile(prefix, null, new File(path));
      mOutputStream = new FileOutputStream(mFile);

    }

    public boolean delete() throws IOException {

      // The stream is closed first so the open file handle does not hold the file during deletion.
      mOutputStream.close();
      return mFile.delete();

    }

    public File getFile() {

      return mFile;
    }

  }

  private final String prefix;
  private final String path;

  private final List<Entry> files;

  public DiskCache() {

    prefix = DEFAULT_PREFIX;
    path = System.getProperty(SYSTEM_PROPERTY);

    files = new ArrayList<Entry>();

  }

  public DiskCache(String prefix) {

    this.prefix = prefix;
    path = System.getProperty(SYSTEM_PROPERTY);

    files = new ArrayList<Entry>();

  }

  public void clear() {

    for (Entry file: files) {

      // Failures are swallowed so one bad entry does not stop the others from being deleted; the
      // list is emptied regardless.
      try {
        file.delete();

      } catch (Exception e) {
      }
    }

    files.clear();
  }

  public Entry newFile() throws IOException {

    Entry file = new Entry(path, prefix);
    // Registered only after the file is created and opened, so a throwing constructor adds nothing
    // to the list.
    files.add(file);

    return file;

  }

}
