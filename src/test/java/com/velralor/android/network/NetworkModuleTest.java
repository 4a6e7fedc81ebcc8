/*
 * Runs the app's API clients against a backend that a class rule starts, and checks how failures
 * are classified and what each request carries. The failure helper blocks on a call and returns
 * the RetrofitError it throws, and the first two tests read the error kind from it. The third test
 * signs up, fetches the customer and adds an item to a new cart, using the AuthDM and CartDM
 * singletons. Its signed-in state from signUp carries into the calls made after it.
 */
package com.velralor.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Customer;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.utilities.ErrorUtil;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/**
 * The API clients OrderUpApplication builds, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkModuleTest {
    /**
     * Being static, the rule starts the backend once before any test in the class and stops it
     * after the last.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * Blocks for the single result. Only a RetrofitError is treated as the expected failure: any
     * other throwable propagates and fails the test, and a success becomes an AssertionError.
     */
    private static RetrofitError failure(Observable<?> call) {
        try {
            call.toBlocking().single();
        } catch (RetrofitError e) {
            return e;
        }
        throw new AssertionError("the call succeeded");
    }

    @Test
    public void refusedCallIsHttpErrorWithTheServersMessage() {
        // Unknown credentials are refused with 401, and ErrorUtil.getErrors reads the server's
        // error body to recover the message shown to users.
        RetrofitError error = failure(AuthDM.getInstance().login("nobody@example.com", "wrong-password"));

        assertEquals(RetrofitError.Kind.HTTP, error.getKind());
        assertEquals(401, error.getResponse().code());
        assertEquals("Invalid email or password", ErrorUtil.getErrors(error).error);
    }

    @Test
    public void callNothingAnswersIsNetworkError() throws IOException {
        // Port 0 lets the OS pick a free port, and try-with-resources closes the socket again.
        // Nothing then listens there, so the connection is refused and the error kind is NETWORK
        // rather than HTTP.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OrderUpApi api = NetworkModule.retrofit(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + port + "/api/", OrderUpApi.class);

        assertEquals(RetrofitError.Kind.NETWORK, failure(api.getCustomer()).getKind());
    }

    /**
     * The server answers the customer only to its token, and files a group-order participant
     * under the device id the request carried.
     */
    @Test
    public void callsCarryTheSignedInTokenAndTheDeviceId() {
        // Signing up stores the token that the following getCustomer call sends; the customer
        // comes back with this email only if that token reached the server.
        AuthDM.getInstance().signUp("headers@example.com", "password123", null).toBlocking().single();
        assertEquals("headers@example.com", AuthDM.getInstance().getCustomer().toBlocking().single().email);

        // The cart is created with the second argument true, and the item labelled Me is what the
        // server files under a participant.
        Cart cart = CartDM.getInstance().createCart(101, true).toBlocking().single();
        CartItem knots = new CartItem();
        knots.menuItemId = 1003;
        knots.sizeId = "1003-r";
        knots.quantity = 1;
        knots.labelFor = "Me";
        Cart withItem = CartDM.getInstance().addCartItem(cart.id, knots).toBlocking().single().cart;

        // The participant is looked up with an empty Customer and the device id of the Robolectric
        // application, so only the device id can match it.
        String deviceId = AndroidUtil.getAndroidID(RuntimeEnvironment.getApplication());
        assertNotNull(withItem.getParticipant(new Customer(), deviceId));
    }
}
