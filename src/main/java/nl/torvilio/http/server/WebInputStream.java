/*
 * Reads an HTTP request body in pieces into one shared buffer, which callers inspect through
 * getBuffer and getBufferSize after each read. readHeaderChunk fills the buffer up to the blank
 * line ending a header block, readChunk fills it with data up to a possible "\r\n--" delimiter and
 * says whether the boundary follows, and readAll copies the rest to a stream. Bytes read past a
 * delimiter are pushed back into the PushbackInputStream, and size is raised by the same amount,
 * so the next call starts exactly there. readChunk and readAll use size as their read limit and
 * readChunk compares against boundary, so both setters come first.
 */
package nl.torvilio.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class WebInputStream {
	public static final int INPUT_BUFFER_SIZE = 16384;

	private final PushbackInputStream mInputStream;
	
	private final byte[] buffer;
	/**
	 * Number of valid bytes at the start of buffer.
	 */
	private int bufferSize;
	
	// The amount of bytes left to read from the stream, -1 when unknown
	private int size;
	
	public WebInputStream(InputStream inputStream) {
		// The pushback capacity equals the buffer size, so a whole buffer can be unread.
		this.mInputStream = new PushbackInputStream(inputStream, INPUT_BUFFER_SIZE);
		this.buffer = new byte[INPUT_BUFFER_SIZE];
		this.bufferSize = 0;
		
		this.size = -1;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getBufferSize() {
		return bufferSize;
	}
	
	public void setSize(int contentLength) {
		this.size = contentLength;
	}

	public void setBoundary(byte[] boundary) {
		this.boundary = boundary;
	}
	
	/*
	 * Read the header
	 */
	private byte[] boundary;
	
	/**
	 * Returns the index just past the first "\r\n\r\n", or 0 if there is none; for "GET /
	 * HTTP/1.1\r\n\r\nxy" the terminator sits at 14 to 17, so it returns 18.
	 */
	private int findHeaderChunkEnd() {

		int nl = 0;
		while (nl + 3 < bufferSize) {
			if (buffer[nl] == '\r' && buffer[nl+1] == '\n' && buffer[nl+2] == '\r' && buffer[nl+3] == '\n') {
				nl += 4;
				return nl;
			}
			nl++;
		}
		return 0;
	}
	
	public void readHeaderChunk() throws IOException, WebException {

		bufferSize = 0;
		int read;
		if (size > -1) {
			// With a known length, the read never goes past the bytes left.
			read = mInputStream.read(buffer, 0, Math.min(size, INPUT_BUFFER_SIZE));
		} else {
			try { 
				read = mInputStream.read(buffer, 0, INPUT_BUFFER_SIZE); 
			} catch (Exception e) {
				WebUtils.safeClose(mInputStream);
				throw new WebSocketException();
			}
		}

		if (read == -1) {
			WebUtils.safeClose(mInputStream);
			throw new WebSocketException();
		}

		int splitbyte = 0;
		// Appends reads until the terminator appears, the buffer is full (a read of length 0
		// returns 0) or the stream ends.
		while (read > 0) {
			bufferSize += read;
			if (size > -1) {
				size -= read;
            }
			splitbyte = findHeaderChunkEnd();
			if (splitbyte > 0) {
				break;
            }
			if (size > -1) {
				read = mInputStream.read(buffer, bufferSize, Math.min(size, INPUT_BUFFER_SIZE - bufferSize));
			} else {
				read = mInputStream.read(buffer, bufferSize, INPUT_BUFFER_SIZE - bufferSize);
            }
		}
		
		if (splitbyte != 0) {
			// Pushes back everything after the header so that the buffer holds exactly the header.
			unread(splitbyte);
		} else {
			// None found...
			if (size != 0) {
				// This is reached with no terminator while bytes are still expected or the length
				// is unknown (-1); when size reaches 0, the whole content counted as header.
				throw new WebException(WebStatus.BAD_REQUEST, "Unable to read the header!");
            }
		}
	}
	
	/*
	 * Read all
	 * 
	 * Writes the remaining bytes of the stream to the given output stream.
	 */
	public void readAll(final OutputStream os) throws IOException, WebException {
		// Copies in buffer-sized pieces, lowering size until a read of length 0 ends the loop; a
		// write failure becomes INTERNAL_ERROR.
		int read = mInputStream.read(buffer, 0, Math.min(size, INPUT_BUFFER_SIZE));
		while (read > 0) {
			try {
				os.write(buffer, 0, read);
			} catch (IOException e) {
				throw new WebException(WebStatus.INTERNAL_ERROR, "Unable to write to temporary file!");
			}
			size -= read;
			read = mInputStream.read(buffer, 0, Math.min(size, INPUT_BUFFER_SIZE));
		}
	}
	
	/*
	 * Read a chunk
	 */
	private int findPossibleChunkEnd() {
		
		// Returns the start of "\r\n--", or an index near the tail where a prefix of it begins, so
		// a delimiter split across reads is not lost; bufferSize means no candidate.
		int nl = 0;
		while (nl + 3 < bufferSize) {
			if (buffer[nl] == '\r' && buffer[nl+1] == '\n' && buffer[nl+2] == '-' && buffer[nl+3] == '-') {
				return nl;
			}
			nl++;
		}
		
		// Check for a partial end at the end of the buffer
		if (nl+2 < bufferSize && buffer[nl] == '\r' && buffer[nl+1] == '\n' && buffer[nl+2] == '-') {
			return nl;
		}
		if (nl+1 < bufferSize && buffer[nl] == '\r' && buffer[nl+1] == '\n') {
			return nl;
		}
		if (nl < bufferSize && buffer[nl] == '\r') {
			return nl;
		}
		return bufferSize;
	}
	
	private boolean isChunkEnd() {		
		// The buffer starts with "\r\n--", so the boundary is compared from offset 4 and needs
		// more than boundary.length + 3 bytes.
		if (boundary.length + 3 < bufferSize) {
			for (int i=0;i<boundary.length;i++) {
				if (buffer[i+4] != boundary[i]) {
					return false;
                }
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the buffer has reached the boundary; otherwise the buffer holds the next
	 * run of data bytes.
	 */
	public boolean readChunk() throws IOException {

		bufferSize = 0;
		int read = mInputStream.read(buffer, 0, Math.min(size, INPUT_BUFFER_SIZE));
		int splitbyte = 0;
		while (read > 0) {
			bufferSize += read;
			size -= read;
			splitbyte = findPossibleChunkEnd();
			if (splitbyte < bufferSize) {
				break;
			}
			
			read = mInputStream.read(buffer, bufferSize, Math.min(size, INPUT_BUFFER_SIZE - bufferSize));
		}
		
		// A possible end sits at the start of the buffer: read on to check it against the boundary
		if (splitbyte == 0) {
			read = mInputStream.read(buffer, bufferSize, Math.min(size, INPUT_BUFFER_SIZE - bufferSize));
			while (read > 0) {
				bufferSize += read;
				size -= read;
				read = mInputStream.read(buffer, bufferSize, Math.min(size, INPUT_BUFFER_SIZE - bufferSize));
			}

			if (isChunkEnd()) {
				// Keeps only the leading "\r\n" in the buffer and pushes "--", the boundary and
				// what follows back for the next read.
				unread(2);
				return true;
			} else {
				// The "\r\n--" was plain data, so those 4 bytes stay as data and the rest is
				// pushed back.
				unread(4);
				return false;
			}
		} else {
			// Pushes back from the candidate onward so that the next call finds it at index 0; for
			// example, with 100 bytes and a candidate at 60, 40 bytes go back, size grows by 40
			// and bufferSize becomes 60.
			if (splitbyte < bufferSize) {
				mInputStream.unread(buffer, splitbyte, bufferSize - splitbyte);
				size += bufferSize - splitbyte;
				bufferSize = splitbyte;
			}
			return false;
		}
	}
	
	/**
	 * Does nothing when offset is at or beyond bufferSize; size is restored only when it is known.
	 */
	private void unread(int offset) throws IOException {

		if (offset < bufferSize) {
			mInputStream.unread(buffer, offset, bufferSize - offset);
			if (size > -1) {
				size += bufferSize - offset;
            }
			bufferSize = offset;
		}
	} 
}
