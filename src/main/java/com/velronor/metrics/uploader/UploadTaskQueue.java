/*
 * A file-backed queue of upload tasks, held as one instance per process, that starts
 * UploadTaskService whenever work is present. createInstance builds that instance over a
 * Gson-converted file in app storage. Both construction over a non-empty file and each add start
 * the service. Add, remove and peek lock on the instance so the service thread and callers adding
 * tasks do not interleave file operations.
 */
package com.velronor.metrics.uploader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

public class UploadTaskQueue extends TaskQueue<UploadTask> {

    private static UploadTaskQueue instance;

    private final Context context;

    private UploadTaskQueue(ObjectQueue<UploadTask> delegate, Context context) {
        super(delegate);
        this.context = context;

        // Tasks left in the file from an earlier run start the service straight away.
        if(size() > 0) {
            startService();
        }
    }

    public static UploadTaskQueue createInstance(Context context) {

        if(instance != null) {
            // Later calls return the first instance, whatever Context they pass.
            return instance;
        }

        FileObjectQueue.Converter<UploadTask> converter = new GsonConverter<>(new Gson(), UploadTask.class);

        File queueFile = new File(context.getFilesDir(), "upload_task_queue");

        FileObjectQueue<UploadTask> delegate;
        try {
            delegate = new FileObjectQueue<>(queueFile, converter);
        } catch (IOException e) {
            Log.e("UploadTaskQueue", "Unable to create file queue.", e);

            if (queueFile != null && queueFile.exists()) {
                // An unreadable queue file is deleted and null is returned, so callers such as the
                // service must handle a null queue.
                queueFile.delete();
            }

            return null;
        }

        instance = new UploadTaskQueue(delegate, context);

        return instance;
    }

    private void startService() {
        context.startService(new Intent(context, UploadTaskService.class));
    }

    @Override
    public void add(UploadTask entry) {
        // Locks on the static instance, so the queue must have been made through createInstance
        // first.
        synchronized (instance) {
            super.add(entry);
        }
        // Called outside the lock after every add; IntentService queues each start intent for its
        // worker.
        startService();
    }

    @Override
    public void remove() {
        synchronized (instance) {
            super.remove();
        }
    }

    @Override
    public UploadTask peek() {
        synchronized (instance) {
            return super.peek();
        }
    }
}
