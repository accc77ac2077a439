/*
 * Tracks one node request for IBoxNodeManager: the callbacks waiting on it, its try count, and its
 * started and completed flags, plus the cache file once it succeeds.
 */
package nl.valvovo.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IBoxNodeWork {
	public interface Callback {
		void onNodeCompletion(IBoxNodeWork work, IBoxError error);
	}
	private int tryCount;
	private boolean completed;
	private boolean started;
	private IBoxNode node;
	private File path;
	private IBoxNodeTask task;
	List<Callback> callbacks;
	
	IBoxNodeWork(IBoxNode node, Callback callback) {
		super();
		this.node = node;
		this.callbacks = new ArrayList<Callback>();
		this.callbacks.add(callback);
	}

	public IBoxNode getNode() {
		return node;
	}

	public File getPath() {
		return path;
	}

	/**
	 * The only place a work becomes completed.
	 */
	public void setPath(File value) {
		this.path = value;
		this.completed = true;
	}
	
	boolean isCompleted() {
		return completed;
	}

	boolean isStarted() {
		return started;
	}
	
	int getTryCount() {
		return tryCount;
	}

	void incTryCount() {
		this.tryCount += 1;
	}

	/**
	 * Each call runs a fresh IBoxNodeTask, which is how retries restart it; started never goes
	 * back to false.
	 */
	public void start(IBoxNodeTask.Callback callback) {
		started = true;
		new IBoxNodeTask(this, callback).execute();
	}
}
