/*
 * Sets up the app's process-wide services when the process starts: error reporting and analytics
 * first, then three Retrofit clients over two base URLs that are passed to the data managers' init
 * methods, plus a cache manager. It also owns the Settings model, which stays null until
 * loadSettings succeeds. loadSettings fetches it off the main thread, retries on failure, and
 * stores either the result or null on the main thread. BaseActivity.onStart calls loadSettings
 * whenever getSettings returns null, so a failed load is tried again on the next activity start.
 */
package com.velralor.android;

import android.support.multidex.MultiDexApplication;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.CheckoutDM;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.LocatorDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.data.OrderDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Settings;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.network.v2.OrderUpApiV2;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.pipboy.rx.RxCacheManager;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrderUpApplication extends MultiDexApplication {

    /**
     Core API method library instances
     */
    private DiscoveryDM discoveryDM;
    private LocatorDM locatorDM;
    private MenuDM menuDM;
    private StateDM stateDM;
    private AuthDM authDM;
    private CartDM cartDM;
    private OrderDM orderDM;
    private CheckoutDM checkoutDM;
    private AddressDM addressDM;
    private AccountPersist accountPersist;
    /**
     * Built once in onCreate and handed out only through getRxCacheMgr.
     */
    private RxCacheManager rxCacheMgr;

    // Settings Model
    private Settings settings = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Init error handling and analytics
        ErrorUtil.init(this);
        AnalyticsUtil.init(this);

        // Basic Retrofit instances
        OrderUpApi apiv1Default = NetworkModule.retrofit(this, "https://shop.example/api/", OrderUpApi.class);
        // Uses the v1 interface against the v2 base URL, so LocatorDM's requests resolve under
        // /api/v2/ while the other v1 managers resolve under /api/.
        OrderUpApi apiv1Locator = NetworkModule.retrofit(this, "https://shop.example/api/v2/", OrderUpApi.class);
        OrderUpApiV2 apiv2 = NetworkModule.retrofit(this, "https://shop.example/api/v2/", OrderUpApiV2.class);

        // Init data models
        discoveryDM = DiscoveryDM.init(apiv2);
        locatorDM = LocatorDM.init(apiv1Locator);
        menuDM = MenuDM.init(apiv1Default);
        // StateDM and AccountPersist are built from the application context rather than from an
        // API client.
        stateDM = StateDM.init(this);
        authDM = AuthDM.init(apiv1Default);
        cartDM = CartDM.init(apiv1Default);
        orderDM = OrderDM.init(apiv1Default);
        checkoutDM = CheckoutDM.init(apiv1Default);
        addressDM = AddressDM.init(apiv1Default);
        accountPersist = AccountPersist.init(this);
        rxCacheMgr = new RxCacheManager();
    }

    public void loadSettings(){

        // A new client is built on every call, with the same base URL as the default v1 client in
        // onCreate.
        OrderUpApi api = NetworkModule.retrofit(this, "https://shop.example/api/", OrderUpApi.class);

        // The request runs on the io scheduler and its callbacks on the main thread, so settings
        // is always written from the main thread. Once the retries give up, settings is reset to
        // null.
        api.loadSettings()
                .retryWhen(new RetryHTTPWithDelay(5))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        settings -> { setSettings(settings); },
                        throwable -> { setSettings(null); }
                );
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }


    public RxCacheManager getRxCacheMgr() {
        return rxCacheMgr;
    }
}
