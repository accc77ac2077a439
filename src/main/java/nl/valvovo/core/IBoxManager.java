/*
 * Declares a Callback interface with a single download-completion notification, along with
 * package-private build and stop methods.
 */
package nl.valvovo.core;

public class IBoxManager {
	
	public interface Callback {
		
		void onDownloadCompletion();
	}
	
	void build() {}
	
	void stop() {}
}
