/*
 * Shows one restaurant's menu. The launching intent carries a name and an id-or-slug. onCreate
 * wires the toolbar, hero header, tab pager and cart bar, then updateMenu zips the menu fetch with
 * the cart/restaurant lookup and delivers the pair to handleMenuUpdate or handleMenuUpdateError on
 * the main thread. The restaurant field is cached while the menu stream emits, and the cart bar,
 * item taps, favorite and group-order actions read it afterwards. hasContent and favorited decide
 * the options-menu items, and invalidateOptionsMenu re-runs onPrepareOptionsMenu after either
 * changes.
 */
package com.velralor.android.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.velralor.android.activities.GroupOrderActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.CartDM;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.MenuDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Cart;
import com.velralor.android.models.Item;
import com.velralor.android.models.MenuCategory;
import com.velralor.android.models.MenuVisibility;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.Restaurant;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.rx.EmptySubscriber;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.transformations.CircleOutlineTransformation;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.responses.CartRestaurantResponse;
import com.velralor.android.ui.dialogs.SignUpDialogFragment;
import com.velralor.android.ui.grouporder.StartGroupOrderActivity;
import com.velralor.android.ui.support.hero.HeroScrollController;
import com.velralor.android.ui.support.hero.HeroTabParent;
import com.velralor.android.ui.support.hero.HeroTabsAdapter;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the HeroTabParent for its tabs: it hands out the tabs adapter, reloads on requestRefresh
 * and receives cell clicks; the group-order base class gets the restaurant id once a menu loads.
 */
public class MenuActivity extends GroupOrderActivity implements HeroTabParent
{
	// State & Instance Members
	private MenuTabsAdapter tabsController;
	/**
	 * Either a numeric id in string form or a slug; passed unchanged to both the menu and cart
	 * lookups and returned as the page URL postfix.
	 */
	private String rrIdOrSlug;

	// View Members
	private ImageView heroImage;
	private ImageView rrLogo;
	private TextView rrNameTxt;
	private TextView rrStatusTxt;
	private TextView itemCountTxt;
	private Button viewCartBtn;

	// Adapter pieces and parts
	private HeroScrollController scrollController;
	private SlidingTabLayout slidingTabs;
	/**
	 * Turns true only when a load returns at least one category and is never reset, so a later
	 * empty refresh keeps search and favorite visible.
	 */
	private boolean hasContent = false;
	private View rrHourInfoTxt;

	// Extras
	public static final String RR_NAME = "rrName";
	public static final String RR_ID_OR_SLUG = "rrIdOrSlug";

	// Internal caches
	private Restaurant restaurant;
	/**
	 * Read from the cart/restaurant response on each load and flipped at once by the favorite
	 * toggles, before their request finishes.
	 */
	private boolean favorited = false;
	/**
	 * When true, both Up and Back simply finish this activity instead of the default navigation.
	 */
	private boolean fromCat;
	/** The menu load, ended when the screen is destroyed. */
	private Subscription menuLoad;

	public static Intent getStartIntent(Context context, com.velralor.android.models.v2.Restaurant restaurant) {
		return getStartIntent(context, restaurant.getName(), restaurant.getId());
	}

	public static Intent getStartIntentFromCategory(Context context, com.velralor.android.models.v2.Restaurant restaurant) {
		Intent intent = getStartIntent(context, restaurant.getName(), restaurant.getId());
		// The key must match the literal read in onCreate, which defaults to false when it is
		// absent.
		intent.putExtra("fromCat", true);
		return intent;
	}

	public static Intent getStartIntent(Context context, String restaurantName, long restaurantId) {
		// Numeric ids become their decimal string, e.g. 42 becomes "42", so every entry point
		// fills the same RR_ID_OR_SLUG extra.
		return getStartIntent(context, restaurantName, Long.toString(restaurantId));
	}

	public static Intent getStartIntent(Context context, String restaurantName, String restaurantSlug) {
		Intent intent = new Intent(context, MenuActivity.class);
		intent.putExtra(RR_NAME, restaurantName);
		intent.putExtra(RR_ID_OR_SLUG, restaurantSlug);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// Get the extras
		rrIdOrSlug = super.getIntent().getStringExtra(RR_ID_OR_SLUG);
		String rrName = super.getIntent().getStringExtra(RR_NAME);
		fromCat = super.getIntent().getBooleanExtra("fromCat", false);

		// Toolbar crap and stuff
		Toolbar toolbar = (Toolbar) super.findViewById(R.id.menu_toolbar);
		super.setSupportActionBar(toolbar);
		ActionBar ab = this.getSupportActionBar();
		if (ab != null)
			ab.setDisplayHomeAsUpEnabled(true);
		super.setTitle("");
		// Title starts fully transparent while the hero is expanded
		toolbar.setTitleTextColor(0x00FFFFFF);

		// Add toolbar evelation
		ViewCompat.setElevation(super.findViewById(R.id.header), getResources().getDimension(R.dimen.toolbar_elevation));

		// Instantiate the custom ViewPager's controller.
		ViewPager pager = (ViewPager) super.findViewById(R.id.pager);
		// The adapter starts without categories; handleMenuUpdate or the error path fills it and
		// calls swapAdapters.
		tabsController = new MenuTabsAdapter(super.getSupportFragmentManager(), this, null);
		pager.setAdapter(tabsController);

		// Fade the toolbar title in as the hero collapses
		scrollController = new HeroScrollController(this, resid -> super.findViewById(resid), tabsController, true, transparency -> {
			// Alpha falls as transparency rises: at 0.25 the alpha is (int)(255 * 0.75) = 191, at
			// 1 it is 0 and the title is hidden.
			int alpha = (int) (255 * (1 - transparency));
			toolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
		});

		// Tab indicator stays transparent until the menu is loaded
		slidingTabs = (SlidingTabLayout) super.findViewById(R.id.sliding_tabs);
		slidingTabs.setSelectedIndicatorColors(0x00ffffff);

		// Hero header views
		rrLogo = (ImageView) super.findViewById(R.id.menu_rr_logo);
		rrNameTxt = (TextView) super.findViewById(R.id.hero_promo_title);
		if (!TextUtils.isEmpty(rrName))
			rrNameTxt.setText(rrName.trim());

		// Different text for different purposes
		rrStatusTxt = (TextView) super.findViewById(R.id.hero_promo_desc);
		rrHourInfoTxt = super.findViewById(R.id.menu_hours_info);
		rrHourInfoTxt.setVisibility(View.GONE);
		itemCountTxt = (TextView) super.findViewById(R.id.menu_item_count);
		viewCartBtn = (Button) super.findViewById(R.id.menu_view_cart);
		// restaurant is null until the first load, but the button stays disabled until
		// updateBottomToolbar finds a cart for it.
		viewCartBtn.setOnClickListener((view) -> ActivityDirector.startCart(MenuActivity.this, restaurant));
		viewCartBtn.setEnabled(false);

		// Hero image
		heroImage = (ImageView) super.findViewById(R.id.hero_image);

		// Initiate an update
		updateMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Update the cart
		if (restaurant != null) {
			updateBottomToolbar();
			setSlug(restaurant);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ending the load here keeps handleMenuUpdate and handleMenuUpdateError from touching
		// views after the activity is gone.
		if (menuLoad != null) {
			menuLoad.unsubscribe();
		}

		// Unhook from the data model
		MenuDM.getInstance().clearLastRR();
	}

	@Override
	protected void groupOrderCartChanged() {
		// Refreshes the local cart for this restaurant from the server and then redraws the item
		// count; errors are swallowed, so a failed refresh leaves the old count showing.
		Cart localCart = CartDM.getInstance().getCart(restaurant.id);
		if(localCart != null) {
			CartDM.getInstance().refreshCart(localCart).observeOn(AndroidSchedulers.mainThread()).subscribe(cart -> {
				updateBottomToolbar();
			}, throwable -> { });
		}
	}

	private void updateMenu()
	{
		// Without a chosen ready time the menu is filtered for the current moment.
		DateTime requestedTime = StateDM.getInstance().getReadyTime() == null ? DateTime.now() : StateDM.getInstance().getReadyTime();
		final OrderType orderType = StateDM.getInstance().getOrderType();

		// Both doOnNext steps run before map, so the restaurant is cached before scrubCategories
		// filters its categories by order type and time; handleMenuUpdate relies on that cached
		// field.
		Observable<List<MenuCategory>> getMenu = MenuDM.getInstance().getMenu(rrIdOrSlug)
				.doOnNext(restaurant -> setSlug(restaurant))
				.doOnNext(restaurant -> this.restaurant = restaurant)
				.map(restaurant ->  restaurant.scrubCategories(orderType, requestedTime));

		// When the server cart's orderType string differs from the current order type's lowercased
		// toString, the cart is first updated to the current type and the response is rebuilt
		// around the updated cart; otherwise the response passes through.
		Observable<CartRestaurantResponse> getCartRRInfo = CartDM.getInstance().getCartByRestaurant(rrIdOrSlug).flatMap(cartRestaurantResponse -> {
			if (cartRestaurantResponse.getCart() != null && !cartRestaurantResponse.getCart().orderType.equals(StateDM.getInstance().getOrderType().toString().toLowerCase(Locale.US)))
				return CartDM.getInstance().updateCartOrderType(cartRestaurantResponse.getCart(), StateDM.getInstance().getOrderType())
		             .flatMap(cart -> Observable.just(new CartRestaurantResponse(cartRestaurantResponse, cart)));
			else
				return Observable.just(cartRestaurantResponse);
		});

		// zip emits only once both sources have produced a value, and an error from either goes to
		// handleMenuUpdateError. Each call replaces menuLoad, and onDestroy ends the one stored.
		menuLoad = Observable.<List<MenuCategory>, CartRestaurantResponse, Pair<List<MenuCategory>, CartRestaurantResponse>>
				zip(getMenu, getCartRRInfo, (categories, cartRRInfo) ->  new Pair<>(categories,cartRRInfo))
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(() -> tabsController.setRefreshing(true))
				.subscribe(menuCartPair -> handleMenuUpdate(menuCartPair),
						throwable -> handleMenuUpdateError(throwable));
	}

	final void setSlug(Restaurant restaurant) {
		if(restaurant != null)
			AnalyticsUtil.setSlug(this, restaurant.marketSlug);
	}

	final void handleMenuUpdate(Pair<List<MenuCategory>, CartRestaurantResponse> menuCartPair) {
		// A restaurant with a mobile redirect URL closes the screen without showing its menu.
		if(!TextUtils.isEmpty(restaurant.mobileRedirectUrl)) {
			finish();
			return;
		}

		// Stop loading
		tabsController.setRefreshing(false);
		tabsController.setHasError(false);

		// Get the values and update state
		List<MenuCategory> categories = menuCartPair.first;
		CartRestaurantResponse cartRRInfo = menuCartPair.second;
		favorited = cartRRInfo.isFavorite();
		// An empty category list leaves the adapter's previous categories and hasContent
		// unchanged, and the tab indicator keeps its previous colour.
		if(categories.size() > 0) {
			slidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.tab_selector_red));
			tabsController.setCategories(categories);
			hasContent = true;
		}

		// Swap the adapters
		scrollController.setTabsContoller(tabsController);
		// Called after setCategories so the rebuilt pages show the new categories.
		tabsController.swapAdapters();

		// Load images
		String logo = TextUtils.isEmpty(restaurant.logo) ? "http://cdn.example/restaurant-logos/null.png" : restaurant.logo;
		String color = "#ffffff";
		NetworkModule.picasso(getApplication()).load(logo).transform(new CircleOutlineTransformation(rrLogo.getLayoutParams().height, Color.parseColor(color))).into(rrLogo);

		// Update texts
		super.setTitle(restaurant.name);
		rrNameTxt.setText(restaurant.name);
		rrHourInfoTxt.setVisibility(View.VISIBLE);
		super.findViewById(R.id.layout_hero_promo).setOnClickListener((o)-> {
			// Create the full hours intent
			Intent intent = new Intent(MenuActivity.this, HoursInfoActivity.class);
			super.startActivity(intent);
		});

		// Uses the same ready-time fallback and order type as the request, so the status text
		// matches the filtered categories.
		DateTime timeSelected = StateDM.getInstance().getReadyTime() == null ? DateTime.now() : StateDM.getInstance().getReadyTime();
		OrderType orderType = StateDM.getInstance().getOrderType();
		rrStatusTxt.setText(restaurant.getAvailableTimeRange(timeSelected, orderType));

		// Load up the background image, falling back to Street View
		if (!TextUtils.isEmpty(restaurant.mobileBackgroundImageUrl))
			NetworkModule.picasso(getApplication()).load(restaurant.mobileBackgroundImageUrl).placeholder(heroImage.getDrawable()).into(heroImage);
		else
			NetworkModule.picasso(getApplication())
					.load(String.format(Locale.US, "https://maps.googleapis.com/maps/api/streetview?location=%f,%f&size=640x420",
							restaurant.latitude,
							restaurant.longitude)
					).placeholder(heroImage.getDrawable()).into(heroImage);

		// Update base class
		mRestaurantId = restaurant.id;
		super.subscribeToPusher();

		// Update the bottom toolbar for cart info
		updateBottomToolbar();

		// Recreate the options menu to reflect favorite state
		super.invalidateOptionsMenu();
	}

	/**
	 * With a cached restaurant the loaded menu stays on screen and a snackbar reports the failure,
	 * its wording chosen by connectivity; with no restaurant yet the tabs switch to an error
	 * state. Any exception while handling is reported and the screen closes.
	 */
	final void handleMenuUpdateError(Throwable throwable) {
		try {
			// Stop the swirly
			tabsController.setRefreshing(false);

			// If we have a menu up, show a snackbar
			if (restaurant != null) {
				// Show a snackbar
				if (AndroidUtil.hasConnectivity(MenuActivity.this))
					Snackbar.make(super.findViewById(android.R.id.content), "Welp, couldn't refresh. Try again.", Snackbar.LENGTH_LONG).show();
				else
					Snackbar.make(super.findViewById(android.R.id.content), "Internet connection lost. Try again.", Snackbar.LENGTH_LONG).show();
			} else {
				tabsController.setCategories(null);
				tabsController.setHasError(true);
				tabsController.swapAdapters();
			}
		} catch (Exception e) {
			// Fail!
			ErrorUtil.notify("Unknown issue in Menu error handling", e);
			finish();
		}
	}

	private void updateBottomToolbar()
	{
		// A missing cart or a cart with null items counts as zero and disables the cart button;
		// otherwise e.g. 3 items shows "3 Items".
		Cart localCart = CartDM.getInstance().getCart(restaurant.id);
		if (localCart != null && localCart.items != null) {
			itemCountTxt.setText(String.format("%d Items", localCart.getTotalItems()));
			viewCartBtn.setEnabled(true);
		} else {
			itemCountTxt.setText(String.format("%d Items", 0));
			viewCartBtn.setEnabled(false);
		}
	}

	@Override
	public HeroTabsAdapter getHeroTabsAdapter()
	{
		return tabsController;
	}

	@Override
	public void requestRefresh()
	{
		updateMenu();
	}

	@Override
	public void onItemClick(final Cell cell)
	{
		// Only menu item cells carry an Item, and only AVAILABLE items open customization.
		if (cell.getDataType() == MenuTabsAdapter.MENU_ITEM_VIEW_HOLDER) {
			Item item = (Item) cell.getData();
			if(item.getMenuVisibility() == MenuVisibility.AVAILABLE)
				ActivityDirector.startNewItemCustomization(this, restaurant, item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Search and favorite follow hasContent; the favorite icon is filled and tinted only while
		// favorited.
		menu.findItem(R.id.menu_search).setVisible(hasContent).setEnabled(hasContent);
		menu.findItem(R.id.menu_group_order).setVisible(showGroupOrder()).setEnabled(showGroupOrder());
		menu.findItem(R.id.menu_favorite).setVisible(hasContent).setEnabled(hasContent).setIcon(favorited ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_border_white_24dp);
		if(favorited)
			menu.findItem(R.id.menu_favorite).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.favorite_star), PorterDuff.Mode.SRC_IN);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * restaurant is cached before hasContent can turn true, so the null branch always returns
	 * false.
	 */
	private boolean showGroupOrder() {
		boolean ret = false;
		if(restaurant != null) {
			// setup the checks
			Cart localCart = CartDM.getInstance().getCart(restaurant.id);
			// Inside an existing group order only its organizer sees the action; otherwise it
			// needs the restaurant to accept group orders and a loaded menu.
			if(localCart != null && localCart.groupOrder) {
				ret = hasContent && restaurant.groupOrdersAccepted && localCart.isOrganizer(AccountPersist.getInstance().getCustomer());
			} else {
				ret = restaurant.groupOrdersAccepted && hasContent;
			}
		} else {
			ret = hasContent;
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled cases fall through to return true; default and Up without fromCat defer to the
		// base class.
		switch (item.getItemId()) {
			case R.id.menu_group_order: {
				// Signed-out users get the sign-up dialog instead of the action.
				if (AccountPersist.getInstance().isAuthenticated()) {
					startGroupOrder();
				} else {
					SignUpDialogFragment.showDialog(super.getSupportFragmentManager(), "Got a lot of mouths to feed? Group ordering makes it easy to get your friends in on the action! Log in or sign up to get the party started!");
				}
				break;
			}
			case R.id.menu_search:
			{
				Intent searchIntent = new Intent(this, MenuSearchActivity.class);
				super.startActivity(searchIntent);

				// Fade transition
				super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
			case R.id.menu_favorite: {
				if(AccountPersist.getInstance().isAuthenticated()) {
					// Toggles against the current favorited value, which the toggle methods flip
					// immediately.
					if(!favorited)
						favoriteRestaurant(restaurant.id);
					else
						unfavoriteRestaurant(restaurant.id);
				} else {
					SignUpDialogFragment.showDialog(super.getSupportFragmentManager(), "You can favorite restaurants to gain access to them quickly. Log in or sign up to start favoriting!");
				}
				break;
			}
			case android.R.id.home: {
				if (fromCat)
					finish();
				else return super.onOptionsItemSelected(item);
				break;
			}
			default :
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Mirrors Up handling so both exits behave the same when opened from a category.
		if (fromCat)
			finish();
		else
			super.onBackPressed();
	}

	private void startGroupOrder() {
		Intent intent = new Intent(this, StartGroupOrderActivity.class);
		// StartGroupOrderActivity receives the restaurant as the "rrID" long and "rrName" string
		// extras.
		intent.putExtra("rrID", restaurant.id);
		intent.putExtra("rrName", restaurant.name);
		startActivity(intent);
	}

	private void favoriteRestaurant(long restaurantId) {
		// The icon updates before the request; its result is not observed, so favorited stays as
		// set here until the next load reads it from the server.
		favorited = true;
		super.invalidateOptionsMenu();
		DiscoveryDM.getInstance()
				.favoriteRestaurant(restaurantId)
				.subscribe(EmptySubscriber.<Object>emptySubscriber());
	}

	private void unfavoriteRestaurant(long restaurantId) {
		// Same immediate update as favoriteRestaurant, in the other direction.
		favorited = false;
		super.invalidateOptionsMenu();
		DiscoveryDM.getInstance()
				.unfavoriteRestaurant(restaurantId)
				.subscribe(EmptySubscriber.<Object>emptySubscriber());
	}

	@Override
	public String getPageUrlPostFix() {
		// Returns the raw id or slug from the intent, whether or not the menu has loaded.
		return rrIdOrSlug;
	}

}
