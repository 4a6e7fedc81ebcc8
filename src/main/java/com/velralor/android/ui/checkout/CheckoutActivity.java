/*
 * Runs checkout for one restaurant cart that arrives in the starting Intent. onCreate binds the
 * form views, builds a CheckoutConfig from the restaurant and cart, and then fills the customer,
 * payment, order-info, coupon, tip and total sections. Every server call (address sync, cart
 * refresh, order-type change, coupon change, order placement) goes through rxCache. After a
 * successful cart refresh, the code replaces the cart field, updates checkoutConfig and re-runs
 * the same setup methods so the views match the new cart. The integer currentPaymentType, set by
 * the payment radios, decides tip visibility, credit eligibility, the campus card fields and which
 * fields placeOrder copies into the Checkout request. Results from the login, sign-up and
 * order-info screens come back through onActivityResult and start a cart re-sync.
 */
package com.velralor.android.ui.checkout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.velralor.android.activities.GroupOrderActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.CheckoutDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.fragments.NewCreditCardDialogFragment;
import com.velralor.android.models.Address;
import com.velralor.android.models.CampusCreditCard;
import com.velralor.android.models.Cart;
import com.velralor.android.models.Checkout;
import com.velralor.android.models.Coupon;
import com.velralor.android.models.CreditCard;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Errors;
import com.velralor.android.models.NewCreditCard;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.PromotedContentCoupon;
import com.velralor.android.models.Restaurant;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.rx.EmptySubscriber;
import com.velralor.android.pipboy.rx.RxCache;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.responses.CheckoutResponse;
import com.velralor.android.ui.dialogs.ErrorAbortDialogFragment;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import rx.Observable;

/**
 * Checkout screen for a restaurant cart.
 */
public class CheckoutActivity extends GroupOrderActivity implements ErrorAbortDialogFragment.AbortTryAgain {


    /**
     * Read from the Intent extras in onCreate; cart is replaced by each successful refresh or
     * coupon change.
     */
    Restaurant restaurant;
    /**
     * Derived from restaurant and cart, and updated in place with update() whenever the cart
     * changes, so later visibility checks see the new cart.
     */
    CheckoutConfig checkoutConfig;

    View rootView;
    SwipeRefreshLayout swipeRefresh;
    private View errorLayout, errorShadow;
    private TextView errorTxt;

    private View guestLayout;
    private EditText firstName, lastName, phone, email;

    private TextView infoTitle, deliveryTime, streetAddress, address2;
    private Button changeOrderInfo;
    private RadioGroup creditCardRadios;
    private View campusLayout;
    private EditText campusCardNumber;
    private EditText campusPinNumber;
    private CheckBox useCreditCheckbox;
    private CheckBox useLoyaltyCash;
    private Button addPaymentBtn;

    private TextView couponTxtRO;
    private EditText couponTxt;
    private Button couponApply;


    private View rootTipView, customTipLayout;
    private CircleTipRadioCtrl circleTipRadioCtrl;
    private EditText customTipTxt;
    /**
     * customTip is true while the "other" tip radio is selected; customTipValid is recomputed by
     * getTip each time it parses the custom amount.
     */
    private boolean customTip = false, customTipValid;

    private EditText specialInstructions;
    private TextView orderTotal;
    private Button completeOrder;


    private TextView legalAgreement;

    private LayoutInflater inflater;
    private Customer customer;
    /**
     * The card entered in the new-card dialog, null until addNewCreditCard stores one;
     * setUpPaymentMethods resets it to null.
     */
    private NewCreditCard newCreditCard;
    /**
     * Selected payment method code: -1 nothing chosen, 0 pay at door, 1 cash, 2 saved card, 3
     * campus card, 4 new card from the dialog. updateTip, updateUseOUCredit, updateCampusCard,
     * placeOrder and startCheckout all branch on these values.
     */
    private int currentPaymentType = -1;
    /**
     * Only meaningful while currentPaymentType is 2; reset to 0 whenever the payment radios are
     * rebuilt.
     */
    private long savedCardId;
    /**
     * Set only by the campus-card overload of updatePaymentMethod, and read for its digit counts
     * and id when type 3 is active.
     */
    private CampusCreditCard selectedCampusCard;

    Cart cart;
    /**
     * Registered in onCreate with the saved state, saved in onSaveInstanceState, paused and
     * resumed with the activity, and set to null once it is unregistered on back, abort or a
     * placed order.
     */
    private RxCache rxCache;

    /**
     * Both extras are required: onCreate reads the restaurant and cart under exactly these keys
     * and fails without them.
     */
    public static void start(Context context, Restaurant restaurant, Cart cart) {
        Intent i = new Intent(context, CheckoutActivity.class);
        i.putExtra("restaurant", restaurant);
        i.putExtra("cart_parcel", cart);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        // Registration takes savedInstanceState, pairing with the save call in
        // onSaveInstanceState, so the cache is handed over when the activity is recreated.
        rxCache = super.getOUApplication().getRxCacheMgr().register(this, savedInstanceState);

        inflater = LayoutInflater.from(this);


        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // No extras means no restaurant or cart to check out, so the screen refuses to start.
            throw new RuntimeException("Extras are required");
        }
        this.restaurant = extras.getParcelable("restaurant");
        // mRestaurantId belongs to the parent GroupOrderActivity and is set here from the
        // restaurant extra.
        mRestaurantId = restaurant.id;
        this.cart = extras.getParcelable("cart_parcel");
        this.checkoutConfig = CheckoutConfig.createCheckoutConfig(restaurant, cart);

        // Put everything in variables
        rootView = findViewById(R.id.checkout_root);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.checkout_refresh);
        // Pull-to-refresh re-syncs the address and reloads the cart through updateCart.
        swipeRefresh.setOnRefreshListener(() -> updateCart());

        errorLayout = super.findViewById(R.id.checkout_error_msg_layout);
        errorShadow = super.findViewById(R.id.checkout_error_dropshadow);
        errorTxt = (TextView)super.findViewById(R.id.checkout_error_msg);
        // Customer info
        guestLayout = super.findViewById(R.id.checkout_guest_layout);
        firstName = (EditText) findViewById(R.id.checkout_contact_info_first_name);
        lastName = (EditText) findViewById(R.id.checkout_contact_info_last_name);
        phone = (EditText) findViewById(R.id.checkout_contact_info_phone);
        // Reformats the phone number as the user types.
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        email = (EditText) findViewById(R.id.checkout_contact_info_email);



        infoTitle = (TextView) super.findViewById(R.id.item_checkout_delivery_info_title);
        deliveryTime = (TextView) findViewById(R.id.item_checkout_delivery_info_time);
        streetAddress = (TextView) findViewById(R.id.item_checkout_delivery_info_street_address);
        address2 = (TextView) findViewById(R.id.item_checkout_delivery_info_address2);
        changeOrderInfo = (Button) super.findViewById(R.id.item_checkout_delivery_info_change_address);

        // Payment info
        creditCardRadios = (RadioGroup) findViewById(R.id.item_checkout_payment_radio);

        campusLayout = super.findViewById(R.id.item_checkout_payment_campus_layout);
        campusCardNumber = (EditText) super.findViewById(R.id.item_checkout_payment_campus_number);
        campusPinNumber = (EditText) super.findViewById(R.id.item_checkout_payment_campus_pin);

        useCreditCheckbox = (CheckBox) findViewById(R.id.item_checkout_credit_checkbox);
        // updateTotal subtracts credit only while this box is visible and checked, so each toggle
        // recomputes the total.
        useCreditCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateTotal());


        useLoyaltyCash = (CheckBox) super.findViewById(R.id.item_checkout_loyalty_checkbox);
        // Same as the credit box: the loyalty amount is subtracted in updateTotal only while this
        // box is visible and checked.
        useLoyaltyCash.setOnCheckedChangeListener((buttonView, isChecked) -> updateTotal());


        addPaymentBtn = (Button) findViewById(R.id.checkout_add_new_payment_button);
        addPaymentBtn.setOnClickListener((v) -> addPayment());

        // Coupon
        couponTxtRO = (TextView) super.findViewById(R.id.checkout_coupon_code_ro);
        couponTxt = (EditText) super.findViewById(R.id.checkout_coupon_code);
        couponTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Apply is enabled only while the field has text, so an empty coupon code is never
                // sent.
                couponApply.setEnabled(s.length() > 0);
            }
        });
        couponApply = (Button) super.findViewById(R.id.checkout_coupon_apply);
        couponApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is a Boolean that setupView sets: true means the button reads Apply,
                // false means Delete. setupView runs in onCreate, so the tag is set before any
                // click.
                if ((Boolean)couponApply.getTag()) {
                    AndroidUtil.hideKeyboard(CheckoutActivity.this);
                    addCoupon();
                } else {
                    AndroidUtil.hideKeyboard(CheckoutActivity.this);
                    removeCoupon();
                }
            }
        });

        // Tip
        rootTipView = super.findViewById(R.id.checkout_tip_root);
        customTipLayout = super.findViewById(R.id.checkout_custom_tip);
        circleTipRadioCtrl = new CircleTipRadioCtrl(this, super.findViewById(R.id.checkout_tip_radio),
                (checkedId) -> {
                    // Picking "other" shows the custom field prefilled by setCustomTip. Any preset
                    // choice hides the field and turns off customTip so getTip uses the preset
                    // percentage.
                    if (checkedId == R.id.tippick_other) {
                        setCustomTip();
                    } else {
                        customTip = false;
                        customTipLayout.setVisibility(View.GONE);
                        updateTotal();
                    }
                });

        customTipTxt = (EditText) findViewById(R.id.checkout_custom_tip_amount_txt);
        customTipTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke recomputes the total, which re-parses the field in getTip and
                // flags bad input there.
                updateTotal();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Extras
        final TextView specTitle = (TextView)findViewById(R.id.checkout_special_instructions_title);
        // The title and hint both depend on whether the restaurant supports order special
        // instructions.
        specTitle.setText(restaurant.supportsOrderSpecialInstructions ? "Special Instructions" : "Delivery Instructions");
        specialInstructions = (EditText) findViewById(R.id.checkout_special_instructions);
        specialInstructions.setHint(restaurant.supportsOrderSpecialInstructions ? R.string.supports_order_si_hint : R.string.not_support_order_si_hint);

        orderTotal = (TextView) findViewById(R.id.checkout_order_total);
        completeOrder = (Button) findViewById(R.id.checkout_payment_button);
        completeOrder.setOnClickListener((v) -> placeOrder());

        legalAgreement = (TextView) super.findViewById(R.id.checkout_legal_agreement);
        // Lets links inside the legal text be tapped.
        legalAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        // Order matters here. Customer fields load first because loadCreditCards reads the
        // customer. setupView computes a total, updateTip then sets tip visibility and recomputes
        // it, and updateUseOUCredit last hides the credit box unless a card payment is selected.
        populateCustomerFields();
        setUpPaymentMethods();
        setupOrderInfo();
        setupView();
        updateTip();
        updateUseOUCredit();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Lets the cache deliver results that finished while the activity was paused.
        rxCache.resume(this);

        /**
         * IF THERE'S A COUPON, TRY IT, but only do it once.
         */
        if (StateDM.getInstance().getCoupon() != null && StateDM.getInstance().hasTriedCoupon(cart.id) == false) {
            final PromotedContentCoupon coupon = StateDM.getInstance().getCoupon();
            if (coupon.getRestaurantId() == 0 || coupon.getRestaurantId() == restaurant.id) {
                // Marked as tried before the request is sent, so a failing coupon is not retried
                // on the next resume.
                StateDM.getInstance().triedCoupon(cart.id);
                couponTxt.setText(coupon.getCode());
                addCoupon();
            }

        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // rxCache is null after back, abort or a placed order has unregistered it, so the pause is
        // skipped then.
        if (rxCache != null) {
            rxCache.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the cache state into the bundle that onCreate later passes to register.
        super.getOUApplication().getRxCacheMgr().save(rxCache, outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results change nothing.
        if (resultCode == RESULT_OK) {

            // Back from authentication
            if (requestCode == ActivityDirector.LOGIN || requestCode == ActivityDirector.SIGNUP) {
                // Re-update the cart with the user, who may or may not have a credit card,
                // since our user has changed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateAfterAuth();
                    }
                });
                // Returning here skips the super call for login and sign-up results; other request
                // codes fall through to it.
                return;

            } else if (requestCode == ActivityDirector.ORDER_INFO) {
                // Back from the order info (time/address) screen
                DateTime newReadyTime = null;
                final String newDateStr = data.getStringExtra("orderup.orderinfo.NEW_TIME");
                if (newDateStr != null) {
                    // The new time comes as an ISO date-time string parsed with the US locale. A
                    // missing extra leaves null, which the next line stores as ASAP.
                    newReadyTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(newDateStr);
                }
                // If there's no date that means they picked ASAP
                StateDM.getInstance().setReadyTime(newReadyTime);

                final Address newAddress = data.getParcelableExtra("orderup.orderinfo.NEW_ADDR");
                if (newAddress != null) {
                    // The address is saved only when one came back; the order type below is stored
                    // even if its extra is missing, which stores null.
                    StateDM.getInstance().saveAddress(new SuperAddress(newAddress));
                }

                final OrderType newOrderType = (OrderType)data.getSerializableExtra("orderup.orderinfo.NEW_ORDER_TYPE");
                StateDM.getInstance().setOrderType(newOrderType);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted like the auth case; pushes the new address and order type to the
                        // cart and rebuilds the views.
                        updateAfterOrderInfoChange();
                    }
                });
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Action bar has login signup
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        /**
         * Show the login/sign up icons if it's guest
         */
        menu.findItem(R.id.checkout_action_login).setEnabled(checkoutConfig.isAnon()).setVisible(checkoutConfig.isAnon());
        menu.findItem(R.id.checkout_action_signup).setEnabled(checkoutConfig.isAnon()).setVisible(checkoutConfig.isAnon());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is treated as back, so the cache is unregistered the same way.
                onBackPressed();
                break;
            case R.id.checkout_action_login:
                ActivityDirector.startLogin(this);
                break;
            case R.id.checkout_action_signup:
                ActivityDirector.startSignUp(this);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // The cache is unregistered and set to null before leaving, which makes the null check in
        // onPause skip it.
        super.getOUApplication().getRxCacheMgr().unregister(rxCache);
        rxCache = null;
        super.onBackPressed();
    }

    //
    // Private
    //

    /**
     * Update logged-in user info, or show the guest layout with customer info
     */
    final void populateCustomerFields() {
        // The guest fields are prefilled from the stored customer even when the layout is hidden,
        // because placeOrder always reads name and phone from these fields.
        customer = AccountPersist.getInstance().getCustomer();
        // The guest layout is shown when no one is signed in, or the customer lacks a name or phone.
        guestLayout.setVisibility(AccountPersist.getInstance().isAuthenticated() && !TextUtils.isEmpty(customer.firstName)
                && !TextUtils.isEmpty(customer.lastName) && !TextUtils.isEmpty(customer.phone) ? View.GONE : View.VISIBLE);
        this.firstName.setText(customer.firstName);
        this.lastName.setText(customer.lastName);
        this.phone.setText(customer.phone);
        // Email is hidden only when the customer has both a token and an email; placeOrder still
        // reads the field, which was filled just below.
        if (customer.token != null && customer.email != null) {
            email.setVisibility(View.GONE);
        } else {
            email.setVisibility(View.VISIBLE);
        }
        email.setText(customer.email);
    }

    /**
     * Set up the payment methods visible to this user
     */
    final void setUpPaymentMethods() {

        // Reset New Card, CC type, and saved card ID
        newCreditCard = null;
        // Every call rebuilds the radios from nothing. A previously added new card and any
        // selection are dropped, and currentPaymentType goes back to -1 (nothing chosen) unless a
        // saved card is preselected.
        currentPaymentType = -1;
        savedCardId = 0;
        creditCardRadios.removeAllViews();

        /**
         * Signed-in users list their saved cards; without saved-card support the
         * add button is hidden unless the order is sent to RR
         */
        if (checkoutConfig.allowSavedCards() && usingBraintree()) {
            // Saved cards are listed only for signed-in users, and they are added before any other
            // radio.
            if (checkoutConfig.isAnon() == false) {
                // Load existing credit cards
                loadCreditCards();
            }
        } else if (!checkoutConfig.isSendToRR()) {
            addPaymentBtn.setVisibility(View.GONE);
        }

        /**
         * Pay at door
         */
        if (checkoutConfig.isPayAtDoor()) {
            // Each radio's click handler sets its payment code: 0 for pay at door, 1 for cash.
            final RadioButton payAtDoor = createPaymentRadio("Pay at door with credit card");
            payAtDoor.setOnClickListener((v) -> updatePaymentMethod(0));
            creditCardRadios.addView(payAtDoor);
        }

        /**
         * Cash
         */
        if (checkoutConfig.allowCash()) {
            final RadioButton cash = createPaymentRadio("Cash");
            cash.setOnClickListener((v) -> updatePaymentMethod(1));
            creditCardRadios.addView(cash);
        }

        /**
         * Campus Card
         */
        if (checkoutConfig.allowCampusCards()) {

            RadioButton campusCard;
            // One radio per campus card on the restaurant; each click handler captures its own
            // card, which updatePaymentMethod stores for the PIN and length checks.
            for (int i = 0; i < restaurant.campusPaymentCards.size(); i++) {
                final CampusCreditCard card = restaurant.campusPaymentCards.get(i);
                campusCard = createPaymentRadio(card.getName());
                campusCard.setOnClickListener((v) -> updatePaymentMethod(card));
                creditCardRadios.addView(campusCard);
            }
        }
    }

    /**
     * Load existing credit cards (will only be called if !anon)
     */
    private void loadCreditCards() {

        // Runs only when the customer has at least one saved card.
        if (customer.getCreditCards() != null && customer.getCreditCards().size() > 0) {

            // Load up existing credit cards
            final List<CreditCard> savedCards = customer.getCreditCards();
            RadioButton savedCardView;
            for (final CreditCard card : savedCards) {
                savedCardView = createPaymentRadio(card.prettyDescription() + ", " + card.prettyExpires());
                savedCardView.setOnClickListener((v) -> updatePaymentMethod(card));
                creditCardRadios.addView(savedCardView);
            }

            // Set a default to the first card in the list
            if (customer.getCreditCards().size() > 0) {
                // check() below does not fire the radio's click handler, so the type and card id
                // are set here to match the preselected first card.
                currentPaymentType = 2;
                savedCardId = customer.getCreditCards().get(0).id;
                // Child 0 is the first saved card because the radios were just cleared and saved
                // cards are added before pay-at-door, cash and campus radios.
                creditCardRadios.check(creditCardRadios.getChildAt(0).getId());
            }
        }
    }

    private RadioButton createPaymentRadio(final String desc) {
        // Inflated with the group for its layout params but not attached; the caller adds it at
        // the position it needs.
        final RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.view_address_radio, creditCardRadios, false);
        radioButton.setText(desc);
        return radioButton;
    }

    private void updatePaymentMethod(int type) {
        // Every overload sets the payment state and then refreshes tip visibility (which also
        // recomputes the total), the credit checkbox and the campus card fields.
        this.currentPaymentType = type;
        updateTip();
        updateUseOUCredit();
        updateCampusCard();
    }

    private void updatePaymentMethod(CreditCard card) {
        currentPaymentType = 2;
        // The card id is what placeOrder sends as savedCardId for type 2.
        savedCardId = card.id;
        updateTip();
        updateUseOUCredit();
        updateCampusCard();
    }

    private void updatePaymentMethod(CampusCreditCard card) {
        currentPaymentType = 3;
        selectedCampusCard = card;
        updateTip();
        updateUseOUCredit();
        updateCampusCard();
    }

    /**
     * Show/Hide the tip based on the payment type
     */
    final void updateTip() {
        // Determine whether to show tip or not
        if (StateDM.getInstance().getOrderType() == OrderType.TAKEOUT || checkoutConfig.isPayAtDoor() == true || checkoutConfig.allowsTips() == false) {
            rootTipView.setVisibility(View.GONE);
        } else {
            switch (currentPaymentType) {
                case 0: // at door with credit card
                case 1: // cash
                    rootTipView.setVisibility(View.GONE);
                    break;
                default:
                    rootTipView.setVisibility(View.VISIBLE);
            }
        }
        updateTotal();
    }

    final void updateUseOUCredit() {
        // The credit box shows only when the config allows credit and a saved or new card (2 or 4)
        // is selected. Hiding it also unchecks it, so updateTotal and placeOrder stop applying
        // credit.
        if (checkoutConfig.canUseOUCredit() && (currentPaymentType == 2 || currentPaymentType == 4)) {
            useCreditCheckbox.setVisibility(View.VISIBLE);
        } else {
            useCreditCheckbox.setChecked(false);
            useCreditCheckbox.setVisibility(View.GONE);
        }
    }

    private void updateCampusCard() {
        if (currentPaymentType == 3) {
            campusLayout.setVisibility(View.VISIBLE);
            // The PIN field appears only for campus cards whose PIN length is above zero;
            // placeOrder checks it under the same condition.
            campusPinNumber.setVisibility(selectedCampusCard.getPinDigits() > 0 ? View.VISIBLE : View.GONE);
        } else {
            campusLayout.setVisibility(View.GONE);
        }
    }

    private void addPayment() {
        // The current new card, possibly null, is passed to the dialog. The boolean is true only
        // for a signed-in customer with a password when the config allows saved cards.
        final NewCreditCardDialogFragment newCreditCardDialog = NewCreditCardDialogFragment.create(newCreditCard,
                (!checkoutConfig.isAnon() && checkoutConfig.allowSavedCards() &&
                        AccountPersist.getInstance().getCustomer().hasPassword));
        // The dialog reports the entered card to addNewCreditCard.
        newCreditCardDialog.setCreditCardAddedListener(this::addNewCreditCard);
        newCreditCardDialog.show(super.getSupportFragmentManager(), "new-credit-card");
    }

    final void addNewCreditCard(final NewCreditCard newCC) {
        // The first new card gets a radio at index 0, tagged "new_card". Later entries reuse that
        // radio when child 0 still carries the tag, and otherwise insert a new tagged radio at
        // index 0.
        if (newCreditCard == null) {
            final RadioButton newCardRadio = createPaymentRadio(newCC.prettyDesc());
            newCardRadio.setOnClickListener((v) -> updatePaymentMethod(4));
            newCardRadio.setTag("new_card");
            creditCardRadios.addView(newCardRadio, 0);
            updatePaymentMethod(4);
        } else {
            final RadioButton newCardRadio = (RadioButton) creditCardRadios.getChildAt(0);
            if (newCardRadio != null && "new_card".equals(newCardRadio.getTag())) {
                newCardRadio.setText(newCC.prettyDesc());
                updatePaymentMethod(4);
            } else {
                final RadioButton ccRadio = createPaymentRadio(newCC.prettyDesc());
                ccRadio.setOnClickListener((v) -> updatePaymentMethod(4));
                ccRadio.setTag("new_card");
                creditCardRadios.addView(ccRadio, 0);
                updatePaymentMethod(4);
            }
        }

        // check() only selects the radio visually. It does not run the radio's click listener, so
        // each branch above sets the new card as the payment.
        creditCardRadios.check(creditCardRadios.getChildAt(0).getId());
        // Stored after the radio work so the check at the top of this method can tell a first
        // entry from an edit.
        this.newCreditCard = newCC;
        // Once a card exists, the button opens the dialog again to edit it.
        addPaymentBtn.setText("Edit New Card");
    }

    private void placeOrder() {
        // The button is disabled while an order is being placed, so further taps do nothing until
        // an error re-enables it.
        if (completeOrder.isEnabled()) {

            // The order is blocked while the cart issue banner from setupView is showing; the
            // dialog repeats that text.
            if (errorLayout.getVisibility() == View.VISIBLE) {

                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle("Whoops")
                        .setMessage("Looks like there's an issue with this order: " + errorTxt.getText())
                        .setNegativeButton("Got it", null)
                        .show();

            } else {
                // Disabled before validating. Each failed check below shows a toast, re-enables
                // the button and returns without sending.
                completeOrder.setEnabled(false);

                // Build the checkout request from the form
                Checkout checkout = new Checkout();

                // Referral values come from private preferences and default to empty strings when
                // not stored.
                SharedPreferences prefs = getSharedPreferences(getString(R.string.referral_preferences), Context.MODE_PRIVATE);
                checkout.referral_campaign = prefs.getString("utm_campaign", "");
                checkout.referral_medium = prefs.getString("utm_medium", "");
                checkout.referral_source = prefs.getString("utm_source", "");
                checkout.cartId = cart.id;
                checkout.firstName = firstName.getText().toString();
                checkout.lastName = lastName.getText().toString();
                checkout.phone = phone.getText().toString();
                // Credit is requested only when the config allows saved cards, the box is checked
                // and a saved or new card (2 or 4) is selected.
                checkout.useCredit = checkoutConfig.allowSavedCards() && (useCreditCheckbox.isChecked() == true && (currentPaymentType == 2 || currentPaymentType == 4)); // Payment type is either a saved or a new card
                checkout.subtotal = Double.toString(cart.getSubtotal());
                final String checkoutEmail = email.getText().toString();

                /** Email validation **/
                if (!AccountPersist.getInstance().isAuthenticated() && !checkoutEmail.matches("(?i)\\A[a-z0-9._%+-]+@[a-z0-9._%+-]+\\.[a-z0-9._%+-]+\\Z")) {

                    Toast.makeText(this, "Please provide a valid e-mail address", Toast.LENGTH_LONG).show();
                    completeOrder.setEnabled(true);
                    return;
                }

                // First name, last name and phone must all be non-empty for every customer.
                if (TextUtils.isEmpty(checkout.firstName) == true || TextUtils.isEmpty(checkout.lastName) == true || TextUtils.isEmpty(checkout.phone) == true) {
                    Toast.makeText(this, getString(R.string.fill_out_customer_info), Toast.LENGTH_LONG).show();
                    completeOrder.setEnabled(true);
                    return;
                }

                /** Use Loyalty Cash **/
                checkout.useLoyaltyCash = checkoutConfig.canUseLoyaltyCash() && useLoyaltyCash.getVisibility() == View.VISIBLE && useLoyaltyCash.isChecked() == true;

                    /* Check the payment amount and choose the payment method according to the radio button list */
                if (currentPaymentType == 1) { /* User selects cash */

                    // Payment codes map to request types: 1 is "cash", 3 is "campus_card", 0, 2
                    // and 4 are "credit", and -1 stops with a toast.
                    checkout.paymentType = "cash";

                } else if (currentPaymentType == 3) { /* user selects campus card */

                    checkout.paymentType = "campus_card";
                    checkout.campusCardId = selectedCampusCard.getId();
                    checkout.cardNumber = campusCardNumber.getText().toString().trim();
                    // The trimmed number must have exactly the card's digit count. For a card
                    // needing 16, " 1234 " trims to 4 characters and is rejected.
                    if (checkout.cardNumber.length() != selectedCampusCard.getNumberDigits()) {
                        Toast.makeText(this, selectedCampusCard.getName() + " number needs to be " + selectedCampusCard.getNumberDigits() + " characters long", Toast.LENGTH_LONG).show();
                        completeOrder.setEnabled(true);
                        return;
                    }
                    // The PIN, where the card has one, is checked and sent the same way.
                    if (selectedCampusCard.getPinDigits() > 0) {
                        checkout.pinNumber = campusPinNumber.getText().toString().trim();
                        if (checkout.pinNumber.length() != selectedCampusCard.getPinDigits()) {
                            Toast.makeText(this, selectedCampusCard.getName() + " PIN needs to be " + selectedCampusCard.getPinDigits() + " characters long", Toast.LENGTH_LONG).show();
                            completeOrder.setEnabled(true);
                            return;
                        }
                    }

                } else { /* user selects credit card */

                    if (currentPaymentType == 0) { /* Pay at door */
                        checkout.paymentType = "credit";
                    } else if (currentPaymentType == 2) { /* Saved credit card */

                        checkout.paymentType = "credit";
                        // Uses the saved card chosen by its radio, or the first card preselected
                        // by loadCreditCards.
                        checkout.savedCardId = getSavedCardId();

                    } else if (currentPaymentType == 4) { /* New credit card */
                        // Type 4 is set only by addNewCreditCard, which stores newCreditCard, and
                        // setUpPaymentMethods resets both together, so newCreditCard is set here.
                        checkout.paymentType = "credit";

                            /* Pass the newly entered credit card information to the server */
                        checkout.cardFirstName = newCreditCard.firstName;
                        checkout.cardLastName = newCreditCard.lastName;
                        checkout.cardNumber = newCreditCard.number;
                        checkout.cvvNumber = newCreditCard.cvvNumber;
                        checkout.expirationMonth = newCreditCard.expirationMonth;
                        checkout.expirationYear = newCreditCard.expirationYear;
                        checkout.saveCard = newCreditCard.saveCard;

                    } else {
                        // Reached when no payment radio has been chosen (currentPaymentType -1).
                        Toast.makeText(this, getString(R.string.must_select_payment_type), Toast.LENGTH_LONG).show();
                        completeOrder.setEnabled(true);
                        return;
                    }

                }

                // Delivery orders need a saved address; takeout skips this check.
                if (StateDM.getInstance().getOrderType() == OrderType.DELIVERY) {

                    final SuperAddress superAddress = StateDM.getInstance().getSavedAddress();
                    if (superAddress == null || superAddress.getOuAddress() == null) {
                        Toast.makeText(this, "Please set an address", Toast.LENGTH_LONG).show();
                        completeOrder.setEnabled(true);
                        return;
                    }
                }

                    /* Tip */
                checkout.tip = getTip();

                    /* Special instruction */
                checkout.specialInstructions = specialInstructions.getText().toString();

                // All checks passed. The button stays disabled until startCheckout reports an
                // error, or the activity finishes on success.
                startCheckout(checkout);
            }

        }
    }

    private void setCustomTip() {
        // The custom tip starts at 20% of the subtotal with two decimals: a 23.50 subtotal gives
        // "4.70". Setting the text also fires the watcher, which recomputes the total.
        customTip = true;
        customTipLayout.setVisibility(View.VISIBLE);
        customTipTxt.setText(String.format(Locale.US, "%.2f", cart.getSubtotal() * 0.20));
        updateTotal();
    }

    private void updateTotal() {

        // Total equals cart total plus tip, minus credit and loyalty cash when each box is visible
        // and checked. Cart total 30.00, tip 4.50 and credit 5.00 show "Order Total: $29.50".
        double total = cart.getTotal();

        // Add tip
        total += getTip();

        // Subtract OU credit
        if (useCreditCheckbox.getVisibility() == View.VISIBLE && useCreditCheckbox.isChecked()) {
            total -= cart.applicableCredit;
        }

        // Loyalty cash
        if (useLoyaltyCash.getVisibility() == View.VISIBLE && useLoyaltyCash.isChecked() == true) {
            total -= cart.applicableLoyaltyCashForRestaurant;
        }
        orderTotal.setText(String.format("Order Total: $%.2f", total));
    }

    private double getTip() {
        double tip = 0.0;
        // A hidden tip section always gives 0, which is how updateTip's visibility choice reaches
        // the total and the order.
        if (rootTipView.getVisibility() == View.VISIBLE) { // Make sure visibility is showing
            if (customTip) {
                // An empty custom field gives 0 with no error. A negative value such as "-2" or an
                // unparsable one such as "abc" also gives 0 but marks the field with an error.
                if (!TextUtils.isEmpty(customTipTxt.getText())) {
                    customTipValid = false;
                    try {
                        tip = Double.valueOf(customTipTxt.getText().toString());
                        if (tip < 0) {
                            throw new NumberFormatException();
                        } else {
                            customTipValid = true;
                        }
                    } catch (NumberFormatException e) {
                        tip = 0.0;
                    }
                    if (!customTipValid) {
                        customTipTxt.setError("Tip must be a positive number.");
                    }
                }
            } else {
                // Preset tips are a share of the subtotal: for 40.00, 15% gives 6.00, 20% gives
                // 8.00 and 25% gives 10.00. No tip or no selection (-1) gives 0.
                switch (circleTipRadioCtrl.getSelectedId()) {
                    case R.id.tippick_15:
                        tip = cart.getSubtotal() * 0.15;
                        break;
                    case R.id.tippick_20:
                        tip = cart.getSubtotal() * 0.20;
                        break;
                    case R.id.tippick_25:
                        tip = cart.getSubtotal() * 0.25;
                        break;
                    case R.id.tippick_notip:
                    case -1:
                    default:
                        tip = 0.0;
                }
            }
        }
        return tip;
    }

    private boolean usingBraintree() {
        return true;
    }

    private long getSavedCardId() {
        return (savedCardId != 0 ? savedCardId : 0);
    }

    private void startCheckout(final Checkout checkout) {

        final Observable<CheckoutResponse> checkoutObservable;
        /**
         * Place the order, signing up guests first; the cart address is set before the order goes out
         */
        if (currentPaymentType == 4) { // new credit card
            checkoutObservable = guestCheckout(CheckoutDM.getInstance().placeOrderWithNewCard(this, checkout, newCreditCard));
        } else {
            checkoutObservable = guestCheckout(CheckoutDM.getInstance().placeOrder(checkout));
        }

        // The address is pushed to the cart first. For guests, the sign-up runs next, then the
        // order. Going through rxCache ties delivery of the result to the resume/pause calls in
        // onResume and onPause. Pull-to-refresh stays off while the order is being placed.
        showProgressDialog("Placing order...");
        swipeRefresh.setEnabled(false);
        rxCache.cache(AddressDM.getInstance().setAddress(cart).flatMap((address) -> {
            return checkoutObservable;
        }), new ViewProtectedSubscriber<CheckoutResponse>(this) {
            @Override
            public void onCompleted() {
                // On success the progress dialog and refresh are restored here, while
                // handleCheckoutResponse, which runs on onNext, finishes the activity.
                activity.hideProgressDialog();
                activity.swipeRefresh.setEnabled(true);
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors re-enable the order button through handleCheckoutError before the
                // progress dialog is dismissed.
                activity.handleCheckoutError(throwable);
                activity.hideProgressDialog();
                activity.swipeRefresh.setEnabled(true);
            }

            @Override
            public void onNext(CheckoutResponse response) {
                activity.handleCheckoutResponse(response);
            }
        });
    }

    private Observable<CheckoutResponse> guestCheckout(Observable<CheckoutResponse> checkoutObservable) {
        // Guests are signed up with the entered email before the order is sent; the sign-up result
        // is ignored and only sequences the calls. An email already in use surfaces through
        // handleCheckoutError's "has already been taken" branch.
        if (AccountPersist.getInstance().isAuthenticated() == false) {
            return AuthDM.getInstance().signUp(email.getText().toString(), null, null).flatMap((customerResponse) -> {
                return checkoutObservable;
            });
        }
        return checkoutObservable;
    }

    /**
     * Errors that are not RetrofitError get a generic retry dialog. HTTP errors are read from the
     * response body, network errors get a connectivity-aware message, and any other kind gets the
     * generic dialog.
     */
    final void handleCheckoutError(final Throwable throwable) {

        /**
         * If there was an error, let's re-enable the button
         */
        completeOrder.setEnabled(true);

        if ((throwable instanceof RetrofitError) == false) {
            showPleaseTryAgainDialog();
        } else {

            final RetrofitError retrofitError = (RetrofitError) throwable;
            if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                Errors errors = null;
                try {
                    // A body that cannot be parsed leaves errors null and falls through to the
                    // server-problem message.
                    errors = retrofitError.getBodyAs(Errors.class);
                } catch (Exception e) {
                }
                if (errors != null && errors.errors != null) {

                    final StringBuilder errorSB = new StringBuilder();
                    // Each key with a non-null list adds the key, a space and the list's messages
                    // joined by spaces; key "card" with ["was declined"] gives "card was
                    // declined".
                    for (String key : errors.errors.keySet()) {

                        final List<String> errorsList = errors.errors.get(key);
                        if (errorsList != null) {
                            errorSB.append(key).append(" ");
                            Joiner.on(" ").skipNulls().appendTo(errorSB, errorsList);
                        }
                    }

                    String message;
                    final String errorBody = errorSB.toString();
                    // Checks are substring matches tried in order, and the first match picks the
                    // message, so a body containing both "Credit card number is invalid" and
                    // "declined" gets the invalid-card text.
                    if (errorBody.contains("Credit card number is invalid")) { // invalid

                        message = "Sorry, invalid credit card! Please check it and try again. ";

                    } else if (errorBody.contains("declined")) {

                        message = "Your credit card was declined. Please try again with another card.";
                    } else if (errorBody.contains("cannot use account credit with this restaurant")) {

                        message = "Sorry, you cannot use account credit with this particular restaurant. Please remove and try again.";
                    } else if (errorBody.contains("currently unavailable")) {

                        message = "Sorry for the inconvenience, but it looks like this restaurant became unavailable. Please try again later.";
                    } else if (errorBody.contains("closed for delivery")) {

                        message = "Sorry for the inconvenience, but this restaurant is now closed for delivery. Please try again later or try a different restaurant.";

                    } else if (errorBody.contains("meet the delivery minimum")) {

                        message = "Sorry, please add additional items to meet the delivery minimum.";
                    } else if (errorBody.contains("only be used with credit")) {

                        message = "Sorry, this coupon can only be used with a credit card.";
                    } else if (errorBody.contains("phone number is invalid")) {

                        message = "Sorry, your phone number is invalid.";
                    } else if (errorBody.contains("has already been taken")) {

                        message = "Sorry, this e-mail address has already been taken.";
                    } else {
                        /* Unrecognized error; let the customer try again */
                        message = "Sorry, it looks like we're having trouble processing your order. Please double check your information and try again.";
                    }

                    final android.support.v7.app.AlertDialog.Builder errorBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                    final AlertDialog dlg = errorBuilder.setTitle(getString(R.string.error_checking_out))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dlg.show();

                } else if (errors != null && errors.error != null) {
                    final android.support.v7.app.AlertDialog.Builder errBuilder = new android.support.v7.app.AlertDialog.Builder(CheckoutActivity.this);
                    final AlertDialog alertDialog = errBuilder.setTitle(getString(R.string.error_checking_out))
                            .setMessage(errors.error)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog.show();

                } else {
                    final android.support.v7.app.AlertDialog.Builder errBuilder = new android.support.v7.app.AlertDialog.Builder(CheckoutActivity.this);
                    final AlertDialog alertDialog = errBuilder.setTitle(getString(R.string.error_checking_out))
                            .setMessage(getString(R.string.problems_with_server))
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog.show();
                }
            } else if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {

                final android.support.v7.app.AlertDialog.Builder errBuilder = new android.support.v7.app.AlertDialog.Builder(CheckoutActivity.this);
                // The message suggests checking the Internet only when the device reports no
                // connectivity.
                final AlertDialog alertDialog = errBuilder.setTitle(getString(R.string.error_checking_out))
                        .setMessage("Sorry, there was a network error checking out. " + (AndroidUtil.hasConnectivity(this) ? "Please try again." : "Please check your Internet and try again."))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                alertDialog.show();

            } else {
                showPleaseTryAgainDialog();
            }
        }
    }

    private void showPleaseTryAgainDialog() {
        final android.support.v7.app.AlertDialog.Builder errBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        final AlertDialog alertDialog = errBuilder.setTitle(getString(R.string.error_checking_out))
                .setMessage(getString(R.string.please_try_again))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

    final void handleCheckoutResponse(final CheckoutResponse response) {

        // Fetches the customer again in the background and ignores the result.
        AuthDM.getInstance().getCustomer().subscribe(EmptySubscriber.emptySubscriber());

        AnalyticsUtil.logOrder(this, cart.subtotal, response);
        // The cart is removed locally and the confirmation screen opens with the placed order. The
        // cache is then unregistered and this screen finishes.
        CartDM.getInstance().removeCart(cart.id);
        ActivityDirector.startCheckoutConfirm(this, response.order);

        super.getOUApplication().getRxCacheMgr().unregister(rxCache);
        rxCache = null;
        finish();
    }

    @Override
    protected void groupOrderCartChanged() {
        // The address is re-synced and then the cart refreshed. The cart and config are updated in
        // doOnNext before onNext rebuilds the views from them; failures leave the screen
        // unchanged.
        rxCache.cache(AddressDM.getInstance().setAddress(cart).flatMap((address) -> {
            return CartDM.getInstance().refreshCart(cart);
        }).doOnNext((rcart) -> {
            cart = rcart;
        }).doOnNext((cart) -> {
            checkoutConfig.update(restaurant, cart);
        }), new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // No good way to handle this
            }

            @Override
            public void onNext(Cart cart) {
                activity.populateCustomerFields();
                activity.setUpPaymentMethods();
                activity.setupOrderInfo();
                activity.setupView();
                activity.updateTip();
            }
        });
    }

    /**
     * The address argument is ignored; this only orders the refresh after the address sync in
     * updateCart.
     */
    final Observable refreshCartForAddress(final Address addr) {
        return CartDM.getInstance().refreshCart(cart);
    }

    final void updateCart() {
        // Pull-to-refresh: on failure the spinner stops and the dialog lets the user retry or
        // finish back to the restaurant.
        rxCache.cache(AddressDM.getInstance().setAddress(cart).flatMap(
                this::refreshCartForAddress
        ), new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

                activity.swipeRefresh.setRefreshing(false);
                final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle("Hmmm")
                        .setMessage("Snap, we had some issues updating your cart. Feel free to try again or head back to the restaurant page.")
                        .setNegativeButton("Back to restaurant", (dialogInterface, i) -> {
                            activity.finish();
                            dialogInterface.dismiss();
                        })
                        .setPositiveButton("Try again", null)
                        .show();
            }

            @Override
            public void onNext(Cart cart) {
                activity.swipeRefresh.setRefreshing(false);

                // After storing the refreshed cart and config, updateAfterOrderInfoChange does a
                // second address sync and order-type update before rebuilding the views.
                activity.setCartFromRefresh(cart);
                activity.updateCheckoutConfig(cart);
                activity.updateAfterOrderInfoChange();
            }
        });
    }

    final void setCartFromRefresh(Cart cart) {
        this.cart = cart;
    }

    final void updateCheckoutConfig(final Cart cart) {
        checkoutConfig.update(restaurant, cart);
    }

    private void updateAfterOrderInfoChange() {
        // The address is synced first, and its result supplies the address id that
        // updateCartOrderType sends with the current order type.
        final Observable<Cart> obs = AddressDM.getInstance().setAddress(cart).flatMap(
                this::updateCartOrderType
        );

        final RxCache.ResumeSubscriber sub = new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // On failure the views are rebuilt from the unchanged cart, and the abort/retry
                // dialog opens with code 0 so tryAgain repeats this method.
                activity.checkoutConfig.update(activity.restaurant, activity.cart);
                activity.populateCustomerFields();
                activity.setUpPaymentMethods();
                activity.setupOrderInfo();
                activity.setupView();
                activity.updateTip();

                ErrorUtil.notify(throwable);
                activity.handleAuthError(0);
            }

            @Override
            public void onNext(Cart cart) {
                activity.hideProgressDialog();
                // A successful update replaces the cart, updates the config and rebuilds every
                // section, including the payment radios, which resets the payment choice.
                activity.cart = cart;
                activity.checkoutConfig.update(activity.restaurant, cart);
                activity.populateCustomerFields();
                activity.setUpPaymentMethods();
                activity.setupOrderInfo();
                activity.setupView();
                activity.updateTip();
            }
        };

        showProgressDialog("Updating checkout info...");
        rxCache.cache(obs, sub);

    }

    final Observable updateCartOrderType(final Address address) {
        // Sends the cart, the address id returned by the sync, and the order type currently in
        // StateDM.
        return CartDM.getInstance().updateCartOrderType(cart, address.getId(), StateDM.getInstance().getOrderType());
    }

    /**
     * The address argument is ignored; the refresh runs after the address sync so the cart
     * reflects the newly signed-in customer.
     */
    final Observable refreshCartAfterAuth(final Address addr) {
        return CartDM.getInstance().refreshCart(cart);
    }

    /**
     * We have to refresh the cart info with the current customer
     */
    private void updateAfterAuth() {
        showProgressDialog("Updating checkout info...");
        rxCache.cache(AddressDM.getInstance().setAddress(cart).flatMap(
                this::refreshCartAfterAuth
        ), new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {
            }

            // On failure the views are rebuilt from the current cart and the abort/retry dialog
            // opens with code 1, which leads tryAgain back to this method.
            @Override
            public void onError(Throwable throwable) {

                activity.swipeRefresh.setRefreshing(false);
                activity.checkoutConfig.update(activity.restaurant, activity.cart);
                activity.populateCustomerFields();
                activity.setUpPaymentMethods();
                activity.setupView();
                activity.updateTip();

                activity.handleAuthError(1);

            }

            @Override
            public void onNext(Cart cart) {
                activity.swipeRefresh.setRefreshing(false);
                activity.cart = cart;
                // Unlike updateAfterOrderInfoChange, this success path does not rebuild the order
                // info section.
                activity.checkoutConfig.update(activity.restaurant, cart);
                // The signed-in user no longer needs the Login/Sign up actions.
                activity.invalidateOptionsMenu();
                activity.populateCustomerFields();
                activity.setUpPaymentMethods();
                activity.setupView();
                activity.updateTip();
                activity.updateUseOUCredit();
                activity.hideProgressDialog();
            }
        });
    }

    /**
     * Code 0 is the order info sync and code 1 the refresh after login: tryAgain retries the one
     * that failed.
     */
    private void handleAuthError(final int code) {
        try {
            // The progress dialog is hidden first. Any exception from showing the dialog is
            // reported through ErrorUtil instead of propagating.
            hideProgressDialog();
            ErrorAbortDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.problem_updating_checkout_info), code);
        } catch (Exception e) {
            ErrorUtil.notify("Error in error handler", e);
        }
    }

    //
    // Coupons
    //
    private void addCoupon() {
        // On success the payment methods are not rebuilt, so the chosen payment method stays
        // selected; the config, tip and credit are recomputed from the new cart.
        showProgressDialog("Applying coupon...");
        // Sends the text in the coupon field as the coupon code.
        rxCache.cache(CartDM.getInstance().addCoupon(cart, new Coupon(couponTxt.getText().toString())), new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(final Throwable throwable) {
                activity.hideProgressDialog();
                // Hides the progress dialog, then lets handleAddCouponError choose a dialog or a
                // snackbar.
                activity.handleAddCouponError(throwable);
            }

            @Override
            public void onNext(final Cart cart) {
                /**
                 * Coupon has been added successfully.
                 * Take the new cart and reconfigure our views.
                 */
                activity.hideProgressDialog();
                Snackbar.make(activity.rootView, "Coupon Added!", Snackbar.LENGTH_SHORT
                ).show();
                activity.couponChanged(cart);
            }
        });
    }

    private void removeCoupon() {

        showProgressDialog("Removing coupon...");
        // Removes the cart's first coupon. The Delete state that leads here is set by setupView
        // only when the cart has at least one coupon.
        rxCache.cache(CartDM.getInstance().removeCoupon(cart.coupons.get(0).id), new ViewProtectedSubscriber<Cart>(this) {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(final Throwable throwable) {
                activity.hideProgressDialog();
                activity.handleRemoveCouponError(throwable);
            }

            @Override
            public void onNext(final Cart cart) {
                activity.hideProgressDialog();
                Snackbar.make(activity.rootView, "Coupon Removed!", Snackbar.LENGTH_SHORT).show();
                activity.couponChanged(cart);
            }
        });
    }

    final void couponChanged(final Cart cart) {
        // Replaces the cart and recomputes config, banner, coupon row, tip and credit; the payment
        // radios are left as they are.
        this.cart = cart;
        checkoutConfig.update(restaurant, cart);
        setupView();
        updateTip();
        updateUseOUCredit();
    }

    final void handleRemoveCouponError(final Throwable throwable) {
        try {
            // A null result or one without a single error string shows a plain snackbar; otherwise
            // handleCouponError shows the server message.
            final Errors errors = ErrorUtil.getErrors(throwable);
            if (errors == null || errors.error == null) {
                Snackbar.make(rootView, "Error removing coupon", Snackbar.LENGTH_LONG).show();
            } else {
                handleCouponError(errors);
            }
        } catch (Exception e) {
            ErrorUtil.notify("Error in error handler", e);
        }
    }

    final void handleAddCouponError(final Throwable throwable) {
        try {
            // Same handling as removal, with an add-specific snackbar text.
            final Errors errors = ErrorUtil.getErrors(throwable);
            if (errors == null || errors.error == null) {
                Snackbar.make(rootView, "Error adding coupon", Snackbar.LENGTH_LONG).show();
            } else {
                handleCouponError(errors);
            }
        } catch (Exception e) {
            ErrorUtil.notify("Error in error handler", e);
        }
    }

    private void handleCouponError(final Errors errors) {

        // The server's error string wins; a required-item error gets a fixed message, and anything
        // else gets a snackbar.
        if (errors.error != null) {

            new AlertDialog.Builder(this).setTitle("Coupon Error").setMessage(errors.error).setNegativeButton("Well, shucks", null).show();
        } else if (errors.requiredItem != null) {

            new AlertDialog.Builder(this).setTitle("Coupon Error").setMessage("Missing required item!").setNegativeButton("Well, shucks", null).show();
        } else {

            Snackbar.make(rootView, "Error with that coupon", Snackbar.LENGTH_LONG).show();
        }
    }

    final void setupOrderInfo() {

        // The title uses the current order type's label followed by " Information".
        infoTitle.setText(StateDM.getInstance().getOrderType().forLabel() + " Information");

        // Delivery lets the user change time and address on the order-info screen. Other order
        // types offer a direct switch to delivery, which re-syncs the cart.
        if (StateDM.getInstance().getOrderType() == OrderType.DELIVERY) {
            changeOrderInfo.setText("Change");
            changeOrderInfo.setOnClickListener(this::onChangeOrderInfoClicked);
        } else {
            changeOrderInfo.setText("Switch to Delivery");
            changeOrderInfo.setOnClickListener(this::onSwitchToDeliveryClicked);
        }

        // If there's no arrival time, set the date to Now
        final DateTime arrivalTime = StateDM.getInstance().getReadyTime() == null ? DateTime.now() : StateDM
                .getInstance().getReadyTime();
        // A null ready time means ASAP and is shown as now. A time today reads like "Today, 6:30
        // PM"; any other day shows the month name and day before the time.
        if (arrivalTime.toLocalDate().equals(new LocalDate())) {
            final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);
            deliveryTime.setText("Today, " + arrivalTime.toString(timeFormatter));
        } else {
            final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMMM d, h:mm a").withLocale(Locale.US);
            deliveryTime.setText(arrivalTime.toString(dateFormatter));
        }

        if (StateDM.getInstance().getOrderType() == OrderType.DELIVERY) {
            final SuperAddress superAddress = StateDM.getInstance().getSavedAddress();
            // Delivery without a saved address is reported and shown as a prompt; placeOrder also
            // refuses to send it.
            if (superAddress == null || superAddress.getOuAddress() == null) {

                ErrorUtil.notify("Got to checkout without address");
                streetAddress.setText("No address set. Please update.");
            } else {
                final Address address = superAddress.getOuAddress();
                // Street line is address1, city and state joined by commas; the second line shows
                // only when address2 is non-empty.
                streetAddress.setText(address.getAddress1() + ", " + address.getCity() + ", " + address.getState());
                if (!TextUtils.isEmpty(address.getAddress2())) {
                    address2.setVisibility(View.VISIBLE);
                    address2.setText(address.getAddress2());
                } else {
                    address2.setVisibility(View.GONE);
                }
            }
        } else {
            // For non-delivery orders the section shows the restaurant's name and address instead.
            streetAddress.setText(restaurant.name);
            address2.setVisibility(View.VISIBLE);
            address2.setText(restaurant.address());
        }
    }

    final void onChangeOrderInfoClicked(final View v) {
        // Starts the order-info screen through this activity's startActivityForResult, so its
        // result comes back to onActivityResult.
        ActivityDirector.startOrderInfo(this, this::startActivityForResult);
    }

    final void onSwitchToDeliveryClicked(final View v) {
        // Sets delivery locally, then pushes the address and order type to the cart through
        // updateAfterOrderInfoChange.
        StateDM.getInstance().setOrderType(OrderType.DELIVERY);
        updateAfterOrderInfoChange();
    }

    final void setupView() {

        // Non-null cart issues are joined with ". ": a closed restaurant plus an address issue
        // gives both sentences in one banner. With all of them null the text is empty and the
        // banner hides.
        final String errorStr = Joiner.on(". ").skipNulls().join(cart.issue, cart.couponIssue, cart.addressIssue, cart.deliveryAvailabilityIssue, cart.takeoutAvailabilityIssue);
        if (errorStr.length() > 0) {
            errorShadow.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTxt.setText(errorStr);
        } else {
            errorShadow.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }

        // The credit box and its amount are shown here, but the updateUseOUCredit call below hides
        // it again unless a saved or new card is selected.
        if (checkoutConfig.canUseOUCredit()) {
            useCreditCheckbox.setVisibility(View.VISIBLE);
            final String creditText = "Wanna use your " + String.format("$%.2f", cart.applicableCredit) + " of credit?";
            useCreditCheckbox.setText(creditText);
        } else {
            useCreditCheckbox.setVisibility(View.GONE);
        }

        updateUseOUCredit();

        // With a coupon on the cart, the code is shown read-only and the button becomes Delete
        // (tag false). Without one, the field is editable and the button becomes Apply (tag true),
        // enabled only if text is present.
        if (cart.coupons != null && cart.coupons.size() > 0) {
            couponTxt.setVisibility(View.GONE);
            couponTxtRO.setVisibility(View.VISIBLE);
            couponTxtRO.setText("Coupon: " + cart.coupons.get(0).code);
            couponApply.setText("Delete");
            couponApply.setEnabled(true);
            couponApply.setTag(false);
        } else {
            couponTxt.setVisibility(View.VISIBLE);
            couponTxtRO.setVisibility(View.GONE);
            couponApply.setText("Apply");
            couponApply.setEnabled(couponTxt.getText().length() > 0);
            couponApply.setTag(true);
        }

        if (checkoutConfig.canUseLoyaltyCash()) {

            useLoyaltyCash.setVisibility(View.VISIBLE);
            final String loyaltyText = "Use " + String.format("$%.2f", cart.applicableLoyaltyCashForRestaurant) + " of loyalty cash?";
            useLoyaltyCash.setText(loyaltyText);
        } else {
            // Unchecked on hide, as updateTotal and placeOrder read the checkbox state.
            useLoyaltyCash.setChecked(false);
            useLoyaltyCash.setVisibility(View.GONE);
        }

        updateTotal();
    }

    //
    // AbortTryAgain interface
    //

    @Override
    public void tryAgain(final int code) {
        // Code 0 retries the order-info sync and code 1 the refresh after login, matching the
        // codes passed to handleAuthError.
        if (code == 0) {
            updateAfterOrderInfoChange();
        } else if (code == 1) {
            updateAfterAuth();
        }
    }

    @Override
    public void abort(int code) {

        // Aborting unregisters the cache and closes the checkout, the same cleanup as back and a
        // placed order.
        super.getOUApplication().getRxCacheMgr().unregister(rxCache);
        rxCache = null;

        super.finish();
    }
}
