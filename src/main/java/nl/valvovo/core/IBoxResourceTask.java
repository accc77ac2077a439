/*
 * Downloads one resource into its cache file on a background thread and reports the outcome
 * through a Callback, which IBoxResourceManager implements. A file already present is taken as is.
 * Otherwise a "resource" request carrying the cache id is posted, and the response stream is
 * copied to the file.
 */
package nl.valvovo.core;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.torvilio.service.ServiceConnection;
import nl.torvilio.service.ServiceConnectionException;
import nl.torvilio.service.ServiceResponse;
import nl.torvilio.xml.XMLDocument;
import nl.torvilio.xml.XMLElement;

/**
 * Fetches one resource into the cache in the background. It returns null on success, otherwise
 * IBoxError.resourceFailed.
 */
public class IBoxResourceTask extends AsyncTask<Void, Long, IBoxError> {
	
	private final IBoxResourceWork work;
    private final IBoxResourceTask.Callback callback;
    /**
     * Set when the file already existed or the copy loop finished, and handed to the callback in
     * onPostExecute.
     */
    private File path;

    IBoxResourceTask(IBoxResourceWork work, IBoxResourceTask.Callback callback) {
        this.work = work;
        this.callback = callback;
    }

    protected IBoxError doInBackground(Void... params) {
    	IBoxApp app = IBoxApp.Instance();
    	IBoxCache cache = app.cache();
        File file = cache.file(this.work.getResource().getFilename());
        XMLDocument req;
        XMLElement root;
        
        // An existing file counts as success without its size being checked.
        if(file.exists()) {
            this.path = file;
            return null;
        }
        
        req = app.createRequest("resource");
        root = req.documentElement();
        
        if (root != null){
            root.setElementText("cacheID", Integer.toString(this.work.getResource().getId()));
            
        	ServiceResponse resp = null;
            ServiceConnection connection = app.getConnection();
            
            try{
            	resp = connection.post("app:resource", req);
            }catch(ServiceConnectionException e){
            	return new IBoxError(IBoxError.resourceFailed);
            }
            
            if (resp != null && resp.stream != null){
            
	            FileOutputStream download = null;
	            boolean ok = false;
	
	            try {
	                download = new FileOutputStream(file);
	                byte[] buff = new byte[1024];
	
	                int read;
	                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	                while((read = resp.stream.read(buff)) > 0) {
	                    download.write(buff, 0, read);
	                }
	
	                this.path = file;
	                ok = true;
	            } catch (IOException e) {
	            } finally {
	                try {
	                    if (download != null) {
	                        download.close();
	                    }
	
	                    // The response stream is closed even when opening the output file failed.
	                    resp.stream.close();
	                } catch (IOException e) {
	                	// a failed close also counts as a failed download
	                	ok = false;
	                }
	            }
	            if (ok) {
	            	return null;
	            }
	            // A partly written file would later count as cached.
	            file.delete();
            }
        }
        // Also reached when the request has no root element or the response carries no stream.
        return new IBoxError(IBoxError.resourceFailed);
    }

    /**
     * AsyncTask runs this on the main thread, so the manager's callbacks fire there.
     */
    protected void onPostExecute(IBoxError error) {
        if (this.callback != null) {
        	this.callback.onResourceCompletion(this.work, error, this.path);
        }
    }
    
	public interface Callback {
        void onResourceCompletion(IBoxResourceWork work, IBoxError err, File path);
    }

}
