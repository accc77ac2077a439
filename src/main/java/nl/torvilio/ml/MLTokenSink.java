/*
 * Receives markup as a sequence of typed tokens, each with text.
 */
package nl.torvilio.ml;

public interface MLTokenSink {
	void put(MLTokenType type, String data);		
}
