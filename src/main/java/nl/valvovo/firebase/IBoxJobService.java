/*
 * A scheduled job that only logs. onStartJob returns false, which means the work is already
 * finished, and onStopJob returns false, which asks for no reschedule.
 */
package nl.valvovo.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class IBoxJobService extends JobService
{
    private static final String TAG = "IBoxJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
