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
 * then cached. The result is null on success and error 11 otherwise.
 */
public class IBoxNodeTask extends AsyncTask<Void, Long, IBoxError> {
	public interface Callback {
		void onNodeCompletion(IBoxNodeWork w, IBoxError r, File path);
	}
	
	private final IBoxNodeWork work;
	private final Callback callback;
	
	private File path;
	
	IBoxNodeTask(IBoxNodeWork w, Callback c) {
		super();
		this.work = w;
		this.callback = c;
	}
	
	@Override
	protected IBoxError doInBackground(Void... params) {
		IBoxApp app = IBoxApp.Instance();
		File file = app.cache().file(app.issue().id, Integer.toString(work.getNode().getId()) + ".xml");
		// A cached file is read without any network call. A file without a root element gives
		// error 11.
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
				ServiceConnection s = app.getConnection();
				ServiceResponse r = null;
				try {
					r = s.post("app:node", xml);
				} catch (ServiceConnectionException ex) {
					// A connection failure gives the same code 11 as every other failure.
					return new IBoxError(11);
				}
				if (r != null && r.stream != null) {
					XMLDocument xmlR = new XMLDocument();
					xmlR.setAsXMLInputStream(r.stream);
					e = xmlR.documentElement();
					if (e != null) {
						work.getNode().readFrom(e);
						try { 
							// path is set only after the write succeeds. A failed write returns
							// error 11 even though the node's fields are already filled.
							app.cache().saveStringToFile(xmlR.getAsXML(), file);
							path = file;
							return null;
						} catch (IOException ex) { }
					}
				}
			}
		}
		return new IBoxError(11);
	}
	
	@Override
	protected void onPostExecute(IBoxError result) {
		if (callback != null) {
			// Runs on the UI thread after doInBackground finishes.
			callback.onNodeCompletion(work, result, path);
		}
	}

}
