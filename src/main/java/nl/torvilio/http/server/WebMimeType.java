package nl.torvilio.http.server;

import nl.torvilio.utils.StrUtils;

/**
 * Mime type constants and helpers to check the kind of a content type
 */
public class WebMimeType {

	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_HTML = "text/html";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_CSS = "text/css";

	/**
	 * True only when the part before "/" is exactly "image", matched case-sensitively, as in
	 * "image/png".
	 */
	public static boolean isImage(String mimeType) {
		return StrUtils.before("/", mimeType).equals("image");
	}
	
	public static boolean isVideo(String mimeType) {
		return StrUtils.before("/", mimeType).equals("video");
	}
}
