/*
 * Coordinates node loading so that each node id has one IBoxNodeWork shared by all callers, with
 * at most five works counted as running when a new one starts. works holds every known work,
 * finished ones included, while schedule holds the unfinished ones in arrival order. Both lists
 * are changed only under lock. Callers register through getNode, and IBoxNodeTask reports back
 * through onNodeCompletion, which retries, fails or completes the work and then starts the next
 * pending one.
 */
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
		for (IBoxNodeWork work : works) {
			if (work.getNode().getId() == id) {
				return work;
			}
		}
		return null;
	}
	
	/**
	 * Counts started, unfinished works up to the second unstarted one, and starts the first
	 * unstarted work if fewer than five are active; one call starts at most one work. Example:
	 * [active, active, waiting, waiting] starts the third entry.
	 */
	private void runSchedule() {
		IBoxNodeWork pending = null;
		int actives = 0;
		for (IBoxNodeWork work : schedule) {
			if (work.isStarted()) {
				if (!work.isCompleted()) {
					actives += 1;
				}
			}
			else if (pending == null) {
				pending = work;
			}
			else {
				break;
			}
		}
		if (pending != null) {
			if (actives < 5) {
				pending.start(this);
			}
		}
	}

	public void getNode(IBoxNode node, IBoxNodeWork.Callback callback) {
		lock.lock();
		boolean completed = false;
		IBoxNodeWork work = null;
		try {
			work = workByNodeId(node.getId());
			// A work still queued or running just gains the callback, which is called when that
			// work finishes.
			if (work != null) {
				if (work.isCompleted()) {
					completed = true;
				}
				else {
					work.callbacks.add(callback);
				}
			}
			else {
				work = new IBoxNodeWork(node, callback);
				works.add(work);
				schedule.add(work);
				runSchedule();
			}
		}
		finally {
			lock.unlock();
		}
		// Completed works stay in works, so repeat requests are answered from the cache file here,
		// outside the lock and on the caller's thread.
		if (completed) {
			/* the work is completed already, read the cached node and call back */
			IBoxApp app = IBoxApp.Instance();
			// If this file is missing or holds no node, callback gets IBoxError.nodeFailed.
			File file = app.cache().file(app.issue().id, Integer.toString(work.getNode().getId()) + ".xml");
			XMLDocument xml = new XMLDocument();
			try {
				FileInputStream input = new FileInputStream(file);
				try {
					xml.setAsXMLInputStream(input);
				}
				finally {
					try { input.close(); } catch (IOException ex) { }
				}
				XMLElement element = xml.documentElement();
				if (element != null && element.name().equals("node")) {
					work.getNode().readFrom(element);
					callback.onNodeCompletion(work, null);
				} else {
					callback.onNodeCompletion(work, new IBoxError(IBoxError.nodeFailed));
				}
			} catch (FileNotFoundException ex) {
				callback.onNodeCompletion(work, new IBoxError(IBoxError.nodeFailed));
			}
		}
	}

	public void getNode(int id, IBoxNodeWork.Callback callback) {
		IBoxIndex index = IBoxApp.Instance().getIndex(null);
		if (index != null) {
			IBoxNode node = index.getRoot().byId(id);
			if (node != null) {
				getNode(node, callback);
			}
			else {
				// IBoxError.nodeFailed means the id is not in the index. IBoxError.indexFailed
				// means no index is loaded.
				callback.onNodeCompletion(null, new IBoxError(IBoxError.nodeFailed));
			}
		}
		else {
			callback.onNodeCompletion(null, new IBoxError(IBoxError.indexFailed));
		}
	}
	
	@Override
	public void onNodeCompletion(IBoxNodeWork work, IBoxError error, File file) {
		lock.lock();
		try {
			if (error != null) {
				// A broker error fails the work at once with no retry; removing it from works lets
				// a later request start over.
				if (error.getCode() == IBoxError.brokerError) {
					for (IBoxNodeWork.Callback callback : work.callbacks) {
						callback.onNodeCompletion(work, error);
					}
					work.callbacks.clear();
					works.remove(work);
					schedule.remove(work);
					runSchedule();
				}
				else {
					work.incTryCount();
					// tryCount rises on each failure, so a work runs at most four times before its
					// callbacks get the error.
					if (work.getTryCount() <= 3) {
						work.start(this);
					}
					else {
						for (IBoxNodeWork.Callback callback : work.callbacks) {
							callback.onNodeCompletion(work, error);
						}
						work.callbacks.clear();
						works.remove(work);
						schedule.remove(work);
						runSchedule();
					}
				}
			}
			else {
				// setPath marks the work completed; it leaves schedule but stays in works, so
				// later getNode calls read its cached file.
				work.setPath(file);
				for (IBoxNodeWork.Callback callback : work.callbacks) {
					callback.onNodeCompletion(work, null);
				}
				work.callbacks.clear();
				schedule.remove(work);
				runSchedule();
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Checks only that the node's cache file exists, not what it holds.
	 */
	boolean isCached(IBoxNode node) {
		IBoxApp app = IBoxApp.Instance();
		File file = app.cache().file(app.issue().id, Integer.toString(node.getId()) + ".xml");
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
}
