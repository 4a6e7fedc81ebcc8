/*
 * Sends errors to two crash-reporting services, Bugsnag and Crashlytics, and pulls a typed Errors
 * body out of HTTP failures. init sets up both services and must run before any notify or
 * directNotify call. Each notify overload wraps its input in CaughtException and sends it to both
 * services.
 */
package com.velralor.android.utilities;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.crashlytics.android.Crashlytics;
import com.velralor.android.models.Errors;
import com.velralor.android.pipboy.RetrofitError;

import io.fabric.sdk.android.Fabric;

public class ErrorUtil {

	/**
	 * Returns null unless t is an HTTP-kind RetrofitError whose body converts to Errors. A
	 * conversion failure is printed and swallowed, so callers must check for null.
	 */
	public static Errors getErrors(Throwable t){
			Errors e = null;
		if(t instanceof RetrofitError){
			RetrofitError retrofitError = (RetrofitError)t;
			if(retrofitError.getKind() == RetrofitError.Kind.HTTP){
				try {
					e = retrofitError.getBodyAs(Errors.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return e;
	}


	public static void init(Context context){
		Bugsnag.init(context, null, true);
		Fabric.with(context, new Crashlytics());
		// These fixed custom keys are attached to later Crashlytics reports.
		Crashlytics.setString("version", "3.2.4");
		Crashlytics.setInt("versionCode", 2000031034);
	}

	public static void notify(String message) {
		// A separate CaughtException is built for each service, and its stack trace is captured
		// here inside notify.
		Bugsnag.notify(new CaughtException(message));
		Crashlytics.logException(new CaughtException(message));
	}

	public static void notify(Throwable t) {
		Bugsnag.notify(new CaughtException(t));
		Crashlytics.logException(new CaughtException(t));
	}

	public static void notify(String message, Throwable t) {
		Bugsnag.notify(new CaughtException(message, t));
		Crashlytics.logException(new CaughtException(message, t));
	}

	/**
	 * Sends t unwrapped, so reports carry t's own type and stack rather than CaughtException.
	 */
	public static void directNotify(Throwable t) {
		Bugsnag.notify(t);
		Crashlytics.logException(t);
	}

	private static class CaughtException extends Throwable {

		public CaughtException(String detailMessage) {
			super(detailMessage);
		}

		public CaughtException(String detailMessage, Throwable cause) {
			super(detailMessage, cause);
		}

		public CaughtException(Throwable cause) {
			super(cause);
		}
	}

	public static class BackPressedException extends Throwable{
		public BackPressedException(Throwable cause){
			super(cause);
		}
	}

}
