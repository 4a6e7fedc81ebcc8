package com.velralor.android.network.pusher;

import android.content.Context;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

/**
 * Factory class for creating Observables that emit events from Pusher channel subscriptions.
 * For simplicity, there's only one method: you must subscribe to a specific channel using a
 * specific API key.
 *
 * If the RxJava subscription is unsubscribed, you'll want your RxPusher-based Observable to
 * disconnect from Pusher's service, so you'll probably end up with some lifecycle object like an
 * Android activity, and you'll want to write something like activity.bindObservable(pusherObservable.subscribe(eventSubscriber)),
 * where bindObservable here (or elsewhere) is something that unsubscribes the subscriber if the
 * activity is paused
 */
public class RxPusher {
	/**
	 * Create an Observable that, when subscribed to, acts as though a connection to Pusher
	 * has been made and a subscription to the given channel and given event types has beem made.
	 * The parameters should be self-explanatory.
	 * @param context The context that holds a reference to your string resources
	 * @param channelName The Pusher service channel name
	 * @param events Any events we're interested in.  One is enough
	 * @return An observable that emits a PusherEvent every time a matching event is delivered to the
	 * channel channelName
	 */
	public static Observable<PusherEvent> subscribe(Context context, String channelName, String... events) {
		// The key is read from resources on every call. Each subscription then builds its own
		// Pusher client in call(), so two subscribers open two connections.
		return Observable.create(new PusherChannelOnSubscribe(
				context.getResources().getString(R.string.pusher_key), channelName, events));
	}

	/**
	 * The server from the orderup.pusher setting ("host:port", plain ws); the library's defaults
	 * when it is unset.
	 */
	private static PusherOptions options() {
		PusherOptions options = new PusherOptions();
		String hostPort = System.getProperty("orderup.pusher");
		if (hostPort != null) {
			int colon = hostPort.lastIndexOf(':');
			options.setHost(hostPort.substring(0, colon))
					.setWsPort(Integer.parseInt(hostPort.substring(colon + 1)))
					.setEncrypted(false);
		}
		return options;
	}

	/**
	 * This is an OnSubscribe object.  Subscribing to it with a subscriber causes it to emit matching events
	 */
	private static final class PusherChannelOnSubscribe implements Observable.OnSubscribe<PusherEvent> {

		private final String appKey;
		private final String channelName;
		private final String[] events;
		
		
		// Subscribes to a channel, channelName on the server identified by appKey, to the given event.
		// Forward all events to the subscriber
		public PusherChannelOnSubscribe(String appKey, String channelName, String[] events) {
			this.appKey = appKey;
			this.channelName = channelName;
			this.events = events;
		}
		
		
		@Override
		public void call(final Subscriber<? super PusherEvent> subscriber) {
			final Pusher pusher;
			try {
				pusher = new Pusher(appKey, options());
			} catch (Exception ex) {
				// Don't get too excited about maybe not being able to instantiate a pusher client
				if (!subscriber.isUnsubscribed()) {
					// Checked so that no error reaches a subscriber that has already left.
					subscriber.onError(ex);
				}
				return;
			}

			// Teardown runs only inside these callbacks, once they see the subscriber has
			// unsubscribed. Nothing disconnects at the moment of unsubscription.
			pusher.subscribe(channelName, new ChannelEventListener() {
				@Override
				public void onSubscriptionSucceeded(String channelName) {
					// If the subscriber left while the subscription was pending, it is undone
					// right away.
					if (subscriber.isUnsubscribed()) {
						pusher.unsubscribe(channelName);
						pusher.disconnect();
					}
				}

				@Override
				public void onEvent(String channelName, String event, String data) {
					if (subscriber.isUnsubscribed()) {
						pusher.unsubscribe(channelName);
						pusher.disconnect();
					} else {
						subscriber.onNext(new PusherEvent(channelName, event, data));
					}
				}
			}, events);

			pusher.connect(new ConnectionEventListener() {
				@Override
				public void onConnectionStateChange(ConnectionStateChange change) {
					// While still subscribed, any drop to DISCONNECTED ends the stream with an
					// error; nothing here reconnects.
					if (change.getCurrentState() == ConnectionState.DISCONNECTED) {
						if (subscriber.isUnsubscribed()) {
							pusher.unsubscribe(channelName);
							pusher.disconnect();
						} else {
							subscriber.onError(new IOException("Lost Pusher connection unexpectedly"));
						}
					}
				}

				@Override
				public void onError(String message, String code, Exception e) {
					if (subscriber.isUnsubscribed()) {
						// After unsubscription only the connection is closed, with no channel
						// unsubscribe.
						pusher.disconnect();
					} else {
						Log.e("RxPusher", "Error connecting: " + message + " " + code + " " + e);
						subscriber.onError(e);
					}
				}
			});
		}
	}
	
}
