package nl.valvovo.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;

/**
 * Loads node content with one work per node id, shared by every caller asking for that id. lock
 * guards works and schedule.
 */
public class IBoxNodeManager implements IBoxNodeTask.Callback {
	
	private List<IBoxNodeWork> works;
	private List<IBoxNodeWork> schedule;
	private Lock lock;
	
	IBoxNodeManager() {
		super();
		this.works = new ArrayList<IBoxNodeWork>();
		this.schedule = new ArrayList<IBoxNodeWork>();
		this.lock = new ReentrantLock();
	}
	
	private IBoxNodeWork workByNodeId(int id) {
		for (IBoxNodeWork o : works) {
			if (o.getNode().getId() == id) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Starts the first unstarted work when fewer than 5 started works are unfinished. Scanning
	 * stops at the second unstarted work, so each call starts at most one.
	 */
	private void runSchedule() {
		IBoxNodeWork nondl = null;
		int dowork = 0;
		for (IBoxNodeWork o : schedule) {
			if (o.isStarted()) {
				if (!o.isCompleted()) {
					dowork += 1;
				}
			}
			else if (nondl == null) {
				nondl = o;
			}
			else {
				break;
			}
		}
		if (nondl != null) {
			if (dowork < 5) {
				nondl.start(this);
			}
		}
	}

	/**
	 * Joins an existing work, answers from the cache when it is complete, or creates and schedules
	 * a new work. The cache read runs outside the lock.
	 */
	public void getNode(IBoxNode e, IBoxNodeWork.Callback c) {
		lock.lock();
		boolean x = false;
		IBoxNodeWork w = null;
		try {
			w = workByNodeId(e.getId());
			if (w != null) {
				if (w.isCompleted()) {
					x = true;
				}
				else {
					w.callbacks.add(c);
				}
			}
			else {
				w = new IBoxNodeWork(e, c);
				works.add(w);
				schedule.add(w);
				runSchedule();
			}
		}
		finally {
			lock.unlock();
		}
		if (x) {
			/* the work is completed already, read the cached node and call back */
			IBoxApp app = IBoxApp.Instance();
			// If this file is missing or holds no node, c gets error 11.
			File file = app.cache().file(app.issue().id, Integer.toString(w.getNode().getId()) + ".xml");
			XMLDocument xml = new XMLDocument();
			try {
				FileInputStream input = new FileInputStream(file);
				try {
					xml.setAsXMLInputStream(input);
				}
				finally {
					try { input.close(); } catch (IOException ex) { }
				}
				XMLElement node = xml.documentElement();
				if (node != null && node.name().equals("node")) {
					w.getNode().readFrom(node);
					c.onNodeCompletion(w, null);
				} else {
					c.onNodeCompletion(w, new IBoxError(11));
				}
			} catch (FileNotFoundException ex) {
				c.onNodeCompletion(w, new IBoxError(11));
			}
		}
	}

	public void getNode(int id, IBoxNodeWork.Callback callback) {
		IBoxIndex index = IBoxApp.Instance().getIndex(null);
		if (index != null) {
			IBoxNode n = index.getRoot().byId(id);
			if (n != null) {
				getNode(n, callback);
			}
			else {
				// Error 11 means the id is not in the index. Error 6 means no index is loaded.
				callback.onNodeCompletion(null, new IBoxError(11));
			}
		}
		else {
			callback.onNodeCompletion(null, new IBoxError(6));
		}
	}
	
	@Override
	public void onNodeCompletion(IBoxNodeWork w, IBoxError e, File file) {
		lock.lock();
		try {
			if (e != null) {
				if (e.getCode() == 12) {
					for (IBoxNodeWork.Callback c : w.callbacks) {
						c.onNodeCompletion(w, e);
					}
					w.callbacks.clear();
					works.remove(w);
					schedule.remove(w);
					runSchedule();
				}
				else {
					w.incTryCount();
					if (w.getTryCount() <= 3) {
						w.start(this);
					}
					else {
						for (IBoxNodeWork.Callback c : w.callbacks) {
							c.onNodeCompletion(w, e);
						}
						w.callbacks.clear();
						works.remove(w);
						schedule.remove(w);
						runSchedule();
					}
				}
			}
			else {
				w.setPath(file);
				for (IBoxNodeWork.Callback c : w.callbacks) {
					c.onNodeCompletion(w, null);
				}
				w.callbacks.clear();
				schedule.remove(w);
				runSchedule();
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * True only when this node's cache file exists for the current issue.
	 */
	boolean isCached(IBoxNode e) {
		IBoxApp app = IBoxApp.Instance();
		File file = app.cache().file(app.issue().id, Integer.toString(e.getId()) + ".xml");
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
}
