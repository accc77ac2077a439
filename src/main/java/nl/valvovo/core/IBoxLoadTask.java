/*
 * Runs the startup sequence on a background thread: register the installation if needed, fetch or
 * reuse the status, pick the root and issue, then fetch or reuse the index and update the issue.
 * Each step calls the next only after it succeeds, and state records the furthest step reached.
 * IBoxApp reports failures through onError, which either sets error or switches to the
 * login-dialog state. onPostExecute then turns the final state or error into a single callback on
 * the caller.
 */
package nl.valvovo.core;

import android.os.AsyncTask;

public class IBoxLoadTask extends AsyncTask<Void, Long, Integer> implements IBoxApp.Callback {
	
	/**
	 * States are consecutive integers from 0 to 7, and doInBackground returns the last one
	 * reached.
	 */
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_INIT_STARTED = STATE_UNINITIALIZED + 1;
	private static final int STATE_REGISTERED = STATE_INIT_STARTED + 1;
	private static final int STATE_STATUS = STATE_REGISTERED + 1;
	private static final int STATE_INDEX = STATE_STATUS + 1;
	private static final int STATE_ISSUE_DLG = STATE_INDEX + 1;
	private static final int STATE_ROOT_DLG = STATE_ISSUE_DLG + 1;
	private static final int STATE_LOGIN_DLG = STATE_ROOT_DLG + 1;
	
	private final Callback callback;
	private final IBoxApp app;
	
	/**
	 * When set, this takes priority in onPostExecute over whatever state was reached.
	 */
	private IBoxError error;
	private IBoxRoot root;
	
	private int state = STATE_UNINITIALIZED;
	
	public interface Callback {
		
		public void onError(IBoxError error);
		
		public void onLoaded();
		
		public void onShowLoginDlg();
		
		public void onShowRootDlg();
		
		public void onShowIssueDlg(IBoxRoot root);
	}
	
	public IBoxLoadTask(Callback callback) {
		
		this.callback = callback;
		app = IBoxApp.Instance();
	}
	
	private void load() {
		
		state = STATE_INIT_STARTED;
		this.registerInstallation();
	}
	
	private void registerInstallation() {
		
		if (app.installation() == null) {
			
			// If registration fails, the chain stops at STATE_INIT_STARTED, and the caller gets a
			// callback only if onError recorded something.
			if (app.performRegister(this)) {
				
				state = STATE_REGISTERED;
				this.login();
			}
			
		} else {
			
			state = STATE_REGISTERED;
			this.login();
		}
	}
	
	private void login() {
		
		// With stored credentials the status is not forced, so a cached status may be reused;
		// without them a fresh status is always requested.
		if (app.getUsername() != null && app.getPassword() != null) {
			
			this.status(false);
			
		} else {
			
			this.status(true);
		}
	}
	
	private void status(boolean forceLoad) {
		
		// A status request is made when autoIndex is set or a load is forced; otherwise a cached
		// status is reused and the index step runs with no update.
		if (app.config().autoIndex || forceLoad) {
			
			if (app.performStatus(this)) {
				
				state = STATE_STATUS;
				this.index(app.updateAvailable());
			}
			
		} else {
			
			IBoxStatus status = app.getStatus(null);
			
			if (status == null) {
				
				if (app.performStatus(this)) {
					
					state = STATE_STATUS;
					this.index(app.updateAvailable());
				}
				
			} else {
				
				state = STATE_STATUS;
				this.index(false);
			}
		}
	}
	
	private void index(boolean updateAvailable) {
		
		if (app.issue() == null) {
			
			IBoxStatus status = app.getStatus(null);
			
			if (status != null) {
				
				// Exactly one root with exactly one issue selects that issue automatically; one
				// root with several issues asks for an issue, several roots ask for a root, and
				// zero roots is a status failure.
				if (status.roots.size() == 1) {
					
					root = status.roots.get(0);
					
					if (root.issues.size() == 1) {
						
						app.selectIssue(root.issues.get(0));
						this.update(updateAvailable);
						
					} else {
						
						// root stays set so that onShowIssueDlg can offer this root's issues.
						state = STATE_ISSUE_DLG;
					}
					
				} else if (status.roots.size() > 1) {
					
					state = STATE_ROOT_DLG;
					
				} else {
					
					error = new IBoxError(IBoxError.statusFailed);
				}
				
			} else {
				
				error = new IBoxError(IBoxError.statusFailed);
			}
			
		} else {
			
			this.update(updateAvailable);
		}
	}
	
	private void update(boolean updateAvailable) {
		
		// An index is fetched when an update is available or when none is cached; otherwise the
		// cached index is kept, and the issue is updated in every path that reaches STATE_INDEX.
		if (updateAvailable) {
			
			if (app.performIndex(this)) {
				
				app.updateIssue(this);
				state = STATE_INDEX;
			}
			
		} else {
			
			IBoxIndex index = app.getIndex(null);
			
			if (index == null) {
				
				if (app.performIndex(this)) {
					
					app.updateIssue(this);
					state = STATE_INDEX;
				}
				
			} else {
				
				app.updateIssue(this);
				state = STATE_INDEX;
			}
		}
	}
	
	/*
	 * AsyncTask
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		
		this.load();
		
		// This result reaches onPostExecute on the main thread and selects the callback.
		return state;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		
		if (this.callback != null) {
			
			if (error != null) {
				
				this.callback.onError(error);
				
			} else {
				
				// Only the dialog states and STATE_INDEX produce a callback; a chain that stopped
				// at any other state ends silently.
				if (result == STATE_ISSUE_DLG) {
					
					this.callback.onShowIssueDlg(root);
					
				} else if (result == STATE_ROOT_DLG) {
					
					this.callback.onShowRootDlg();
					
				} else if (result == STATE_LOGIN_DLG) {
					
					this.callback.onShowLoginDlg();
					
				} else if (result == STATE_INDEX) {
					
					this.callback.onLoaded();
				}
			}
		}
	}
	
	/*
	 * IBoxApp.Callback
	 */
	@Override
	public void onError(IBoxError error) {
		
		// Access denied becomes the login-dialog state instead of an error; every other code is
		// stored and reported through onError.
		if (error.getCode() == IBoxError.accessDenied) {
			
			state = STATE_LOGIN_DLG;
			
		} else {
			
			this.error = error;
		}
	}
}
