/*
 * Keeps the signed-in customer and a few account flags in the private "account" SharedPreferences,
 * with the customer stored as Gson JSON under "customer-3" and cached in memory. init builds the
 * single instance, which first migrates older stored formats and then seeds a BehaviorSubject with
 * the current authenticated state. save and logout push later changes to that subject, and every
 * public method except getAuthChange is synchronized so the cache and preference writes stay in
 * step across threads.
 */
package com.velralor.android.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velralor.android.models.Customer;
import com.velralor.android.utilities.AnalyticsUtil;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class AccountPersist {
	private Context context;
	private static final String CUSTOMER = "customer-3";
	private Customer currentCustomer;
	/**
	 * Being a BehaviorSubject, it hands new subscribers the latest true or false at once.
	 */
	private BehaviorSubject<Boolean> authChange;

	private AccountPersist(Context context) {
		this.context = context;
		// Migration runs before authChange exists, which is why save checks authChange for null;
		// the subject is then seeded from the migrated state.
		convertOld();
		authChange = BehaviorSubject.create(isAuthenticated());
	}

	public synchronized String getAuthToken() {
		return getCustomer() != null ? getCustomer().token : null;
	}

	public synchronized boolean isAuthenticated() {
		return getAuthToken() != null;
	}

	public synchronized void save(Customer customer) {
		if (customer != null) {
            // Taken before the cache is replaced so the check below compares old and new token
            // presence.
            boolean prevAuth = isAuthenticated();
            currentCustomer = customer;
			getSharedPreferences()
					.edit()
					.putString(CUSTOMER, new Gson().toJson(currentCustomer))
					.commit();
			// Only broadcast when the authenticated state actually changes.
            if(authChange != null && prevAuth != isAuthenticated() )
                authChange.onNext(isAuthenticated());
		}
	}

	public synchronized Customer getCustomer() {
		return getCustomer(CUSTOMER, true);
	}

	/**
	 * With cache true, a loaded customer is returned as is; otherwise it reads the key, and a
	 * missing key still leaves a fresh Customer as the cache.
	 */
	private synchronized Customer getCustomer(String key, boolean cache) {
		if (cache && currentCustomer != null) {
			return currentCustomer;
		}
		currentCustomer = new Customer();
		if (getSharedPreferences().contains(key)) {
			String jsonCustomer = getSharedPreferences().getString(key, null);
			if (jsonCustomer != null) {
				currentCustomer = new Gson().fromJson(jsonCustomer, Customer.class);
			}
		}

		return currentCustomer;
	}

	public synchronized boolean isOptedInToMarketingPush() {
		return getSharedPreferences().getBoolean("optInMarketingPush", true);
	}

	public synchronized void setOptedInToMarketingPush(boolean isOptInMarketingPush) {
		getSharedPreferences().edit().putBoolean("optInMarketingPush",
				isOptInMarketingPush).apply();
	}

    public synchronized boolean hasSeenMarketingPushDialog() {
        return getSharedPreferences().getBoolean("hasShownMarketingPush", false);
    }

    public synchronized void setSeenMarketingPushDialog(boolean hasShown) {
        getSharedPreferences().edit().putBoolean("hasShownMarketingPush", hasShown).apply();
    }

	public synchronized void incrementOpenCount() {
		// Read and write happen under the lock, so concurrent increments are not lost.
		int openCount = getOpenCount() + 1;
		getSharedPreferences().edit().putInt("optInOpenCount", openCount).apply();
	}

	public synchronized int getOpenCount() {
		return getSharedPreferences().getInt("optInOpenCount", 0);
	}

	@SuppressLint("CommitPrefEdits") public synchronized void logout() {
		CartDM.getInstance().logout();
		AnalyticsUtil.logout(context);
		SharedPreferences preferences = getSharedPreferences();
		// clear drops every key in this file, including the marketing flags and open count.
		preferences.edit().clear().commit();
		currentCustomer = null;

		authChange.onNext(false);
	}

	public Observable<Boolean> getAuthChange() {
		return authChange;
	}

	/**
	 * Handles two older layouts, per-field keys led by "token" or JSON under "customer-2"; the
	 * else-if converts at most one per run, token first.
	 */
	@SuppressLint("CommitPrefEdits") private void convertOld() {
		SharedPreferences preferences = getSharedPreferences();
		if (preferences.contains("token")) {
			// Convert old login state
			Customer customer = new Customer();
			customer.token = preferences.getString("token", null);

			customer.id = preferences.getLong("id", 0);
			customer.email = preferences.getString("email", null);
			customer.firstName = preferences.getString("firstName", null);
			customer.lastName = preferences.getString("lastName", null);
			customer.phone = preferences.getString("phone", null);
			customer.shouldPushNotifications = preferences.getBoolean("pushNotifications", true);

			// legacy accounts are assumed to have a password
			customer.hasPassword = true;

			SharedPreferences.Editor editor = preferences.edit();

			editor.remove("token");
			editor.remove("id");
			editor.remove("email");
			editor.remove("firstName");
			editor.remove("lastName");
			editor.remove("phone");
			editor.remove("pushNotifications");

			editor.commit();

			save(customer);
		} else if (preferences.contains("customer-2")) {
			//do same for this version
			Customer customer =
					getCustomer("customer-2", false);
			customer.setHasPassword(true);
			save(customer);

			// Removed only after save has written the data under the new key.
			getSharedPreferences().edit().remove("customer-2").commit();
		}
	}

	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	private static AccountPersist instance;

	/**
	 * Each call replaces the singleton and reruns migration; getInstance returns null until then.
	 */
	public static AccountPersist init(Context context) {
		instance = new AccountPersist(context);
		return instance;
	}

	public static AccountPersist getInstance() {
		return instance;
	}
}
