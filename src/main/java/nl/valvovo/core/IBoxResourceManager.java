/*
 * Coordinates background downloads so that each resource id has one shared work that all callers
 * asking for it wait on. getResource finds or creates a work. runSchedule starts queued works in
 * order and holds back while five are active. onResourceCompletion, called back by the task,
 * retries failures, notifies the waiting callbacks and starts the next work. Changes to both lists
 * and to each work's callbacks are made while holding the one lock.
 */
package nl.valvovo.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IBoxResourceManager implements IBoxResourceTask.Callback  {
    
   private final static int CONCURRENT_TASKS = 5;

   private Lock lock;
   /**
    * Every work not dropped after a failure, including completed ones, so repeat requests for a
    * finished resource are answered from here.
    */
   private List<IBoxResourceWork> works;
   /**
    * Works not yet finished, in request order. runSchedule scans it to count active works and to
    * pick the next one to start.
    */
   private List<IBoxResourceWork> schedule;

   IBoxResourceManager() {
       this.works = new ArrayList<IBoxResourceWork>();
       this.schedule = new ArrayList<IBoxResourceWork>();
       this.lock = new ReentrantLock();
   }

   private IBoxResourceWork workByResourceId(int resourceId) {
       Iterator<IBoxResourceWork> itor = this.works.iterator();

       IBoxResourceWork work;
       do {
           if(!itor.hasNext()) {
               return null;
           }

           work = itor.next();
       } while(work.getResource().getId() != resourceId);

       return work;
   }

   /**
    * Starts at most one work per call: the earliest unstarted one, and only if fewer than five
    * started works are unfinished. Works are started in list order, so started works precede
    * unstarted ones and the loop can stop at the second unstarted work. For example, with five
    * active and two waiting, nothing starts until a completion calls this again.
    */
   private void runSchedule() {
       int actives = 0;
       IBoxResourceWork pending = null;
       Iterator<IBoxResourceWork> itor = this.schedule.iterator();

       while(itor.hasNext()) {
           IBoxResourceWork work = itor.next();

           if (work.isStarted()) {
        	   if (!work.isCompleted())
        		   ++actives;
           } else {
        	   if (pending != null) {
        		   break;
        	   }
        	   pending = work;
           }
       }

       // check available workers
       if (pending != null && actives < IBoxResourceManager.CONCURRENT_TASKS) {
    	   pending.start(this);
       }

   }

   /**
    * A completed work answers the caller at once with syncInProgress true, after the lock is
    * released. A running work gets the callback queued. Otherwise a new work is queued and the
    * schedule is run.
    */
   void getResource(IBoxResource resource, IBoxResourceWork.Callback callback) {
       this.lock.lock();

       IBoxResourceWork work;
       boolean completed;
       try {
           work = this.workByResourceId(resource.getId());
           completed = false;
           if(work != null) {
               if(work.isCompleted()) {
                   completed = true;
               } else {
            	   work.callbacks.add(callback);
               }
           } else {
                work = new IBoxResourceWork(resource, callback);
                this.works.add(work);
                this.schedule.add(work);
                this.runSchedule();
           }
       } finally {
           this.lock.unlock();
       }

       if(completed) {
           callback.onResourceCompletion(work, null, true);
       }

   }

   /**
    * Looks the id up in the index. IBoxError.nodeFailed reports a missing resource and
    * IBoxError.indexFailed a missing index, both without a work.
    */
   void getResource(int resourceId, IBoxResourceWork.Callback callback) {
	   IBoxIndex index = IBoxApp.Instance().getIndex(null);
       if(index != null) {
           IBoxResource resource = index.resourceById(resourceId);
           if(resource != null) {
               this.getResource(resource, callback);
           } else {
        	   // Resource NOT found
               callback.onResourceCompletion(null, new IBoxError(IBoxError.nodeFailed), true);
           }
       } else {
    	   // Index NOT found
           callback.onResourceCompletion(null, new IBoxError(IBoxError.indexFailed), true);
       }

   }

   public void onResourceCompletion(IBoxResourceWork work, IBoxError error, File path) {
       this.lock.lock();

       try {
           if (error != null) {
               // IBoxError.brokerError is not retried. Listeners are told at once and the work is
               // forgotten.
               if (error.getCode() == IBoxError.brokerError) {
            	   Iterator<IBoxResourceWork.Callback> callbacks = work.callbacks.iterator();

                   while(callbacks.hasNext()) {
                       IBoxResourceWork.Callback callback = callbacks.next();
                       callback.onResourceCompletion(work, error, false);
                   }

                   work.callbacks.clear();
                   // Removing the work from works lets a later request start over with a fresh try
                   // count.
                   this.works.remove(work);
                   this.schedule.remove(work);
                   this.runSchedule();
               } else {
                   // The work stays in the schedule while retrying, so the restart keeps its
                   // active slot instead of queueing again.
                   work.incTryCount();

                   // The first three failures are tried again, keeping the callbacks. The fourth
                   // failure notifies them and forgets the work.
                   if (work.getTryCount() <= 3) {
                       work.start(this);
                   } else {
                       Iterator<IBoxResourceWork.Callback> callbacks = work.callbacks.iterator();

                       while(callbacks.hasNext()) {
                           IBoxResourceWork.Callback callback = callbacks.next();
                           callback.onResourceCompletion(work, error, false);
                       }

                       work.callbacks.clear();
                	   this.works.remove(work);
                	   this.schedule.remove(work);
                	   this.runSchedule();
                   }
               }
           } else {
        	   // setPath marks the work completed. It stays in works so later requests are
        	   // answered at once, but it leaves the schedule, which frees a slot for runSchedule.
        	   work.setPath(path);
        	   Iterator<IBoxResourceWork.Callback> callbacks = work.callbacks.iterator();

        	   while(callbacks.hasNext()) {
        		   IBoxResourceWork.Callback callback = callbacks.next();
        		   callback.onResourceCompletion(work, null, false);
        	   }

        	   work.callbacks.clear();
           	   this.schedule.remove(work);
           	   this.runSchedule();
           }
       } finally {
           this.lock.unlock();
       }

   }

   /**
    * Only checks that the file exists, unlike updateList, which also compares its length.
    */
   boolean isCached(IBoxResource resource) {
       IBoxApp app = IBoxApp.Instance();
       IBoxCache cache = app.cache();
       File file = cache.file(resource.getFilename());
       return file.exists();
   }
   
}
