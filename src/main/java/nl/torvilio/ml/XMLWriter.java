/*
 * Turns a stream of markup tokens into text, appending each one to a single StringBuilder that
 * toString returns. A tag is built from several calls: ML_START writes "<name", attribute tokens
 * follow, and ML_CLOSE or ML_CLOSEEMPTY ends it, so tokens must arrive in document order.
 */
package nl.torvilio.ml;

public class XMLWriter implements MLTokenSink {
	/**
	 * Subclasses append their own output to this same builder.
	 */
	protected StringBuilder builder = new StringBuilder();

	@Override
	public String toString() {
		return builder.toString();
	}

	/**
	 * "&" must be replaced first, or the entities added by the later steps would be escaped again:
	 * "<" would end up as "&amp;lt;".
	 */
	protected String encode(String text) {
		return text
				.replaceAll("&", "&amp;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;");
	}

	@Override
	public void put(MLTokenType type, String data) {
		switch(type) {
		case ML_START:
			builder.append("<");
			builder.append(data);
			break;
		case ML_END:
			builder.append("</");
			builder.append(data);
			builder.append(">");
			break;
		case ML_CLOSE:
			builder.append(">");
			break;
		case ML_CLOSEEMPTY:
			builder.append("/>");
			break;
		case ML_ATTRNAME:
			builder.append(" ");
			builder.append(data);
			break;
		case ML_ATTRVALUE:
			builder.append("=\"");
			builder.append(encode(data));
			builder.append("\"");
			break;
		// Writes an attribute that has no value with its own name as the value: data "checked"
		// gives checked="checked".
		case ML_ATTREMPTY:
			builder.append(" ");
			builder.append(data);
			builder.append("=\"");
			builder.append(encode(data));
			builder.append("\"");
			break;
		// Character data and attribute values are escaped; CDATA, comment, processing-instruction
		// and doctype text is written raw.
		case ML_DATA:
			builder.append(encode(data));
			break;
		case ML_CDATA_START:
			builder.append("<![CDATA[");
			break;
		case ML_CDATA:
			builder.append(data);
			break;
		case ML_CDATA_END:
			builder.append("]]>");
			break;
		case ML_COMMENT:
			builder.append("<!--");
			builder.append(data);
			builder.append("-->");
			break;
		case ML_PI:
			builder.append("<?");
			builder.append(data);
			break;
		case ML_PIDATA:
			builder.append(" ");
			builder.append(data);
			builder.append("?>");
			break;
		case ML_DOCTYPE:
			builder.append("<!DOCTYPE ");
			break;
		case ML_DOCTYPEDATA:
			builder.append(data);
			builder.append(">");
			break;
		}
	}
}
