/*
 * Drains the upload queue on an IntentService worker thread, acting as the callback for each task.
 * onCreate fetches the shared queue. Each start intent runs execute, which peeks at the head and
 * runs it until the queue is empty. Success removes the head; failure either moves the task to the
 * tail after a growing sleep or drops it after too many attempts.
 */
package com.velronor.metrics.uploader;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class UploadTaskService extends IntentService implements UploadTask.Callback {

    UploadTaskQueue queue;
    private AtomicBoolean running = new AtomicBoolean(false);

    public UploadTaskService() {
        super("thread:Tape:UploadTaskService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        queue = UploadTaskQueue.createInstance(getApplicationContext());

        Log.i("Tape:UploadTaskService", "Service starting!");
    }

    private void execute() {

        UploadTask nextTask = queue.peek();

        // Tasks leave the queue only through the callbacks, so this loop ends only because each
        // execute calls onSuccess or onFailure, and both remove the head.
        while (nextTask != null) {
            nextTask.execute(this);
            nextTask = queue.peek();
        }

        Log.i("Tape:UploadTaskService", "no more tasks stopping");
        running.set(false);
    }

    @Override
    public void onSuccess(UploadTask task) {
        queue.remove();
    }

    @Override
    public void onFailure(UploadTask task) {

        // Counts 1 to 3 are retried, sleeping attemptCount times 5 s, e.g. 5 s after the first
        // failure and 15 s after the third; the fourth failure drops the task.
        if(task.getAttemptCount() <= 3) {
            // move the failed task to the end of the queue and back off before retrying
            queue.remove();
            // Re-adding writes the new count to the file and also calls startService, which queues
            // one more start intent.
            queue.add(task);

            try {
                Log.i("Tape:UploadTaskService", "sleep");
                Thread.sleep(task.getAttemptCount() * 5 * 1000, 0);
            } catch (InterruptedException e) {
                Log.e("Tape:UploadTaskService", "sleep failed",e);
            }

        } else {
            Log.i("Tape:UploadTaskService", "too many failures stopping for now");
            queue.remove();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stops a second intent from starting another drain while one is running; execute clears
        // the flag when the queue empties.
        if(running.compareAndSet(false,true)) {
            if(queue == null) {
                return;
            }

            execute();
        }
    }
}
