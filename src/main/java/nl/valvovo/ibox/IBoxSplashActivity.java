/*
 * Drives the start sequence as a chain of callbacks: onCreate starts a load, onLoaded starts a
 * manager build, onBuildCompletion hands the built item list to a download task, and
 * onDownloadCompletion schedules the main screen. The root and issue dialogs store the chosen
 * issue in the app and start the load again, and the error dialog's Retry does the same, so load
 * can run several times in one activity. startTime, set once in onCreate, is shared with the
 * download completion to work out how much of the splash delay is left.
 */
package nl.valvovo.ibox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import nl.valvovo.core.IBoxApp;
import nl.valvovo.core.IBoxConfig;
import nl.valvovo.core.IBoxError;
import nl.valvovo.core.IBoxFragmentFactory;
import nl.valvovo.core.IBoxIssue;
import nl.valvovo.core.IBoxLoadTask;
import nl.valvovo.core.IBoxManagerBuildTask;
import nl.valvovo.core.IBoxManagerDownloadTask;
import nl.valvovo.core.IBoxManagerItem;
import nl.valvovo.core.IBoxRoot;
import nl.valvovo.core.IBoxStatus;
import nl.valvovo.firebase.FirebaseTokenRegistrationService;

/**
 * The start screen: registers and loads the index (IBoxLoadTask), asks for a root or an issue when
 * there is a choice, downloads what is not cached yet, and then opens config.mainActivity once
 * config.splashDelay has passed since the start. An error is shown with a retry.
 */
public class IBoxSplashActivity extends AppCompatActivity implements IBoxLoadTask.Callback,
        IBoxManagerBuildTask.Callback, IBoxManagerDownloadTask.Callback {

    /**
     * Set in onCreate from the app singleton rather than at construction, so both are null until
     * onCreate runs.
     */
    protected IBoxApp app;
    protected IBoxConfig config;

    /**
     * Created with the activity on the main thread, so the delayed opening of the main screen runs
     * on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Uptime in milliseconds, which does not jump when the wall clock is changed, so the splash
     * delay is measured steadily.
     */
    private long startTime;

    /**
     * Shows config.splashFragmentLayoutId.
     */
    public static class SplashFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(IBoxApp.Instance().config().splashFragmentLayoutId, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = IBoxApp.Instance();
        config = app.config();
        setContentView(config.splashLayoutId);
        // Only on a fresh start: after a recreation the fragment manager restores the
        // SplashFragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(config.splashFragmentContainerId, new SplashFragment()).commit();
        }
        // Taken before the first load, so the splash delay covers the whole load, build and
        // download time.
        startTime = SystemClock.uptimeMillis();
        // Registration sends the display, so it must be known before the first load.
        app.initDisplay(this);
        load();
    }

    protected void load() {
        // A new task object each time, since an AsyncTask instance can only be executed once;
        // Retry and issue selection both call this again.
        new IBoxLoadTask(this).execute();
    }

    private void openMainActivity() {
        IBoxFragmentFactory.launchActivity(this, config.mainActivity, null, null);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    /*
     * IBoxLoadTask.Callback
     */
    @Override
    public void onLoaded() {
        if (config.firebaseMessagingEnabled) {
            startService(new Intent(this, FirebaseTokenRegistrationService.class));
        }
        // Starts the build whose item list arrives in onBuildCompletion.
        new IBoxManagerBuildTask(this, false).execute();
    }

    @Override
    public void onError(IBoxError error) {
        // The dialog cannot be cancelled, so its only way out is Retry, which runs a fresh load.
        new AlertDialog.Builder(this)
                .setTitle(config.appName)
                .setMessage("Loading failed (error " + error.getCode() + ").")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load();
                    }
                })
                .show();
    }

    /**
     * No request asks for a login here, so this is reported as an error.
     */
    @Override
    public void onShowLoginDlg() {
        onError(new IBoxError(IBoxError.accessDenied));
    }

    @Override
    public void onShowRootDlg() {
        IBoxStatus status = app.getStatus(null);
        final List<IBoxRoot> roots = status.roots;
        // Titles are built in the order of status.roots, so the clicked index which is also the
        // index into roots.
        String[] titles = new String[roots.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = roots.get(i).title;
        }
        new AlertDialog.Builder(this)
                .setTitle(config.appName)
                .setCancelable(false)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IBoxRoot root = roots.get(which);
                        // A root with exactly one issue is selected at once; any other count,
                        // including none, shows the issue list.
                        if (root.issues.size() == 1) {
                            selectIssue(root.issues.get(0));
                        } else {
                            onShowIssueDlg(root);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onShowIssueDlg(final IBoxRoot root) {
        String[] descriptions = new String[root.issues.size()];
        for (int i = 0; i < descriptions.length; i++) {
            descriptions[i] = root.issues.get(i).desc;
        }
        new AlertDialog.Builder(this)
                .setTitle(root.title)
                .setCancelable(false)
                .setItems(descriptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectIssue(root.issues.get(which));
                    }
                })
                .show();
    }

    private void selectIssue(IBoxIssue issue) {
        // The choice is stored in the app before the next load, so that load runs with the chosen
        // issue.
        app.selectIssue(issue);
        load();
    }

    /*
     * IBoxManagerBuildTask.Callback, IBoxManagerDownloadTask.Callback
     */
    @Override
    public void onBuildCompletion(List<IBoxManagerItem> result) {
        // The build's result list is passed straight on as the download's work list.
        new IBoxManagerDownloadTask(this, result).execute();
    }

    /**
     * Progress is not shown on the splash screen.
     */
    @Override
    public void onDownloadProgress(long done, long total) {
    }

    @Override
    public void onDownloadCompletion(List<IBoxManagerItem> items) {
        // Remaining splash time: with a splashDelay of 2000 ms and 1500 ms gone since onCreate,
        // wait is 500 ms; after 2500 ms it is -500, which Math.max turns into 0, so the main
        // screen opens at once.
        long wait = config.splashDelay - (SystemClock.uptimeMillis() - startTime);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, Math.max(0, wait));
    }
}
