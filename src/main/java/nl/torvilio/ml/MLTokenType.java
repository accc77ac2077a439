package nl.torvilio.ml;

/**
 * Token kinds passed to MLTokenSink.put. Some come in pairs where a later token completes output
 * the first began, such as ML_PI then ML_PIDATA, or ML_DOCTYPE then ML_DOCTYPEDATA.
 */
public enum MLTokenType {
		ML_NONE,				// Nothing returned
		ML_EOF,					// End-of-file reached
		ML_START,				// Start-tag name <x...
		ML_END,					// End-tag name </x...
		ML_CLOSE,				// End-of-tag <x ...>
		ML_CLOSEEMPTY,			// End-of-tag <x ... />
		ML_ATTRNAME,			// Name of attribute
		ML_ATTRVALUE,			// Value of attribute ="..."
		ML_ATTREMPTY,			// Empty attribute without a value
		ML_DATA,				// Character data (encoded)
		ML_CDATA_START, 		// Start CDATA section
		ML_CDATA, 				// CDATA (raw)
		ML_CDATA_END, 			// End CDATA section
		ML_COMMENT,				// Comment
		ML_PI,					// Processing instruction
		ML_PIDATA,				// End of processing instruction
		ML_DOCTYPE,				// Start of doctype declaration
		ML_DOCTYPEDATA;			// End of doctype declaration
}
