/*
 * Shows a redirect page whose webview loads a URL from the fragment arguments, optionally with an
 * app button and an underlined order-on-web link. isGtgRedirect picks the mode from the APP_TEXT
 * argument; onViewCreated wires the buttons in that mode and otherwise hides them and moves the
 * webview down. onActivityCreated then fills the toolbar from StateDM's saved address, order type
 * and ready time, enables JavaScript and loads the URL. Tapping the toolbar starts the order-info
 * screen, and a successful result writes the new time, address and order type back to StateDM and
 * replaces this fragment with a DiscoveryFragment. Links followed inside the webview are routed by
 * EmailHandlingWebViewClient.
 */
package com.velralor.android.ui.discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.OrderType;
import com.velralor.android.ui.base.BaseNavFragment;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Supports both regular redirect (webview full page) and gtg redirect (some buttons)
 */
public class RedirectFragment extends BaseNavFragment {
    /**
     * Argument key for the deep link URI the button opens once the app scheme check in
     * handleRedirectCTA succeeds.
     */
    public static final String APP_DEEPLINK_URL = "app_btn";
    public static final String APP_TEXT = "app_btn_text";
    public static final String ORDER_ON_WEB_TEXT = "order_web_btn_text";
    public static final String ORDER_ON_WEB_URL = "order_web_btn";
    /**
     * Argument key for the page loaded into the webview in onActivityCreated, in both modes.
     */
    public static final String WEBVIEW_URL = "webview_url";

    private WebView webview;
    private Button cta;
    private TextView viaBrowser;
    private TextView addressTxt;
    private TextView deliveryTxt;

    public RedirectFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
        return inf.inflate(R.layout.fragment_redirect, parent, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        webview = (WebView) v.findViewById(R.id.redirect_webview);
        // The client holds the host activity only weakly so it can start email intents.
        webview.setWebViewClient(new EmailHandlingWebViewClient(getActivity()));

        cta = (Button)v.findViewById(R.id.redirect_cta);
        viaBrowser = (TextView)v.findViewById(R.id.redirect_browser);


        // The button mode needs the APP_TEXT, ORDER_ON_WEB_TEXT and ORDER_ON_WEB_URL arguments
        // together.
        if (isGtgRedirect()) {
            cta.setOnClickListener(view -> handleRedirectCTA(view));

            cta.setText(getArguments().getString(APP_TEXT));

            Spannable word = new SpannableString(getArguments().getString(ORDER_ON_WEB_TEXT));
            // The underline spans the whole text, from 0 to its length.
            word.setSpan(new UnderlineSpan(), 0, word.length(), 0);
            viaBrowser.setText(word);
            viaBrowser.setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString(ORDER_ON_WEB_URL)));
                startActivity(i);
            });
        } else {
            // In webview-only mode the padding, button, link and separator are removed, and the
            // webview gets a fixed top margin; the cast assumes the webview sits in a
            // RelativeLayout.
            LinearLayout redirect_cta_layout = (LinearLayout)v.findViewById(R.id.redirect_cta_layout);
            View separator = v.findViewById(R.id.separator);

            redirect_cta_layout.setPadding(0, 0, 0, 0);

            cta.setVisibility(View.GONE);
            viaBrowser.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);

            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) webview.getLayoutParams();
            p.setMargins(0, 160, 0, 0);
            webview.setLayoutParams(p);
        }
    }

    private boolean isGtgRedirect() {
        // A missing or empty APP_TEXT means webview-only mode; onViewCreated and onActivityCreated
        // both call this, so they always agree on the mode.
        return !TextUtils.isEmpty(getArguments().getString(APP_TEXT));
    }

    final void handleRedirectCTA(final View v) {
        // Probes whether any activity handles the app's URI scheme. If one does, the deep link
        // from the arguments is opened; otherwise the app's store page is opened.
        PackageManager pm = getActivity().getPackageManager();
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("groupon://"));
        if (appIntent.resolveActivity(pm) != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString(APP_DEEPLINK_URL))));
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.velronor"));
            startActivity(i);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        super.getBaseUpdateToolbar().setToolbarScrimVisible(false);

        if (isGtgRedirect()) {
            super.getBaseUpdateToolbar().updateToolbarBackground(R.drawable.toolbar_background);
        }

        // The toolbar inset is inflated fresh here; its address and delivery views are looked up
        // from the returned view.
        View insetView = super.getBaseUpdateToolbar().updateToolbarContent(R.layout.toolbar_home_discovery_normal);
        addressTxt = (TextView)insetView.findViewById(R.id.discovery_ab_address_txt);
        deliveryTxt = (TextView)insetView.findViewById(R.id.discovery_ab_delivery_txt);
        insetView.setOnClickListener(view -> changeAddressOrder(view));

        SuperAddress address = StateDM.getInstance().getSavedAddress();
        // With no saved address the text is cleared.
        addressTxt.setText(address != null ? address.toString() : null);

        // Any order type other than DELIVERY is labeled Takeout.
        final String orderType = StateDM.getInstance().getOrderType() == OrderType.DELIVERY ? "Delivery" : "Takeout";

        DateTime readyTime = StateDM.getInstance().getReadyTime();
        // A null ready time reads as ASAP; otherwise it is formatted with the Joda pattern, e.g.
        // "Delivery: Friday, 6:30 PM".
        if (readyTime == null) {
            deliveryTxt.setText(orderType + ": ASAP");
        } else {
            deliveryTxt.setText(orderType + ": " + readyTime.toString("EEEE, h:mm a"));
        }

        final String webUrl = getArguments().getString(WEBVIEW_URL);
        // JavaScript is switched on before loadUrl so the page's scripts run from the first load.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(webUrl);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful result for the ORDER_INFO request is handled here; every other result
        // goes to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityDirector.ORDER_INFO) {
            Bloodhound.createEvent("CHANGE", new Widget("changed-address"));

            DateTime newReadyTime = null;
            String dateStr = data.getStringExtra("orderup.orderinfo.NEW_TIME");
            // A missing NEW_TIME leaves the time null, which setReadyTime stores and the toolbar
            // shows as ASAP; a malformed ISO string makes the parse throw.
            if (dateStr != null) {
                newReadyTime = ISODateTimeFormat.dateTime()
                        .withLocale(Locale.US)
                        .parseDateTime(dateStr);
            }

            Address newAddress = data.getParcelableExtra("orderup.orderinfo.NEW_ADDR");
            OrderType newOrderType = (OrderType)data.getSerializableExtra("orderup.orderinfo.NEW_ORDER_TYPE");

            StateDM.getInstance().setReadyTime(newReadyTime);
            // The address is overwritten only when one came back, while ready time and order type
            // are always written, even when null.
            if (newAddress != null) {
                StateDM.getInstance().saveAddress(new SuperAddress(newAddress));
            }
            StateDM.getInstance().setOrderType(newOrderType);

            ((HomeActivity)getActivity()).replaceFragment(new DiscoveryFragment());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    final void changeAddressOrder(final View v) {
        // Passes the fragment's own startActivityForResult so the result comes back to
        // onActivityResult above.
        ActivityDirector.startOrderInfo(super.getActivity(), (intent, requestCode) -> startActivityForResult(intent, requestCode));
    }

    @Override
    public String getPageType() {
        return "redirect";
    }

    /**
     * Detects mailto links in the webview and correctly starts the email app with populated
     * fields.
     */
    public class EmailHandlingWebViewClient extends WebViewClient {
        /**
         * The weak reference does not keep the activity reachable; if it has been cleared, mailto
         * links fall through to the webview.
         */
        private final WeakReference<Activity> mActivityRef;

        public EmailHandlingWebViewClient(final Activity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // mailto links become an email intent when the activity is still alive, and returning
            // true stops the webview from loading them.
            if (url.startsWith("mailto:")) {
                Activity activity = mActivityRef.get();
                if (activity != null) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    activity.startActivity(i);
                    return true;
                }
            } else if (!url.contains("orderup-appdownload")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
            return false;
        }

        private Intent newEmailIntent(final Context context, final String address, final String subject, final String body, final String cc) {
            // setType and setData each clear the other, so the final intent carries only the bare
            // mailto: data, and the recipient reaches the mail app through EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+address));
            intent.setType("text/plain");
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // With no cc the extra is set to null rather than an empty array.
            intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
            return intent;
        }
    }
}
