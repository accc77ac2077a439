/*
 * Wraps the app's private internal storage: it checks whether a named file exists and how large it
 * is, copies an input stream into a file, and opens files for reading. Each method takes a plain
 * file name, which the Context resolves inside the app's files directory.
 */
package nl.valvovo.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IBoxDocuments {
	
	private Context context;
	
	public IBoxDocuments(Context context) {
		
		this.context = context;
	}
	
	public boolean fileExist(String filename) {
		
		return context.getFileStreamPath(filename).exists();
	}
	
	public long fileSize(String filename) {
		
		return context.getFileStreamPath(filename).length();
	}
	
	public File file(String filename) {
		
		return context.getFileStreamPath(filename);
	}
	
	public void saveStreamToFile(InputStream stream, String filename) throws IOException {
		
		// Mode 0 is Context.MODE_PRIVATE, so an existing file of the same name is overwritten
		// rather than appended to.
		FileOutputStream out = context.openFileOutput(filename, 0);
		byte[] buffer = new byte[1024];
		int length = 0;
		
		try {
			// Copies in chunks of up to 1024 bytes until read reports end of stream (-1).
			while ((length = stream.read(buffer)) > 0) {
				
				out.write(buffer, 0, length);
			}
		} finally {
			// Both streams are closed even when reading or writing fails, so the caller's input
			// stream is consumed and closed here.
			out.close();
			stream.close();
		}
	}
	
	public FileInputStream loadStreamFromFile(String filename) throws FileNotFoundException {
		
		return context.openFileInput(filename);
	}
	
	public File dir() {
		
		return context.getFilesDir();
	}
}
