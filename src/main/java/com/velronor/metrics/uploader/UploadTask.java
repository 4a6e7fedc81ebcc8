/*
 * A queued upload that POSTs its stored text to its URL and reports the outcome through Callback.
 * Gson maps the payload, URL and attempt count, so a task written back to a file queue keeps its
 * count.
 */
package com.velronor.metrics.uploader;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.annotations.SerializedName;
import com.squareup.tape.Task;

public class UploadTask implements Task<UploadTask.Callback> {

    @SerializedName("attemptCount")
    private int attemptCount = 0;

    @SerializedName("data")
    protected String data;

    @SerializedName("uploadUrl")
    private final String uploadUrl;

    public UploadTask(String data, String uploadUrl) {
        this.data = data;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public void execute(Callback callback) {

        try {

            // Counted before the request, so attempts that throw also count toward the callback
            // owner's retry limit.
            attemptCount++;

            HttpRequest httpRequest = HttpRequest.post(uploadUrl).acceptJson().send(data);

            // Any response other than OK and any exception, including network errors, both go to
            // onFailure; the task itself never retries.
            if(httpRequest.ok()) {
                Log.d("Tape:UploadTask", httpRequest.body());
                callback.onSuccess(this);
            } else {
                Log.i("Tape:UploadTask", "Upload failed :(  Will retry.");
                callback.onFailure(this);
            }

        } catch (Exception e) {
            callback.onFailure(this);
        }
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public interface Callback {
        void onSuccess(UploadTask task);
        void onFailure(UploadTask task);
    }
}
