/*
 * Tracks one resource download: the callbacks waiting on it, whether its task has started, how
 * many attempts failed and, once done, the cached file's path. IBoxResourceManager creates and
 * changes it while holding its lock.
 */
package nl.valvovo.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IBoxResourceWork {

    private IBoxResource resource;
    private File path;
    private boolean completed;
    private boolean started;
    private int tryCount;
    /**
     * Package-visible so the manager can add and clear waiting callbacks. It starts with the
     * callback passed to the constructor.
     */
    List<IBoxResourceWork.Callback> callbacks;
    
    public interface Callback {
        void onResourceCompletion(IBoxResourceWork work, IBoxError err, boolean syncInProgress);
    }
    
    IBoxResourceWork(IBoxResource resource, IBoxResourceWork.Callback callback) {
        this.resource = resource;
        this.callbacks = new ArrayList<IBoxResourceWork.Callback>();
        this.callbacks.add(callback);
    }
    
    public IBoxResource getResource() {
        return this.resource;
    }

    public File getPath() {
        return this.path;
    }

    public void setPath(File path) {
        this.path = path;
        this.completed = true;
    }

    boolean isCompleted() {
        return this.completed;
    }

    boolean isStarted() {
        return this.started;
    }

    int getTryCount() {
        return this.tryCount;
    }
    
    void incTryCount() {
        ++this.tryCount;
    }
    
    /**
     * A new task is built per call because an AsyncTask can run only once, which lets retries call
     * this again.
     */
    public void start(IBoxResourceTask.Callback callback) {
        this.started = true;
        IBoxResourceTask task = new IBoxResourceTask(this, callback);
        task.execute(new Void[0]);
    }

}
