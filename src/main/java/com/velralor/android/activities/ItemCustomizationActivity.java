/*
 * Shows one menu item so the user can choose its size, options, quantity, label and special
 * instructions, and then adds it to the restaurant's cart or updates an existing cart line.
 * onCreate reads the intent extras and wires the views. onResume starts loadItem until an item is
 * held. handleItemLoaded builds the size fragment and a tree of option group fragments in one
 * transaction, and those fragments call back through sizeChanged, checkChanged and
 * updateTotalPrice to keep the total and nested groups current. The add button runs addToCart,
 * which validates the choices and sends a create, add or update request; itemAdded or
 * showAddToCartErrorDialog handles the outcome. Selections survive recreation through
 * onSaveInstanceState and onRestoreInstanceState, which rebuild mCartItem before the item loads
 * again.
 */
package com.velralor.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.fragments.ItemSizeFragment;
import com.velralor.android.fragments.OptionGroupFragment;
import com.velralor.android.fragments.option_groups.OptionRow;
import com.velralor.android.interfaces.OnPriceUpdatedListener;
import com.velralor.android.interfaces.OnSizeChangedListener;
import com.velralor.android.models.Cart;
import com.velralor.android.models.CartItem;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Item;
import com.velralor.android.models.ItemSize;
import com.velralor.android.models.Option;
import com.velralor.android.models.OptionGroup;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.responses.CartItemResponse;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.ErrorUtil;
import com.velralor.android.utilities.Label;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The three listener interfaces let the size fragment and every option group fragment made in
 * addOptionGroup report back here. mRestaurantId is assigned in onCreate but declared in the
 * GroupOrderActivity superclass.
 */
public class ItemCustomizationActivity extends GroupOrderActivity implements OptionGroupFragment.OnOptionCheckChangedListener, OnPriceUpdatedListener, OnSizeChangedListener {
    public static final String RESTAURANT_ID = "restaurant_id";
    public static final String CART = "cart";
    public static final String CART_ID = "cart_id";
    public static final String CART_ITEM_ID = "cart_item_id";
    public static final String ITEM_ID = "item_id";
    public static final String MODE = "mode";
    public static final String COUPON = "coupon";

    public static final String ORDER_TYPE = "order_type";

    /**
     * NEW posts a new cart line and EDIT updates the line named by CART_ITEM_ID; the mode also
     * picks the button text, the toast text and whether a result intent is set.
     */
    private enum Mode {
        NEW, EDIT
    }

    private SwipeRefreshLayout swipeRefresh;
    private ScrollView contentScroll;
    private View content;
    private View bottomToolbar;
    private View bottomToolbarShadow;
    private TextView descriptionTxt;
    private EditText labelForTxt;
    private EditText specialInstructionsTxt;
    private TextView totalPriceTxt;
    private Button addToCartBtn;
    private Spinner mQuantity;
    private TextView errorTxt;

    /**
     * Source of preselected values: in edit mode it is found in the locally held cart, and after
     * recreation it is rebuilt from the saved bundle. It is handed to every option group fragment.
     */
    private CartItem mCartItem;
    private Item mItem;
    private long menuItemId;
    /**
     * Boxed so it stays null when the intent has no CART_ITEM_ID extra, as with intents from
     * intentForNewItemActivity.
     */
    private Long mCartItemId;
    private Mode mMode;
    /**
     * Size id to preselect: a restored id takes priority over the cart item's sizeId.
     * mSelectedSize is whatever the size fragment last reported through sizeChanged, and it feeds
     * the price and the request.
     */
    private String mSelectedSizeId;
    private ItemSize mSelectedSize;

    private ItemSizeFragment mItemSizeFragment;
    /**
     * Holds top-level and nested group fragments in depth-first order, hidden ones included;
     * pricing, validation, size changes and selection gathering all walk this list.
     */
    private List<OptionGroupFragment> optionGroupFragments;

    /**
     * Maps an option id to the nested groups that sit under that option, so checkChanged can find
     * which fragments to show or hide when the option is toggled.
     */
    private Map<String, List<OptionGroup>> optionToOptionGroups = new HashMap<>();

    /** The item's load: ended when the screen pauses, and started again by onResume. */
    private Subscription itemLoad;
    /** The add or update request: ended when the screen is destroyed. */
    private Subscription cartRequest;

    /**
     * Builds the edit intent; the cart item id passed here is later matched against the ids in the
     * locally held cart, not against the Cart extra.
     */
    public static Intent startEditItemActivity(Context context, long restaurantId, long itemId, Cart cart, long cartItemId) {
        Intent intent = new Intent(context, ItemCustomizationActivity.class);
        intent.putExtra(RESTAURANT_ID, restaurantId);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(CART, cart);
        intent.putExtra(CART_ITEM_ID, cartItemId);
        intent.putExtra(MODE, Mode.EDIT);
        return intent;
    }

    /**
     * Builds the new-item intent; with no CART_ITEM_ID extra, mCartItemId stays null and the
     * button reads add to cart.
     */
    public static Intent intentForNewItemActivity(Context context, long restaurantId, long itemId) {
        Intent intent = new Intent(context, ItemCustomizationActivity.class);
        intent.putExtra(RESTAURANT_ID, restaurantId);
        intent.putExtra(ITEM_ID, itemId);
        intent.putExtra(MODE, Mode.NEW);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found before the extras are read, so later steps can rely on every field being
        // set.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_item_customization);

        optionGroupFragments = new ArrayList<>();

        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        swipeRefresh = ((SwipeRefreshLayout) super.findViewById(R.id.item_cust_swiperefresh));
        // Pull-to-refresh reruns the whole item load; it is disabled here and only enabled by
        // handleItemLoadedError, so it serves as a retry after a failed load.
        swipeRefresh.setOnRefreshListener(() -> {
            loadItem();
        });
        swipeRefresh.setEnabled(false);

        contentScroll = (ScrollView) super.findViewById(R.id.item_cust_scroll);
        content = super.findViewById(R.id.item_cust_content);

        descriptionTxt = (TextView) super.findViewById(R.id.item_cust_description);
        labelForTxt = (EditText) super.findViewById(R.id.item_cust_label_for);
        specialInstructionsTxt = (EditText) super.findViewById(R.id.item_cust_special_instructions);
        totalPriceTxt = (TextView) super.findViewById(R.id.item_cust_total);

        bottomToolbarShadow = super.findViewById(R.id.item_cust_bottom_toolbar_shadow);
        bottomToolbar = super.findViewById(R.id.item_cust_bottom_toolbar);
        addToCartBtn = (Button) super.findViewById(R.id.item_cust_add_to_cart);
        // The button is disabled at once to block repeat submissions; each path after this either
        // finishes the activity or enables the button again, whether through the early exits in
        // addToCart, the invalid case in itemAdded or showAddToCartErrorDialog.
        addToCartBtn.setOnClickListener((View v) -> {
            Bloodhound.createEvent("CLICK", new Widget("AddToCart"));
            addToCartBtn.setEnabled(false);
            addToCart();
        });

        mQuantity = (Spinner) findViewById(R.id.item_cust_quantity_spinner);
        errorTxt = (TextView) findViewById(R.id.item_cust_error_text);

        // Bundle.getLong returns 0 for a missing key, so an absent restaurant or item id reaches
        // the load request as 0.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            throw new RuntimeException("Extras are required");
        } else {
            mRestaurantId = extras.getLong(RESTAURANT_ID);
            menuItemId = extras.getLong(ITEM_ID);
            mMode = (Mode) this.getIntent().getSerializableExtra(MODE);

            if (extras.containsKey(CART)) {
            }
            if (extras.containsKey(CART_ITEM_ID)) {
                mCartItemId = extras.getLong(CART_ITEM_ID);
            }
        }

        // The quantity list must exist before the listener is attached. updateTotalPrice can run
        // here before any item is loaded, since a null size and an empty fragment list just give a
        // zero base price.
        setQuantityAdapter();

        mQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mQuantity.getSelectedItem() != null) {
                    Bloodhound.createEvent("CHANGE", new Widget("ItemQuantity"), mQuantity.getSelectedItem().toString());
                }
                updateTotalPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading only when no item is held stops a return from the background from rebuilding the
        // fragments. Because onPause ends the load, a load cut short by a pause leaves mItem null
        // and starts again here.
        if (mItem == null) {
            loadItem();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (itemLoad != null) {
            itemLoad.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        // The cart request is kept running through pauses so an add or update can still complete,
        // and it is only ended here so its callbacks never touch a destroyed screen.
        super.onDestroy();
        if (cartRequest != null) {
            cartRequest.unsubscribe();
        }
    }

    /**
     * doOnSubscribe hides the content and shows the spinner. On failure, hideBusy runs before
     * handleItemLoadedError enables the retry swipe. On success, handleItemLoaded reveals the
     * content itself, through a posted runnable.
     */
    final void loadItem() {
        swipeRefresh.setEnabled(false);
        itemLoad = MenuDM.getInstance().loadMenuItem(menuItemId, mRestaurantId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((throwable) -> {
                    hideBusy();
                })
                .doOnSubscribe(() -> {
                    hideAllContent();
                    showBusy();
                })
                .subscribe(
                        (o) -> {
                            handleItemLoaded(o);
                        },
                        (o) -> {
                            handleItemLoadedError(o);
                        }
                );
    }

    @Override
    protected void groupOrderCartChanged() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action bar's up arrow acts like the back key, returning to whichever screen
            // opened this one.
            case android.R.id.home : {
                super.onBackPressed();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a loaded item is saved. Each selected option is stored under keys prefixed with its
        // option id: an option "x" gives "x-groupId", "x-quantity" and "x-side", and the id list
        // lets the restore loop find them. Options in hidden groups are not saved, because
        // createCartItemFromSelections skips those groups.
        super.onSaveInstanceState(outState);

        if (mItem != null) {
            if (mSelectedSize != null) {
                outState.putString("selected_size_id", mSelectedSize.id);
            }

            // The state-save variant leaves out sizeId, since mSelectedSize may still be null; the
            // size is stored separately above, guarded by its own null check.
            CartItem cartItem = createCartItemFromSelections(true);
            List<String> optionIds = new ArrayList<>(cartItem.selectedOptions.size());
            for (CartItem.SelectedOption selectedOption: cartItem.selectedOptions) {
                optionIds.add(selectedOption.optionId);

                outState.putString(selectedOption.optionId + "-groupId", selectedOption.optionGroupId);
                outState.putInt(selectedOption.optionId + "-quantity", selectedOption.quantity);
                outState.putInt(selectedOption.optionId + "-side", selectedOption.half);
            }
            outState.putStringArrayList("selected_option_ids", (ArrayList)optionIds);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate and before onResume, so mCartItem is already set when loadItem
        // runs. That makes handleItemLoaded use these restored choices and skip the cart lookup in
        // edit mode.
        super.onRestoreInstanceState(savedInstanceState);

        ArrayList<String> optionIds = savedInstanceState.getStringArrayList("selected_option_ids");
        if (optionIds != null) {

            // In handleItemLoaded the restored size id wins over the cart item's sizeId, because
            // that method only fills mSelectedSizeId while it is still null.
            mSelectedSizeId = savedInstanceState.getString("selected_size_id", null);

            mCartItem = new CartItem();
            mCartItem.selectedOptions = new ArrayList<>();

            for (String id : optionIds) {

                CartItem.SelectedOption selectedOption = new CartItem.SelectedOption();
                selectedOption.optionId = id;

                selectedOption.optionGroupId = savedInstanceState.getString(id + "-groupId");
                selectedOption.quantity = savedInstanceState.getInt(id + "-quantity");
                selectedOption.half = savedInstanceState.getInt(id + "-side");

                mCartItem.selectedOptions.add(selectedOption);

            }
            // handleItemLoaded fills the fields from mCartItem, so it carries the restored text.
            mCartItem.labelFor = labelForTxt.getText().toString();
            mCartItem.specialInstructions = specialInstructionsTxt.getText().toString();
        }

    }


    /**
     * Only stops the refresh spinner; content visibility is left to showAllContent and
     * hideAllContent.
     */
    final void hideBusy() {
        swipeRefresh.setRefreshing(false);
    }

    private void showBusy() {
        hideAllContent();
        if (! swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * Enabling the swipe is what lets the user retry, since onRefresh calls loadItem. The message
     * depends on whether the device has connectivity.
     */
    final void handleItemLoadedError(Throwable throwable) {
        swipeRefresh.setEnabled(true);
        if (AndroidUtil.hasConnectivity(this)) {
            errorTxt.setText("Ruh roh, something went wrong. Swipe down to try and load this item again.");
        } else {
            errorTxt.setText("Where’d the internet go? Check your settings and swipe down to try again.");
        }
        errorTxt.setVisibility(View.VISIBLE);
    }

    final void handleItemLoaded(Item item) {
        mItem = item;

        // In edit mode the item being changed is looked up in the locally held cart by
        // mCartItemId, unless selections were restored from saved state.
        if (mMode != Mode.NEW && mCartItem == null) {
            // Here getCartItem gets null when no cart is held or no line matches, and then the
            // screen behaves like a fresh item with nothing preselected.
            Cart cart = CartDM.getInstance().getCart(mRestaurantId);
            mCartItem = getCartItem(cart, mCartItemId);
        }

        setTitle(mItem.name);
        setDescription(mItem.description);

        if (mCartItem != null) {
            // The adapter lists "1" to "40" from position 0, so a quantity of 3 selects position
            // 2; a quantity of 0 or less leaves the current selection alone.
            if (mCartItem.quantity > 0) {
                mQuantity.setSelection(mCartItem.quantity - 1);
            }
            labelForTxt.setText(mCartItem.labelFor);
            specialInstructionsTxt.setText(mCartItem.specialInstructions);


            if (mSelectedSizeId == null) {
                mSelectedSizeId = mCartItem.sizeId;
            }
        }

        // An empty label in a group order is filled in. A signed-in customer gets their first
        // name, else the text before the first "@" of their email, else an empty string. A guest
        // gets the label that itemAdded last saved through Label.save.
        if (TextUtils.isEmpty(labelForTxt.getText())) {
            Cart cart = CartDM.getInstance().getCart(mRestaurantId);
            if (cart != null && cart.groupOrder) {
                if (AccountPersist.getInstance().isAuthenticated()) {
                    Customer c = AccountPersist.getInstance().getCustomer();
                    String name = c.firstName;
                    if (name == null) {
                        if (c.email != null) {
                            name = c.email.split("@")[0];
                        } else {
                            name = "";
                        }
                    }
                    labelForTxt.setText(name);
                } else {
                    String savedLabel = Label.load(this);

                    //set the text if we have a label we saved earlier.
                    if (savedLabel != null) {
                        labelForTxt.setText(savedLabel);
                    }
                }
            }
        }


        try {
            // Sizes are set up first because setUpOptionGroupFragments reads the size fragment's
            // selected size. Allowing state loss lets the commit go through after state was saved,
            // and an IllegalStateException is reported instead of crashing the screen.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            setUpSizes(transaction);
            setUpOptionGroupFragments(transaction, mItemSizeFragment.getSelectedSize());

            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            ErrorUtil.notify("weird IC fragment exception", e);
        }

        // Recomputed only after every fragment has been configured, so their prices are included.
        updateTotalPrice();

        if (mMode == Mode.NEW) {
            addToCartBtn.setText(getString(R.string.add_to_cart));
        } else {
            addToCartBtn.setText(getString(R.string.update_cart));
        }

        if (item.supportsItemSpecialInstructions) {
            specialInstructionsTxt.setVisibility(View.VISIBLE);
        } else {
            specialInstructionsTxt.setVisibility(View.GONE);
        }

        // Posted to the main looper, so the reveal runs on a later pass of the main thread instead
        // of in the middle of this setup.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                hideBusy();
                showAllContent();
            }
        });
    }

    /**
     * Also hides the error text, so a new load attempt clears an earlier failure message;
     * showAllContent does not bring the error back.
     */
    private void hideAllContent() {
        content.setVisibility(View.INVISIBLE);
        bottomToolbar.setVisibility(View.INVISIBLE);
        errorTxt.setVisibility(View.INVISIBLE);
        bottomToolbarShadow.setVisibility(View.INVISIBLE);
    }

    private void showAllContent() {
        content.setVisibility(View.VISIBLE);
        bottomToolbar.setVisibility(View.VISIBLE);
        bottomToolbarShadow.setVisibility(View.VISIBLE);
    }


    /**
     * Linear search by id; returns null when the cart, its item list or a matching line is
     * missing.
     */
    private CartItem getCartItem(Cart cart, long cartItemID) {
        if (cart != null && cart.items != null) {
            for (CartItem item : cart.items) {
                if (item.id == cartItemID) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Offers quantities 1 to 40 as strings, so the position is always quantity minus one, and the
     * first entry is selected by default.
     */
    private void setQuantityAdapter() {
        List<String> options = new ArrayList<>(40);

        for (int i = 1; i < 41; i++) {
            options.add(Integer.toString(i));
        }
        final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.adapter_quantity, options);
        mQuantity.setAdapter(adapter);
        mQuantity.setSelection(0);
    }

    /**
     * The total is (size price + each group fragment's price) × quantity, formatted as US
     * currency. For example, a size at 8.50 with options at 1.25 and 0.75 and quantity 2 gives
     * (8.50 + 2.00) × 2 = 21.00, shown as "$21.00". Fragments call this through
     * OnPriceUpdatedListener when their own price changes.
     */
    @Override
    public void updateTotalPrice() {
        double price = 0;

        if (mSelectedSize != null) {
            price = mSelectedSize.price;
        }

        for (OptionGroupFragment fragment : optionGroupFragments) {
            price += fragment.getPrice();
        }

        if (mQuantity.getSelectedItem() != null) {
            price = price * Integer.parseInt((String) mQuantity.getSelectedItem());
        }

        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        totalPriceTxt.setText(formatter.format(price));
    }

    /**
     * The description is trimmed, and a null or blank one hides the view instead of showing empty
     * space.
     */
    private void setDescription(String description) {
        String text;
        if (description == null) {
            text = null;
        } else {
            text = description.trim();
        }
        if (text == null || text.isEmpty()) {
            descriptionTxt.setVisibility(View.GONE);
        } else {
            descriptionTxt.setText(text);
            descriptionTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment is found by the "sizes" tag so a recreated activity reuses the one the fragment
     * manager restored. A new fragment is added to the transaction; a reused one is refreshed at
     * once with setUpSizes.
     */
    private void setUpSizes(FragmentTransaction transaction) {
        Fragment fragment = getFragmentManager().findFragmentByTag("sizes");
        if (fragment == null) {
            mItemSizeFragment = new ItemSizeFragment();
        } else {
            mItemSizeFragment = (ItemSizeFragment) fragment;
        }

        mItemSizeFragment.setItemSizes(mItem.sizes);
        mItemSizeFragment.setOnSizeChangedListener(this);
        mItemSizeFragment.setSelectedSize(mSelectedSizeId);

        if (fragment == null) {
            transaction.add(R.id.item_cust_options_layout, mItemSizeFragment, "sizes");
        } else {
            mItemSizeFragment.setUpSizes();
        }
    }

    /**
     * Top-level groups are never treated as nested, so they are always shown.
     */
    private void setUpOptionGroupFragments(FragmentTransaction transaction, ItemSize selectedSize) {
        for (OptionGroup group : mItem.optionGroups) {
            addOptionGroup(transaction, selectedSize, group, false);
        }
    }

    /**
     * Walks the option tree depth-first, so each parent group's fragment enters
     * optionGroupFragments before its children. Fragments are tagged with the group id, so a
     * recreated fragment is reused rather than duplicated. Every fragment, reused or new, is given
     * the current size, group, listeners and cart item before it is added or refreshed.
     */
    private void addOptionGroup(FragmentTransaction transaction, ItemSize selectedSize, OptionGroup group, boolean nested) {
        Fragment frag = getFragmentManager().findFragmentByTag(group.id);
        OptionGroupFragment fragment;
        if (frag == null) {
            fragment = OptionGroupFragment.create(group);
        } else {
            fragment = (OptionGroupFragment) frag;
        }
        fragment.setSizeId(selectedSize.id);
        fragment.setOptionGroup(group);
        fragment.setPriceUpdatedListener(this);
        fragment.setOptionCheckedChangedListener(this);
        fragment.setCartItem(mCartItem);
        optionGroupFragments.add(fragment);

        if (frag == null) {
            transaction.add(R.id.item_cust_options_layout, fragment, group.id);
        } else {
            fragment.setUpOptionGroup();
        }

        // nested groups stay hidden until their parent option is selected
        if (nested && (mCartItem == null || ! mCartItem.shouldShowOptionGroup(mItem, group))) {
            transaction.hide(fragment);
        }

        // Each option that owns nested groups records them in optionToOptionGroups and recurses
        // with nested set to true, so deeper levels are handled the same way.
        for (Option option : group.options) {
            if (option.optionGroups != null && ! option.optionGroups.isEmpty()) {
                for (OptionGroup g : option.optionGroups) {
                    addToList(option.id, g);
                    addOptionGroup(transaction, selectedSize, g, true);
                }
            }
        }

    }

    /**
     * Appends to the list for this option id, creating the list on first use; a group added twice
     * for the same option appears twice.
     */
    private void addToList(final String option, OptionGroup optionGroup) {
        List<OptionGroup> list = optionToOptionGroups.get(option);
        if (list == null) {
            list = new ArrayList<>();
            optionToOptionGroups.put(option, list);
        }
        list.add(optionGroup);
    }

    @Override
    public void checkChanged(OptionRow row, boolean on) {
        // show or hide the nested option groups that belong to the toggled option
        if (optionToOptionGroups.containsKey(row.option.id)) {
            List<OptionGroup> optionGroups = optionToOptionGroups.get(row.option.id);
            for (OptionGroupFragment frag : optionGroupFragments) {
                for (OptionGroup optionGroup: optionGroups) {
                    if (frag.getOptionGroup().id.equals(optionGroup.id)) {
                        setFragmentShown(frag, on);
                    }
                }
            }
            updateTotalPrice();
        }
    }

    /**
     * Each toggle commits its own faded transaction. Hiding deselects everything first, so a
     * collapsed group keeps no selections when it is opened again.
     */
    private void setFragmentShown(OptionGroupFragment fragment, boolean show) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        if (show) {
            ft.show(fragment);
        } else {
            fragment.deselectAll();
            ft.hide(fragment);
        }
        ft.commit();
    }

    @Override
    public void sizeChanged(ItemSize newSize) {
        mSelectedSize = newSize;

        for (OptionGroupFragment frag : optionGroupFragments) {
            frag.setSizeId(newSize.id);
        }

        updateTotalPrice();
    }

    /**
     * Hidden groups are skipped, and an invalid group counts only once its view exists. Only the
     * first invalid group is scrolled to, and the result is false if any group counted as invalid.
     */
    private boolean validOptions() {
        boolean valid = true;
        for (OptionGroupFragment frag : optionGroupFragments) {
            if (frag.isHidden()) {
                continue;
            }
            if (! frag.isValid() && frag.getView() != null) {
                // scroll to the first invalid group only
                if (valid) {
                    contentScroll.smoothScrollTo(0, frag.getView().getTop());
                    valid = false;
                }
            }
        }
        return valid;
    }

    private CartItem createCartItemFromSelections() {
        return createCartItemFromSelections(false);
    }

    /**
     * Gathers the choices from the form and from every visible option group, in the order of
     * optionGroupFragments. The quantity is parsed from the spinner's text entry.
     */
    private CartItem createCartItemFromSelections(boolean createForStateSave) {
        CartItem cartItem = new CartItem();
        cartItem.labelFor = labelForTxt.getText().toString();
        cartItem.specialInstructions = specialInstructionsTxt.getText().toString();
        cartItem.menuItemId = mItem.id;
        cartItem.quantity = Integer.parseInt((String) mQuantity.getSelectedItem());
        if (! createForStateSave) {
            cartItem.sizeId = mSelectedSize.id;
        }

        cartItem.selectedOptions = new ArrayList<>();
        for (OptionGroupFragment fragment : optionGroupFragments) {
            if (fragment.isHidden()) {
                continue;
            }
            List<CartItem.SelectedOption> selectedOptions = fragment.getSelectedOptions();
            cartItem.selectedOptions.addAll(selectedOptions);
        }

        return cartItem;
    }

    private void addToCart() {
        // Leaves early without a request when the item hasn't loaded or a visible group is
        // invalid, enabling the button again.
        if (mItem == null || ! validOptions()) {
            addToCartBtn.setEnabled(true);
            return;
        }
        Cart cart = CartDM.getInstance().getCart(mRestaurantId);

        // Group orders require a label naming whose item this is; the field is focused and flagged
        // instead of sending anything.
        if (cart != null && cart.groupOrder && TextUtils.isEmpty(labelForTxt.getText())) {
            labelForTxt.requestFocus();
            labelForTxt.setError(super.getResources().getString(R.string.group_item_label_required));
            addToCartBtn.setEnabled(true);
        } else {
            if (mMode == Mode.NEW) {
                // A cart id of 0 means no cart is held yet, which leads to the create-then-add
                // chain below.
                long cartId = 0;
                if (cart != null) {
                    cartId = cart.id;
                }
                final CartItem cartItem = createCartItemFromSelections();

                // A coupon code passed by the opening screen travels with the new item, and it
                // also makes itemAdded return the updated cart.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null && bundle.containsKey(COUPON)) {
                    cartItem.couponCode = bundle.getString(COUPON);
                }

                // Group order lines record the participant, taken from the customer and the device
                // id; customerId is set only when the customer has a nonzero id.
                if (cart != null && cart.groupOrder) {
                    Customer customer = AccountPersist.getInstance().getCustomer();
                    cartItem.cartParticipantId = cart.getParticipantId(customer, AndroidUtil.getAndroidID(this));

                    if (customer.id != 0) {
                        cartItem.customerId = customer.id;
                    }
                }

                if (cartId == 0) {
                    // no cart yet: create one, then add the item to it
                    cartRequest = CartDM.getInstance().createCart(mRestaurantId)
                            .flatMap(newCart -> CartDM.getInstance().addCartItem(newCart.id, cartItem))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(() -> swipeRefresh.setRefreshing(true))
                            .doOnTerminate(this::hideBusy)
                            .subscribe((o) -> {
                                itemAdded(o);
                            }, (o) -> {
                                showAddToCartErrorDialog(o);
                            });
                } else {
                    // Each request shows the refresh spinner while it runs and hides it when it
                    // ends either way; success goes to itemAdded and failure goes to
                    // showAddToCartErrorDialog.
                    cartRequest = CartDM.getInstance().addCartItem(cartId, cartItem)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(() -> swipeRefresh.setRefreshing(true))
                            .doOnTerminate(this::hideBusy)
                            .subscribe(
                                    (o) -> {
                                        itemAdded(o);
                                    },
                                    (o) -> {
                                        showAddToCartErrorDialog(o);
                                    }
                            );
                }
            } else {
                // Edit mode sends the whole rebuilt item to replace the line named by mCartItemId.
                cartRequest = CartDM.getInstance().updateCartItem(mCartItemId, createCartItemFromSelections())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> swipeRefresh.setRefreshing(true))
                        .doOnTerminate(this::hideBusy)
                        .subscribe(
                                (o) -> {
                                    itemAdded(o);
                                },
                                (o) -> {
                                    showAddToCartErrorDialog(o);
                                }
                        );
            }
        }
    }

    /**
     * Choices are checked again before closing. Edit mode and coupon flows return the response's
     * cart to the caller. The label is saved so handleItemLoaded can offer it to a guest next
     * time. If validation fails, the screen stays open and the button is enabled again.
     */
    final void itemAdded(CartItemResponse response) {
        if (validOptions()) {
            if (mMode == Mode.NEW) {
                Toast.makeText(this, getString(R.string.item_added), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.item_updated), Toast.LENGTH_LONG).show();
            }

            Bundle bundle = getIntent().getExtras();
            if (mMode == Mode.EDIT || (bundle != null && bundle.containsKey(COUPON))) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(CART, response.cart);
                setResult(Activity.RESULT_OK, resultIntent);
            }

            String savedLabelFor = labelForTxt.getText().toString();
            Label.save(this, savedLabelFor);

            finish();
        } else {
            addToCartBtn.setEnabled(true);
            Toast.makeText(this, R.string.needs_further_customization, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * HTTP 404 and 422 responses get specific messages, and in a group order a 404 also offers
     * leaving the order. Other HTTP codes get only the title. Non-HTTP failures mention
     * connectivity. Retry calls addToCart again, and any exception while building the dialog is
     * reported.
     */
    final void showAddToCartErrorDialog(final Throwable throwable) {
        try {
            addToCartBtn.setEnabled(true);
            final Cart cart = CartDM.getInstance().getCart(mRestaurantId);

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Uh oh!");

            if (throwable instanceof RetrofitError && ((RetrofitError) throwable).getKind() == RetrofitError.Kind.HTTP) {

                RetrofitError errorResponse = (RetrofitError) throwable;
                if (errorResponse.getResponse().code() == 404) {
                    if (cart != null && cart.groupOrder) {
                        builder.setMessage("Sorry, we can't find that cart. Maybe the order was already placed or has been cancelled?").setNegativeButton("Grab noms on your own", (dialog, which) -> {
                            dialog.dismiss();
                            leaveOrder();
                        });
                    } else {
                        builder.setMessage("Sorry, we can't find that cart.").setNegativeButton("Cancel", null);
                    }
                } else if (errorResponse.getResponse().code() == 422) {
                    builder.setMessage("Sorry, there's something wrong with how you customized that item.").setNegativeButton("Cancel", null);
                }
            } else {
                builder.setMessage("Looks like we’re having trouble adding your item to the cart. " + (AndroidUtil.hasConnectivity(this) ? "Please try again" : "Please check your Internet connection and try again.")).setNegativeButton("Cancel", null);
            }

            builder.setPositiveButton("Retry", (dialog, which) -> {
                addToCart();
                dialog.dismiss();
            });

            builder.show();
        } catch (Exception e) {
            ErrorUtil.notify("Error with add to cart dialog error", e);
        }
    }




    /**
     * Removes the locally held cart for this restaurant and starts the discovery screen fresh.
     */
    private void leaveOrder() {
        Cart cart = CartDM.getInstance().getCart(mRestaurantId);
        CartDM.getInstance().removeCart(cart.id);
        ActivityDirector.startDiscoveryFresh(this);
    }

    @Override
    public String getPageType() {
        // Page type reported to the base activity for this screen.
        return "menu-item";
    }

    @Override
    public String getPageUrlPostFix() {
        // The page suffix is the menu item id, so each item gets its own page value.
        return Long.toString(menuItemId);
    }
}
