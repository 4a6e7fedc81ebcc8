/*
 * Wraps the account-related OrderUpApi calls in Observables that run on the io scheduler, most of
 * them retried through RetryHTTPWithDelay. Calls that return a customer pass it to
 * AccountPersist.save as a side effect, which stores the token and can fire the auth-change
 * stream. Nothing is sent until a caller subscribes, and init must supply the client first.
 */
package com.velralor.android.data;

import com.braintreepayments.api.BraintreeFragment;
import com.velralor.android.models.Address;
import com.velralor.android.models.CreditCard;
import com.velralor.android.models.Customer;
import com.velralor.android.models.NewCreditCard;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.responses.CustomerResponse;
import com.velralor.android.responses.PasswordResetResponse;
import com.velralor.android.utilities.BraintreeUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AuthDM {
	private OrderUpApi client;

	/**
	 * Persists through saveCustomer, which looks up AccountPersist only when the response arrives.
	 */
	public Observable<CustomerResponse> signUp(String email, String password, String promoCode) {
		return client.signUp(new Customer(email, password, promoCode))
				.retryWhen(new RetryHTTPWithDelay())
				.subscribeOn(Schedulers.io())
				.doOnNext(this::saveCustomer);
	}

	final void saveCustomer(CustomerResponse customerResponse) {
		AccountPersist.getInstance().save(customerResponse.getCustomer());
	}

	public Observable<Customer> login(String email, String password) {
		// Looked up when login is called rather than on subscription, so AccountPersist.init must
		// already have run.
		AccountPersist persist = AccountPersist.getInstance();
		return client.signIn(new Customer(email, password))
				.retryWhen(new RetryHTTPWithDelay())
				.subscribeOn(Schedulers.io())
				.map(response -> response.getCustomer())
				.doOnNext(persist::save);
	}

	public Observable<Customer> getCustomer() {
		AccountPersist persist = AccountPersist.getInstance();
		return client.getCustomer()
				.retryWhen(new RetryHTTPWithDelay())
				.subscribeOn(Schedulers.io())
				.map(response -> response.getCustomer())
				.doOnNext(persist::save);
	}

	public Observable<Customer> updateCustomer(Customer newCustomer) {
		AccountPersist persist = AccountPersist.getInstance();
		return client.updateCustomer(newCustomer)
				.retryWhen(new RetryHTTPWithDelay())
				.subscribeOn(Schedulers.io())
				.map(response -> response.getCustomer())
				.doOnNext(persist::save);
	}

	public Observable<Address> addSavedAddress(Address address) {
		return client.addSavedAddress(address)
				.retryWhen(new RetryHTTPWithDelay(3))
				.subscribeOn(Schedulers.io())
				.map(response -> response.getAddress());
	}

	public Observable<?> deleteSavedAddress(Address savedAddress) {
		return client.deleteSavedAddress(savedAddress.getId())
				.retryWhen(new RetryHTTPWithDelay(1))
				.subscribeOn(Schedulers.io());
	}

	public Observable<String> getBraintreeToken() {
		// Unlike the other server calls here, this one is not retried.
		return client.getBraintreeToken()
				.subscribeOn(Schedulers.io())
				.map(response -> response.getBraintreeToken());
	}

	public Observable<CreditCard> addCreditCard(BraintreeFragment btFrag, NewCreditCard newCreditCard) {
		// The card is first turned into a payment nonce through Braintree, holding the fragment
		// only weakly; the nonce and card details are then posted, so a nonce failure means the
		// server is never called.
		return BraintreeUtil.createPaymentNonce(new WeakReference<>(btFrag), newCreditCard)
				.subscribeOn(Schedulers.io())
				.map(nonce -> NewCreditCard.forServer(nonce.getNonce(), newCreditCard))
				.flatMap(cc -> client.addCreditCard(cc)
						.subscribeOn(Schedulers.io()))
				.map(response -> response.getCreditCard());
	}

	public Observable<ResponseBody> deleteSavedCreditCard(CreditCard creditCard) {
		return client.deleteSavedCreditCard(creditCard.id)
				.retryWhen(new RetryHTTPWithDelay(1))
				.subscribeOn(Schedulers.io());
	}

	public Observable<PasswordResetResponse> resetPassword(String emailAddress) {
		// The server gets the address as a one-entry map under "email".
		Map<String, String> emailMap = new HashMap<>();
		emailMap.put("email", emailAddress);
		return client.resetPassword(emailMap)
				.retryWhen(new RetryHTTPWithDelay())
				.subscribeOn(Schedulers.io());
	}

	public Observable<?> captureAdvertisingId(String adId) {
		Map<String, String> adTracker = new HashMap<>();
		adTracker.put("adId", adId);
		// The only call here that delivers results on the Android main thread.
		return client.captureAdvertisingId(adTracker)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}
	private static AuthDM instance;

	/**
	 * Each call replaces the singleton; getInstance returns null before the first call.
	 */
	public static AuthDM init(OrderUpApi client) {
		instance = new AuthDM();
		instance.client = client;
		return instance;
	}

	public static AuthDM getInstance() {
		return instance;
	}

	private AuthDM() {}
}
