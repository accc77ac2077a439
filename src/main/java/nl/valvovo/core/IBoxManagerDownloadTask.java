/*
 * Downloads a list of items in the background, publishes progress on the way and hands the same
 * list back to the callback when done. Items of kind 0 are node ids. They are collected into
 * batches of up to 100, and each batch is fetched with one "nodes" request; every returned node is
 * saved as its own <id>.xml cache file. Items of kind 1 are resources, fetched one by one unless
 * their cache file already exists. Each item's ok flag records success, and progress is counted in
 * item sizes, so done and total are sums of those sizes.
 */
package nl.valvovo.core;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.torvilio.service.ServiceConnection;
import nl.torvilio.service.ServiceConnectionException;
import nl.torvilio.service.ServiceResponse;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;
import nl.torvilio.xml.XMLNode;

public class IBoxManagerDownloadTask extends AsyncTask<Void, Long, Void> implements IBoxResourceWork.Callback {
	public interface Callback {
		public void onDownloadProgress(long done, long total);
		public void onDownloadCompletion(List<IBoxManagerItem> items);
	}
	private final IBoxApp app = IBoxApp.Instance();
	private final Callback callback;
	/**
	 * Used by onResourceCompletion: when no sync is in progress, ready is set under this lock and
	 * one thread waiting on it is woken.
	 */
	private final Object syncToken = new Object();
	private boolean ready = false;
	private final IBoxIndex index;
	/**
	 * The item doInBackground is working on; downloadResource and onResourceCompletion act on this
	 * field rather than on a parameter.
	 */
	private IBoxManagerItem item;
	private List<IBoxManagerItem> items;
	/**
	 * The current batch of kind-0 items, at most 100 long and emptied after each nodes request.
	 */
	private List<IBoxManagerItem> nodes;
	
	public IBoxManagerDownloadTask(Callback callback, List<IBoxManagerItem> items) {
		// Resource lookups use this index as it was at construction.
		this.index = app.getIndex(null);
		this.callback = callback;
		this.items = items;
		this.nodes = new ArrayList<IBoxManagerItem>();
	}
	
	/**
	 * Finds the batch entry for an id in the server's answer; null when the answer holds a node
	 * that was not requested, which is then saved but counted nowhere.
	 */
	private IBoxManagerItem nodeItemById(int id) {
		for (IBoxManagerItem o : nodes) {
			if (o.kind == 0 && o.id == id) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * done is a local copy, so the per-node progress published here does not carry back; the
	 * caller adds the whole batch's sizes after this returns, whether or not each node succeeded.
	 */
	private void downloadNodes(long done, long total) {
		XMLDocument xml = app.createRequest("nodes");
		XMLElement e = xml.documentElement();
		if (e != null) {
			e.setElementText("feedID", Integer.toString(app.issue().feedId));
			for (IBoxManagerItem o : nodes) {
				XMLElement t = new XMLElement("ID");
				t.setText(Integer.toString(o.id));
				e.appendChild(t);
			}
			ServiceConnection connection = app.getConnection();
			ServiceResponse response = null;
			try {
				response = connection.post("app:nodes", xml);
			} catch (ServiceConnectionException ex) { }
			if (response != null && response.stream != null) {
				xml.setAsXMLInputStream(response.stream);
				e = xml.documentElement();
				if (e != null) {
					XMLNode n = e.firstChild();
					while (n != null) {
						if (n instanceof XMLElement) {
							XMLElement x = (XMLElement)n;
							/* advance first, removeSelf() detaches x from the tree */
							n = n.nextSibling();
							if (x.name().equals("node")) {
								String idAttribute = x.getAttribute("ID");
								if (idAttribute != null && idAttribute.length() > 0) {
									int id = Integer.parseInt(x.getAttribute("ID"));
									XMLDocument nodeDocument = new XMLDocument();
									// removeSelf moves the element out of the response into its
									// own document, so each file holds a single node root.
									nodeDocument.appendChild(x.removeSelf());
									// The name is the node id, e.g. node 42 becomes 42.xml in the
									// issue's cache, the same name IBoxNodeTask and
									// IBoxNodeManager read.
									File file = app.cache().file(app.issue().id, Integer.toString(id) + ".xml");
									try {
										app.cache().saveStringToFile(nodeDocument.getAsXML(), file);
										IBoxManagerItem o = nodeItemById(id);
										if (o != null) {
											done += o.size;
											publishProgress(done, total);
											o.ok = true;
										}
									} catch (IOException ex) { }
								}
							}
						}
						else {
							n = n.nextSibling();
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the current item's resource only when its cache file does not exist yet, and marks
	 * the item ok when the file is there. An id missing from the index does nothing.
	 */
	private void downloadResource() {
		IBoxResource resource = index.resourceById(item.id);
		if (resource != null) {
			File file = app.cache().file(resource.getFilename());
			if (!file.exists()) {
				XMLDocument x = app.createRequest("resource");
				XMLElement e = x.documentElement();
				if (e != null) {
					e.setElementText("cacheID", Integer.toString(resource.getId()));
					ServiceConnection connection = app.getConnection();
					ServiceResponse response = null;
					try {
						response = connection.post("app:resource", x);
					} catch (ServiceConnectionException ex) { }
					if (response != null && response.stream != null) {
						FileOutputStream f = null;
						try {
							f = new FileOutputStream(file);
							byte[] b = new byte[1024];
							for (;;) {
								int i = response.stream.read(b);
								// read returns -1 at end of stream, which ends the copy.
								if (i <= 0) break;
								f.write(b, 0, i);
							}
						}
						// A partly written file is removed, so that a later run fetches it again.
						catch (IOException ex) { file.delete(); }
						finally {
							try {
								if (f != null) f.close();
								response.stream.close();
							} catch (IOException ex) { }
						}
					}
				}
			}
			// ok depends only on the file being present, so a file cached by an earlier run also
			// counts as success.
			item.ok = file.exists();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Example: items sized 10, 20 and 30 give total 60, and the first publish reports 0 of 60.
		long total = 0;
		for (IBoxManagerItem o : items) {
			total += o.size;
		}
		long done = 0;
		publishProgress(done, total);
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			if (item.kind == 0) {
				nodes.add(item);
				// Batches are sent at 100 entries and once more after the loop, so 250 node items
				// become requests of 100, 100 and 50.
				if (nodes.size() == 100) {
					downloadNodes(done, total);
					for (IBoxManagerItem o : nodes) {
						done += o.size;
					}
					publishProgress(done, total);
					nodes.clear();
				}
			}
			else if (item.kind == 1) {
				downloadResource();
				// The size counts toward done whether or not the download worked.
				done += item.size;
				publishProgress(done, total);
			}
		}
		if (nodes.size() > 0) {
			downloadNodes(done, total);
			for (IBoxManagerItem o : nodes) {
				done += o.size;
			}
			publishProgress(done, total);
			nodes.clear();
		}
		return null;
	}
	
	@Override
	public void onResourceCompletion(IBoxResourceWork work, IBoxError error, boolean syncInProgress) {
		// With a sync in progress, ready is set without taking the lock or notifying.
		if (syncInProgress) {
			if (error == null) {
				item.ok = true;
			}
			ready = true;
		}
		else {
			synchronized (syncToken) {
				if (error == null) {
					item.ok = true;
				}
				ready = true;
				syncToken.notify();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (callback != null) {
			// values[0] is done and values[1] is total, in the order given to publishProgress.
			callback.onDownloadProgress(values[0], values[1]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (callback != null) {
			callback.onDownloadCompletion(items);
		}
	}

}
