package nl.valvovo.core;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import nl.torvilio.service.ServiceConnection;
import nl.torvilio.service.ServiceConnectionException;
import nl.torvilio.service.ServiceResponse;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;

/**
 * Loads one node's content from its cache file, or else through a "node" request whose answer is
 * then cached. The result is null on success and IBoxError.nodeFailed otherwise.
 */
public class IBoxNodeTask extends AsyncTask<Void, Long, IBoxError> {
	public interface Callback {
		void onNodeCompletion(IBoxNodeWork work, IBoxError error, File path);
	}
	
	private final IBoxNodeWork work;
	private final Callback callback;
	
	private File path;
	
	IBoxNodeTask(IBoxNodeWork work, Callback callback) {
		super();
		this.work = work;
		this.callback = callback;
	}
	
	@Override
	protected IBoxError doInBackground(Void... params) {
		IBoxApp app = IBoxApp.Instance();
		File file = app.cache().file(app.issue().id, Integer.toString(work.getNode().getId()) + ".xml");
		// A cached file is read without any network call. A file without a root element gives
		// IBoxError.nodeFailed.
		if (file.exists()) {
			path = file;
			try { 
				FileInputStream input = new FileInputStream(file);
				XMLDocument xml = new XMLDocument();
				xml.setAsXMLInputStream(input);
				try { input.close(); } catch (IOException ex) { }
				XMLElement e = xml.documentElement();
				if (e != null) {
					work.getNode().readFrom(e);
					return null;
				}
			} catch (FileNotFoundException e) { }
		}
		else {
			XMLDocument xml = app.createRequest("node");
			XMLElement e = xml.documentElement();
			if (e != null) {
				e.setElementText("nodeID", Integer.toString(work.getNode().getId()));
				e.setElementText("feedID", Integer.toString(app.issue().feedId));
				ServiceConnection connection = app.getConnection();
				ServiceResponse response = null;
				try {
					response = connection.post("app:node", xml);
				} catch (ServiceConnectionException ex) {
					// A connection failure gives the same IBoxError.nodeFailed as every other
					// failure.
					return new IBoxError(IBoxError.nodeFailed);
				}
				if (response != null && response.stream != null) {
					XMLDocument xmlResponse = new XMLDocument();
					xmlResponse.setAsXMLInputStream(response.stream);
					e = xmlResponse.documentElement();
					if (e != null) {
						work.getNode().readFrom(e);
						try { 
							// path is set only after the write succeeds. A failed write returns
							// IBoxError.nodeFailed even though the node's fields are already filled.
							app.cache().saveStringToFile(xmlResponse.getAsXML(), file);
							path = file;
							return null;
						} catch (IOException ex) { }
					}
				}
			}
		}
		return new IBoxError(IBoxError.nodeFailed);
	}
	
	@Override
	protected void onPostExecute(IBoxError result) {
		if (callback != null) {
			// Runs on the UI thread after doInBackground finishes.
			callback.onNodeCompletion(work, result, path);
		}
	}

}
