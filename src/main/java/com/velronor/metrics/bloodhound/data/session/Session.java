package com.velronor.metrics.bloodhound.data.session;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * One analytics session. Every record carries it; Bloodhound makes a new one at init and on each
 * configureNewSession (app resume), so the id is new each time.
 */
public class Session {

    @SerializedName("id")
    public final String id;

    public Session(Context context) {
        this.id = UUID.randomUUID().toString();
    }
}
