// Stand-in for Firebase JobDispatcher, which no registry serves: the parameters of a scheduled job.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
