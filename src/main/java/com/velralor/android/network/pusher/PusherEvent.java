package com.velralor.android.network.pusher;

/**
 * One event delivered on a Pusher channel; data is the event's JSON payload as sent.
 */
public class PusherEvent {
    private final String channel;
    private final String event;
    private final String data;

    public PusherEvent(String channel, String event, String data) {
        this.channel = channel;
        this.event = event;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public String getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
