/*
 * Shows the discovery screen: a tabbed ViewPager of restaurant lists, a promoted "hero" banner,
 * and a toolbar with the saved address and order time. updateDiscovery reads the saved address,
 * order type and ready time from StateDM, resolves the address through AddressDM and passes time,
 * type, latitude and longitude to a DiscoveryDM loader. That loader is getRestaurants on resume
 * and refreshRestaurants after an address, order or auth change. Each DiscoveryContent result goes
 * to the tabs adapter, the banner, the options menu and analytics, then either redirects or shows
 * the tabs. The toolbar and hero views are bound in onActivityCreated, before onResume first calls
 * updateDiscovery, which writes to them.
 */
package com.velralor.android.ui.discovery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velronor.metrics.bloodhound.data.WidgetContent;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AddressDM;
import com.velralor.android.data.DiscoveryDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.Address;
import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.PromotedContent;
import com.velralor.android.models.PromotedContentCoupon;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.base.BaseNavFragment;
import com.velralor.android.ui.home.HomeActivity;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.support.hero.HeroScrollController;
import com.velralor.android.ui.support.hero.HeroTabParent;
import com.velralor.android.ui.support.hero.HeroTabsAdapter;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.BloodhoundException;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func4;

public class DiscoveryFragment extends BaseNavFragment implements HeroTabParent {

	/**
	 * Holds the one in-flight discovery load. updateDiscovery unsubscribes any earlier load before
	 * starting a new one, and finallyDo sets this back to null.
	 */
	private Subscription discoverySubscription;
	/**
	 * Live only between onResume and onPause, so auth changes trigger refreshes only while the
	 * fragment is resumed.
	 */
	private Subscription authSub;
	/**
	 * Reset on every onResume. It is set after the first "Discovery" screen view, sent from
	 * sendSlugToGA on success or from handleError on failure, so both paths together send one per
	 * resume.
	 */
	private boolean slugHasBeenSent;

	private TextView addressTxt;
	private TextView deliveryTxt;
	/**
	 * True once any discovery content has arrived. It shows the search menu item and makes
	 * handleError show a snackbar over the existing list instead of the error state.
	 */
	private boolean hasContent;

	private DiscoveryTabsAdapter tabsController;
	private HeroScrollController scrollController;

	private View heroLayout;
	private TextView heroName;
	private TextView heroTitle;
	private ImageView heroImage;

	/** Does the app think we're authenticated? */
	private boolean isAuthed;

	private final Widget discoveryTabsWidget = new Widget( "discovery-tabs" );
	private final Widget promotedContentWidget  = new Widget( "promoted-content" );
	/**
	 * Content of the latest banner impression, reused by the banner's click events so clicks carry
	 * the same content as the impression.
	 */
	private WidgetContent promotedContentWidgetContent;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
		// called.
		this.setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discovery, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		ViewCompat.setElevation(view.findViewById(R.id.header), getResources().getDimension(R.dimen.toolbar_elevation));

		// Uses the child fragment manager because the pages are fragments nested in this one.
		tabsController = new DiscoveryTabsAdapter(getActivity(), getChildFragmentManager());

		final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

		pager.setAdapter(tabsController);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {

				// Logs a VIEW event tagged with the tab's title each time the user settles on a
				// tab.
				Bloodhound.createEvent("VIEW", discoveryTabsWidget, tabsController.getPageTitle(position).toString());

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		// Opens on the second tab (index 1) rather than the first.
		pager.setCurrentItem(1);

		// Passes findViewById as a lookup function so the controller can locate the hero and tab
		// views inside this fragment's layout.
		scrollController = new HeroScrollController(getActivity(), view::findViewById, tabsController);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		getBaseUpdateToolbar().updateToolbarBackground(R.drawable.toolbar_background);
		getBaseUpdateToolbar().setToolbarScrimVisible(false);
		// Replaces the toolbar content with the discovery layout. The address and delivery labels
		// live in that inflated view, not in the fragment's own layout.
		View insetView = getBaseUpdateToolbar().updateToolbarContent(R.layout.toolbar_home_discovery_normal);
		addressTxt = (TextView) insetView.findViewById(R.id.discovery_ab_address_txt);
		deliveryTxt = (TextView) insetView.findViewById(R.id.discovery_ab_delivery_txt);
		heroLayout = getView().findViewById(R.id.layout_hero_promo);
		heroName = (TextView) getView().findViewById(R.id.discovery_hero_name);
		heroTitle = (TextView) getView().findViewById(R.id.discovery_hero_title);
		heroImage = (ImageView) getView().findViewById(R.id.discovery_hero_image);

		// Tapping anywhere on the toolbar content opens the order-info screen, whose result is
		// handled under ORDER_INFO.
		insetView.setOnClickListener(this::changeAddressOrder);
		// Snapshot compared against later auth-change emissions in onResume.
		isAuthed = AccountPersist.getInstance().isAuthenticated();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Non-OK results are passed to super. OK results with any other request code are ignored.
		if(resultCode == Activity.RESULT_OK) {

			if(requestCode == ActivityDirector.SEARCH_ADDRESS) {

				// A new address was chosen in the search screen, so the load bypasses cached data.
				requestRefresh();

			} else if(requestCode == ActivityDirector.ORDER_INFO) {

				Bloodhound.createEvent( "CHANGE", new Widget( "changed-address" ) );


				DateTime newReadyTime = null;
				String newDateStr = data.getStringExtra("orderup.orderinfo.NEW_TIME");

				// A missing NEW_TIME extra leaves the time null, which updateDiscovery shows as
				// "ASAP".
				if(newDateStr != null) {
					newReadyTime = ISODateTimeFormat.dateTime().withLocale(Locale.US).parseDateTime(newDateStr);
				}

				Address newAddress = data.getParcelableExtra("orderup.orderinfo.NEW_ADDR");
				OrderType newOrderType = (OrderType) data.getSerializableExtra("orderup.orderinfo.NEW_ORDER_TYPE");

				StateDM.getInstance().setReadyTime(newReadyTime);

				if(newAddress != null) {
					// Only a supplied address replaces the saved one. Otherwise the previous
					// address stays.
					StateDM.getInstance().saveAddress(new SuperAddress(newAddress));
				}

				StateDM.getInstance().setOrderType(newOrderType);

				// Clears the lists and any error state so the tabs start empty before the refresh.
				// With hasContent false, a failed refresh shows the error state, not a snackbar.
				hasContent = false;
				tabsController.updateRRs(null);
				tabsController.setHasError(false);
				tabsController.swapAdapters();
				updateDiscovery(DiscoveryDM.getInstance()::refreshRestaurants);

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets the next successful load or error send the screen view again.
		slugHasBeenSent = false;
		updateDiscovery(DiscoveryDM.getInstance()::getRestaurants);

		// The filter drops emissions that match the known state. Only a real login or logout
		// updates isAuthed and forces a refresh.
		authSub = AccountPersist.getInstance().getAuthChange()
				.observeOn( AndroidSchedulers.mainThread() )
				.filter( isAuth -> isAuthed != isAuth )
				.subscribe( isAuth -> {
					isAuthed = isAuth;
					updateDiscovery( DiscoveryDM.getInstance()::refreshRestaurants );
				} );

	}

	@Override
	public void onPause() {

		super.onPause();
		if (authSub != null) {
			authSub.unsubscribe();
			authSub = null;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_home_discovery, menu);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The search item stays hidden and disabled until content has loaded. updateABMenu
		// invalidates the menu so this runs again.
		if(menu.findItem(R.id.home_discovery_search) != null) {
			menu.findItem(R.id.home_discovery_search).setVisible(hasContent).setEnabled(hasContent);
		}

		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			case R.id.home_discovery_search:
				getActivity().startActivity(new Intent(getActivity(), DiscoverySearchActivity.class));
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onDestroyView() {
		// Stops the pending load so its callbacks don't reach the released views, and cancels any
		// image load still targeting heroImage.
		if(discoverySubscription != null) {
			discoverySubscription.unsubscribe();
			discoverySubscription = null;
		}
		NetworkModule.picasso(getActivity().getApplication()).cancelRequest(heroImage);

		super.onDestroyView();
	}

	final void changeAddressOrder(View view) {
		ActivityDirector.startOrderInfo(getActivity(), this::startActivityForResult);
	}

	@Override
	public void requestRefresh() {
		updateDiscovery(DiscoveryDM.getInstance()::refreshRestaurants);
	}

	/**
	 * Takes the loader as a function of (readyTime, orderType, latitude, longitude). With no saved
	 * address it only shows a dialog that opens the address search, and cancelling that dialog
	 * finishes the activity.
	 */
	private void updateDiscovery( Func4<DateTime, OrderType, Double, Double, Observable<DiscoveryContent>> observableFactory ) {

		SuperAddress savedAddress = StateDM.getInstance().getSavedAddress();

		if(savedAddress == null) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Address needed")
					.setMessage("Set an address so we can show you your town’s best eats.")
					.setPositiveButton("Set an address", (dialog, which) -> ActivityDirector.startSearchAddress(getActivity(), this::startActivityForResult, SearchAddressActivity.SET_ADDRESS))
					.setOnCancelListener(di -> getActivity().finish())
					.show();
		} else {

			addressTxt.setText( savedAddress.toString() );

			String orderTypeStr;
			if(StateDM.getInstance().getOrderType() == OrderType.DELIVERY) {
				orderTypeStr = "Delivery";
			} else {
				orderTypeStr = "Takeout";
			}

			DateTime readyTime = StateDM.getInstance().getReadyTime();
			if(readyTime == null) {
				deliveryTxt.setText(orderTypeStr + ": ASAP");
			} else {
				// Formats the time as weekday and 12-hour clock, e.g. a Friday at 18:30 shows
				// "Delivery: Friday, 6:30 PM".
				deliveryTxt.setText(orderTypeStr + ": " + readyTime.toString("EEEE, h:mm a"));
			}
			// Drops any earlier load so results from an outdated address or time can't arrive
			// after the new one.
			if(discoverySubscription != null) {
				discoverySubscription.unsubscribe();
				discoverySubscription = null;
			}

			// updateRRs runs before observeOn, on whatever thread the loader emits. Every later
			// step runs on the main thread, in order: banner, menu, analytics, then the
			// subscriber. The refresh spinner is shown on subscribe and hidden in finallyDo on
			// completion, error or unsubscribe.
			discoverySubscription = AddressDM.getInstance().setAddress()
					.flatMap( address -> observableFactory
							.call( readyTime,
									StateDM.getInstance().getOrderType(),
									address.getLatitude(),
									address.getLongitude() ) )
					.doOnNext( tabsController::updateRRs )
					.observeOn( AndroidSchedulers.mainThread() )
					.doOnSubscribe( () -> getActivity().runOnUiThread( () -> tabsController.setRefreshing( true ) ) )
					.finallyDo( () -> {
						getActivity().runOnUiThread( () -> tabsController.setRefreshing( false ) );
						discoverySubscription = null;
					} )
					.doOnNext( this::updatePromoContent )
					.doOnNext( this::updateABMenu )
					.doOnNext( this::sendSlugToGA )
					.subscribe( dc -> {
						// A webview URL wins over a mobile redirect URL. Either one swaps this
						// fragment for a RedirectFragment; the redirect case also passes button
						// links and labels. Otherwise the error flag is cleared and the loaded
						// lists are shown.
						if(!TextUtils.isEmpty(dc.getWebviewUrl())) {
							RedirectFragment frag = new RedirectFragment();
							Bundle args = new Bundle();
							args.putString("webview_url", dc.getWebviewUrl());
							frag.setArguments(args);
							((HomeActivity)getActivity()).replaceFragment(frag);
						} else if(!TextUtils.isEmpty(dc.getMobileRedirectUrl())) {
							RedirectFragment frag = new RedirectFragment();
							Bundle args = new Bundle();
							args.putString("webview_url", dc.getMobileRedirectUrl());
							args.putString("app_btn", dc.getAndroidButtonUrl());
							args.putString("order_web_btn", dc.getMobileWebUrl());
							args.putString("app_btn_text", dc.getButtonText());
							args.putString("order_web_btn_text", dc.getMobileWebText());
							frag.setArguments(args);
							((HomeActivity)getActivity()).replaceFragment(frag);

						} else {
							tabsController.setHasError(false);
							tabsController.swapAdapters();
						}
					}, this::handleError );
		}

	}

	@Override
	public HeroTabsAdapter getHeroTabsAdapter() {
		return tabsController;
	}

	@Override
	public void onItemClick(Cell cell) {

		// Restaurant cells open the restaurant's menu
		if(cell.getDataType() == DiscoveryTabsAdapter.RESTAURANT_VIEW_TYPE) {
			// Cells of any other data type are ignored here.
			ActivityDirector.showMenu(getActivity(), (Restaurant) cell.getData());
		}
	}

	final void updateABMenu( DiscoveryContent discoveryContent ) {
		// Marks content as present so the refreshed menu shows the search item.
		hasContent = true;
		getActivity().invalidateOptionsMenu();
	}

	final void handleError( Throwable err ) {

		err.printStackTrace();

		// Still reports the screen view on failure, but without setting a market slug, since no
		// content arrived.
		if(!slugHasBeenSent) {
			AnalyticsUtil.sendScreenView("Discovery");
			slugHasBeenSent = true;
		}

		ErrorUtil.notify(err);

		// With content already shown, the old lists stay and a snackbar picks its message by
		// connectivity. With no content, the lists are cleared and the tabs show the error state.
		if(hasContent) {

			if(AndroidUtil.hasConnectivity(getActivity())) {
				Snackbar.make(getView(), "Ruh roh, something went wrong while refreshing. Try again.", Snackbar.LENGTH_LONG).show();
			} else {
				Snackbar.make(getView(), "Where’d the internet go?. Check your settings and try again.", Snackbar.LENGTH_LONG).show();
			}
		} else {
			tabsController.updateRRs(null);
			tabsController.setHasError(true);
			tabsController.swapAdapters();
		}

	}

	final void updatePromoContent( DiscoveryContent discoveryContent ) {

		// With no content or no promotion, the banner reverts to the default background with empty
		// text and no click action.
		if( discoveryContent == null
				|| discoveryContent.getPromotedContent() == null ) {

			// Using the current drawable as the placeholder keeps the old image visible while the
			// new one loads.
			NetworkModule.picasso(getActivity().getApplication()).load(R.drawable.material_background).placeholder( heroImage.getDrawable() ).into( heroImage );
			heroName.setText("");
			heroTitle.setText("");
			heroLayout.setOnClickListener(null);

		} else {

			// An empty image URL leaves whatever image the banner already shows.
			if( !TextUtils.isEmpty( discoveryContent.getPromotedContent().getMobileImageUrl() ) ) {
				NetworkModule.picasso(getActivity().getApplication())
						.load(discoveryContent.getPromotedContent().getMobileImageUrl())
						.placeholder(heroImage.getDrawable())
						.into(heroImage);
			}

			// Any exception while building or logging the impression falls back to "unknown"
			// content and is reported wrapped in BloodhoundException, so the banner still gets its
			// text and click handler.
			try {
				promotedContentWidgetContent = buildWidgetContent(discoveryContent.getPromotedContent());
				Bloodhound.createImpression().addWidget(promotedContentWidget).addContent(promotedContentWidgetContent);
			} catch(Exception err) {
				promotedContentWidgetContent = new WidgetContent("unknown");
				ErrorUtil.directNotify(new BloodhoundException(err));
			}


			heroName.setText(discoveryContent.getPromotedContent().getTitle());
			heroTitle.setText(discoveryContent.getPromotedContent().getCaption());

			// The click handler reads the current content from DiscoveryDM at click time, not the
			// content this method received. Each known type logs a CLICK event, then navigates.
			// Other type values do nothing, and any exception is reported without crashing.
			heroLayout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						DiscoveryContent content = DiscoveryDM.getInstance().getCurrentDiscoveryContent();

						if (content != null) {
							PromotedContent pc = content.getPromotedContent();
							if (pc != null) {
								// 0 = item, 1 = restaurant, 2 = coupon, 3 = restaurant list, 4 = announcement
								switch (pc.getType()) {
									case 0:
										Bloodhound.createEvent("CLICK", promotedContentWidget, promotedContentWidgetContent);
										ActivityDirector.showItem(getActivity(), pc.getRestaurantId(), pc.getItemId());
										break;
									case 1:
										Bloodhound.createEvent("CLICK", promotedContentWidget, promotedContentWidgetContent);
										ActivityDirector.showMenu(getActivity(), pc.getRestaurantId());
										break;
									case 2:
										Bloodhound.createEvent("CLICK", promotedContentWidget, promotedContentWidgetContent);
										handleCoupon(pc.getCoupon());
										break;
									case 3:
										Bloodhound.createEvent("CLICK", promotedContentWidget, promotedContentWidgetContent);
										ActivityDirector.showPromoRRs(getActivity(), pc.getRestaurantIds());
										break;
									case 4:
										Bloodhound.createEvent("CLICK", promotedContentWidget, promotedContentWidgetContent);
										// Opens the announcement link in whatever app handles
										// ACTION_VIEW for that URI.
										Intent driverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pc.getAnnouncementLink()));
										startActivity(driverIntent);
										break;
								}
							}
						}
					} catch (Exception err) {
						ErrorUtil.notify(err);
					}

				}
			} );


		}
	}

	/**
	 * Maps the promotion type to an analytics content name plus type-specific keys, always
	 * including "promoted-content-id". For example, type 1 with id 7 and restaurant 42 gives
	 * "restaurant" with {promoted-content-id: 7, restaurant-id: 42}. The third argument is always
	 * 0.
	 */
	private WidgetContent buildWidgetContent( final PromotedContent pc ) {

		final WidgetContent content;

		final Map<String, String> contentData = new HashMap<>();
		contentData.put( "promoted-content-id", Long.toString( pc.getId() ) );

		switch( pc.getType() ) {
			case 4:
				contentData.put( "announcement-link", pc.getAnnouncementLink() );
				content = new WidgetContent( "announcement", pc.getTitle(), 0, contentData );
				break;
			case 2:
				contentData.put( "coupon-code", pc.getCoupon().getCode() );
				content = new WidgetContent( "coupon", pc.getTitle(), 0, contentData );
				break;
			case 0:
				contentData.put( "restaurant-id", Long.toString( pc.getRestaurantId() ) );
				contentData.put( "menu-item-id", Long.toString( pc.getItemId() ) );
				content = new WidgetContent( "menu-item" , pc.getTitle(), 0, contentData );
				break;
			case 1:
				contentData.put( "restaurant-id", Long.toString( pc.getRestaurantId() ) );
				content = new WidgetContent( "restaurant", pc.getTitle(), 0, contentData );
				break;
			case 3:
				content = new WidgetContent( "restaurant-list", pc.getTitle(), 0, contentData );
				break;
			default:
				content = new WidgetContent( "unknown", pc.getTitle(), 0, contentData );
		}

		return content;

	}

	private void handleCoupon( final PromotedContentCoupon coupon ) {

		// The coupon is stored before any dialog, so it is applied whether or not the user
		// dismisses the dialog.
		StateDM.getInstance().setCoupon( coupon );

		// A restaurant id of 0 means the coupon is not tied to a restaurant. Otherwise both the
		// button and cancelling the dialog go to that restaurant's menu.
		if( coupon.getRestaurantId() != 0 ) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Coupon Applied!")
					.setMessage("We've applied coupon '" + coupon.getCode() + "'. Off to the restaurant!")
					.setPositiveButton("Thanks!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityDirector.showMenu(getActivity(), coupon.getRestaurantId());
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ActivityDirector.showMenu(getActivity(), coupon.getRestaurantId());
						}
					} )
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Coupon Applied!")
					.setMessage( "We've applied coupon '" + coupon.getCode() + "'. Make an order for it to apply!")
					.setPositiveButton("Thanks!", null)
					.show();
		}

	}

	/**
	 * Records the market slug before sending the screen view, and marks it sent so later results
	 * in this resume skip it.
	 */
	private void sendSlugToGA(final String slug, final String screenName) {
		AnalyticsUtil.setSlug(getContext(), slug);
		AnalyticsUtil.sendScreenView(screenName);
		slugHasBeenSent = true;
	}

	final void sendSlugToGA( DiscoveryContent discoveryContent ) {
		// Only the first successful result after a resume reports the slug and screen view.
		if(!slugHasBeenSent) {
			sendSlugToGA(discoveryContent.getMarketSlug(), "Discovery");
		}
	}

	@Override
	public String getPageType() {
		return "discovery";
	}
}
