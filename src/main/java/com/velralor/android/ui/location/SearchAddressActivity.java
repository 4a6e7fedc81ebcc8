/*
 * Lets the user find an address by typing, pick one from a list of lookup suggestions, optionally
 * add a unit, see it pinned on a map, and return it to the calling screen. Typed text is debounced
 * and sent to the address locator once it reaches four characters. Picking a suggestion fills the
 * fields programmatically, shows the unit field and the action button, and moves the map to the
 * address, using a details lookup first when its coordinates are not yet loaded. The action button
 * or the unit field's Done key builds the result, saves it unless the intent's MODE asks only to
 * get an address, and finishes. The map, when it is created, supplies the phone's last known
 * position as a search hint, and several fields carry state between these callbacks, notably the
 * chosen address, the current suggestions and the running lookup.
 */
package com.velralor.android.ui.location;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.LocatorDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.models.LocatorAddress;
import com.velralor.android.models.LocatorAddressDetail;
import com.velralor.android.pipboy.RetrofitError;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.utilities.ErrorUtil;
import com.rey.material.widget.ProgressView;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.lucasr.twowayview.ItemClickSupport;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Manage address search, adding, and editing.
 */
public class SearchAddressActivity extends BaseActivity {

    /**
     * Values for the MODE extra. A missing MODE is treated as SET_ADDRESS, which saves the chosen
     * address; GET_ADDRESS only returns it.
     */
    public static final int GET_ADDRESS = 1;
    public static final int SET_ADDRESS = 0;
    /**
     * Key under which the chosen address is returned in the result intent.
     */
    public static final String ADDRESS = "ADDRESS";
    public static final String MODE = "MODE";

    private EditText searchTxt;
    /**
     * Phone position from the map's last known location, passed as a hint to every address lookup;
     * both stay null until the map is ready and a location is found.
     */
    private Double phoneLatitude;
    private Double phoneLongitude;
    private View unitLayout;
    private EditText unitText;
    private RecyclerView recyclerView;
    private FrameLayout errorLayout;
    private TextView errorText;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * True only while handleLocation sets the text fields itself, so those text changes are
     * dropped by the search stream instead of starting a new lookup.
     */
    private boolean silentSearch;
    private FloatingActionButton fab;
    /**
     * The address lookup now running, if any; cleared when it terminates or when a newer query
     * cancels it.
     */
    private Subscription locatorSubsciption;
    /**
     * Results of the latest lookup, stored before the list is rebuilt so that a tapped row's
     * position indexes the same list.
     */
    private List<LocatorAddress> suggestions;
    /**
     * Suggestion the user last picked; the details lookup fills in its details and useAddress
     * builds the result from it.
     */
    private LocatorAddress locatorAddress;
    private ProgressView progressView;
    private Button tryAgainButton;
    /**
     * Set once a suggestion has been picked; from then on touching the search field switches back
     * to search mode.
     */
    private boolean showAddressesFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_search_address);

        showAddressesFlag = false;

        Toolbar toolbar = (Toolbar) super.findViewById(R.id.search_address_toolbar);
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = super.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A map is added for SUCCESS and also for the disabled and update-required results; for
        // any other result there is no map, googleMap stays null, goToLatLng does nothing and no
        // phone position is gathered.
        GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
        int ret = gapi.isGooglePlayServicesAvailable(this);
        switch (ret) {
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SUCCESS: // Google Play services is available
                this.mapFragment = MapFragment.newInstance();
                FragmentTransaction trans = super.getFragmentManager().beginTransaction();
                trans.add(R.id.search_address_map_content, this.mapFragment);
                trans.commit();
                // setUpMap runs once the map is ready, which may be after the user has already
                // picked an address.
                this.mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        SearchAddressActivity.this.setUpMap(googleMap);
                    }
                });
                break;
            default:
                break;
        }

        this.fab = (FloatingActionButton) this.findViewById( R.id.search_address_fab);
        this.fab.setOnClickListener( (view) -> useAddress(view));
        // The button that returns the address stays hidden until a suggestion is picked.
        this.fab.setVisibility(View.GONE);

        ViewCompat.setElevation(this.fab, getResources().getDimension(R.dimen.toolbar_elevation));

        searchTxt = (EditText) super.findViewById(R.id.search_address_txt);
        AndroidUtil.showKeyboard(this, this.searchTxt);
        unitLayout = toolbar.findViewById(R.id.search_unit_txt_layout);
        unitText = (EditText) toolbar.findViewById(R.id.search_unit_txt);

        unitText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key (on its key-down) and the IME Done action submit the
                // address. Returning false lets the default editor handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // The root view is passed only to fit useAddress's click-handler signature.
                    useAddress(findViewById(android.R.id.content).getRootView());
                }
                return false;
            }
        });

        recyclerView = (RecyclerView) super.findViewById(R.id.search_address_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list; search replaces the adapter on each result.
        recyclerView.setAdapter(new LocatorAddressAdapter(null));

        errorLayout = (FrameLayout) super.findViewById(R.id.search_error_layout);
        errorText = (TextView) super.findViewById(R.id.search_error_text);
        tryAgainButton = (Button) super.findViewById(R.id.search_address_try_again_button);
        // Reruns the current search text as a query after a failure.
        tryAgainButton.setOnClickListener((view) -> {

            errorLayout.setVisibility(View.GONE);
            search(searchTxt.getText().toString());
        });


        ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
        // The guard skips taps whose position is outside the stored suggestions, for example
        // position 3 when only 3 suggestions are stored.
        itemClick.setOnItemClickListener((parent, child, addrPosition, id) -> {
                                              if (suggestions != null && suggestions.size() > addrPosition) {
                                                  handleLocation(suggestions.get(addrPosition));
                                              }
                                          }
        );

        // Text changes become queries: events from programmatic edits are dropped, typing is
        // debounced so only the text 500 ms after the last change is searched, any running lookup
        // is cancelled first, and the query is lowercased with the US locale before search runs on
        // the main thread.
        RxTextView.afterTextChangeEvents(this.searchTxt)
                .filter(event -> event.editable()!=null)
                .filter(event -> ! silentSearch)
                .debounce(500, TimeUnit.MILLISECONDS)
                .doOnNext((event) -> {
                    if (locatorSubsciption != null) {
                        locatorSubsciption.unsubscribe();
                        locatorSubsciption = null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(event -> event.editable().toString().toLowerCase(Locale.US))
                .subscribe(this::search);

        // After a pick, touching the search field hides the unit field and the button and shows
        // the list again when the text has more than 4 characters; returning false lets the field
        // still handle the touch.
        this.searchTxt.setOnTouchListener((view, motionEvent) -> {
    if(showAddressesFlag) {
        setUnitVisible(false);
        if(searchTxt.getText().length()>4) {
            this.recyclerView.setVisibility(View.VISIBLE);
        }
        this.fab.setVisibility(View.GONE);
        AndroidUtil.showKeyboard(this, this.searchTxt);
    }
    return false;
        });

        AndroidUtil.showKeyboard(this, this.searchTxt);
    }

    /**
     * Hides the error panel before a new result list or an empty query is shown.
     */
    private void prepareViews() {
        this.errorLayout.setVisibility(View.GONE);

    }
    @Override
    protected void onStart() {
        super.onStart();
        AndroidUtil.showKeyboard(this, this.searchTxt);
    }

    private void setUnitVisible(boolean show) {
        if(show) {
            this.unitLayout.setVisibility(View.VISIBLE);
        } else {
            this.unitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the result from the picked suggestion. A non-empty unit is trimmed and stored as
     * address2 before the SuperAddress wrapper is made, so the wrapper carries it.
     */
    public void useAddress(View view) {
        if (!TextUtils.isEmpty(unitText.getText())) {
            this.locatorAddress.getDetails().setAddress2(unitText.getText().toString().trim());
        }

        int mode = super.getIntent().getIntExtra(MODE, SET_ADDRESS);

        // This will re-append the housenumber to address1 for improper addresses.
        SuperAddress superAddr = new SuperAddress(this.locatorAddress);
        try {
            // For a general locator address whose full text starts with a house number that
            // address1 lacks, the number and its space are prepended: address "12 Main St" with
            // address1 "Main St" gives "12 " + "Main St" = "12 Main St". Any exception here is
            // reported and the address is returned unchanged.
            if (superAddr.getAddressType() == SuperAddress.ADDRESS_LOCATOR_GENERAL &&
                    this.locatorAddress.getAddress() != null &&
                    this.locatorAddress.getDetails() != null &&
                    this.locatorAddress.getAddress().matches("^[0-9]+ .*$") &&
                    !this.locatorAddress.getDetails().getAddress1().matches("^[0-9]+ .*$")) {
                superAddr.getLocatorAddress().getDetails().setAddress1(this.locatorAddress.getAddress().substring(0, this.locatorAddress.getAddress().indexOf(' ') + 1) + this.locatorAddress.getDetails().getAddress1());
            }
        } catch (Exception e) {
            ErrorUtil.notify("Address issue for Morgan", e);
        }

        if(mode == SET_ADDRESS) {
            // Only persist the address in SET_ADDRESS mode
            StateDM.getInstance().saveAddress(superAddr);
        }
        // Both modes return the address to the caller with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(ADDRESS, superAddr);
        super.setResult(Activity.RESULT_OK, intent);
        super.finish();
    }



    /**
     * Runs one lookup for the query. Queries shorter than 4 characters clear and hide the list
     * instead; a query of exactly 4 characters is searched.
     */
    final void search(String locationQuery) {
        if (this.errorLayout.isShown()) {
            this.errorLayout.setVisibility(View.GONE);
        }
        if (locationQuery.length() < 4) {
            this.recyclerView.setVisibility(View.GONE);
            this.recyclerView.setAdapter(new LocatorAddressAdapter());
            prepareViews();
            // A lookup cancelled for this query never terminates, so its spinner is hidden here.
            findViewById(R.id.account_progress_bar).setVisibility(View.GONE);

        } else {
            this.progressView = (ProgressView) findViewById(R.id.account_progress_bar);

            // The subscription is kept so a newer query can cancel it. doOnSubscribe shows the
            // spinner, and doOnTerminate hides it and clears the reference whether the lookup
            // succeeds or fails.
            this.locatorSubsciption = LocatorDM.getInstance().getAddresses(locationQuery, this.phoneLatitude, this.phoneLongitude)
                    .doOnNext(
                              (response) -> { this.suggestions = response.getSuggestions(); }
                          )
                    .doOnTerminate(() -> {
                                        this.progressView.setVisibility(View.GONE);
                                        this.locatorSubsciption = null;
                                    })
                    .doOnSubscribe(() -> {
                                       this.progressView.setVisibility(View.VISIBLE);
                                   })
                    .subscribe(
                            (response) -> {
                                // An empty suggestion list shows the no-results message; any other
                                // result replaces the adapter with the new suggestions.
                                if (response.getSuggestions().size() != 0) {
                                    prepareViews();
                                    this.recyclerView.setVisibility(View.VISIBLE);
                                    this.recyclerView.setAdapter(new LocatorAddressAdapter(response.getSuggestions()));
                                } else {
                                    showNoResultsError();

                                }
                            },
                            this::handleNetworkError
                    );
        }
    }

    /**
     * Failed lookups hide the list, then handleLocationError picks and shows the error message.
     */
    final void handleNetworkError(Throwable throwable) {
        this.recyclerView.setVisibility(View.GONE);
        handleLocationError(throwable);
    }

    private void showNoResultsError() {
        this.errorText.setText(R.string.no_results_for_address);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a picked suggestion: fills the fields with silentSearch set so the text stream
     * ignores the edits, switches to the pinned view with the unit field and button, and moves the
     * map.
     */
    private void handleLocation(LocatorAddress address) {
        this.showAddressesFlag = true;
        this.locatorAddress = address;

        this.silentSearch = true;
        this.searchTxt.setText(address.getAddress());

        this.unitText.setText("");
        try {
            // For saved addresses the search field shows address1 and the unit field address2,
            // replacing the full address text set just above.
            if (SuperAddress.SAVED_ADDRESS_TYPE.equals(this.locatorAddress.getDetails().getType())) {
                this.searchTxt.setText(this.locatorAddress.getDetails().getAddress1());
                this.unitText.setText(this.locatorAddress.getDetails().getAddress2());
            }
        } catch (Exception e) {
            ErrorUtil.notify("Another address issue for Morgan", e);
        }
        this.silentSearch = false;

        this.recyclerView.setVisibility(View.GONE);
        setUnitVisible(true);

        this.fab.setVisibility(View.VISIBLE);

        // saved and campus addresses skip the details lookup
        if(SuperAddress.SAVED_ADDRESS_TYPE.equals(this.locatorAddress.getDetails().getType())
           || SuperAddress.CAMPUS_ADDRESS_TYPE.equals(this.locatorAddress.getDetails().getType())) {
            goToLatLng(address.getDetails());
        } else {

            // Other types fetch details first; doOnNext stores them on the picked address before
            // the map moves, so useAddress later returns the fetched details. A progress dialog
            // covers the lookup.
            LocatorDM.getInstance().getAddressDetails(
                address.getDetails()
            )
                .doOnSubscribe(() -> showProgressDialog(getString(R.string.location_loading_dialog)))
                .doOnTerminate(() -> hideProgressDialog())
                .doOnNext(this.locatorAddress::setDetails)
                .subscribe(
                (details) -> {
                    goToLatLng(details);
                },
                this::handleLocationError
            );
        }


        AndroidUtil.hideKeyboard(this);
    }

    /**
     * Picks the message: for a RetrofitError, HTTP gives the server message, NETWORK the
     * lost-connection one and other kinds the generic one; any other error gives lost-connection
     * when there is no connectivity and the generic one otherwise. It also hides the unit field
     * and the button.
     */
    final void handleLocationError(Throwable throwable) {
        String msg = getString(R.string.ruh_roh_somethings_wrong);
        if (throwable instanceof RetrofitError) {
            RetrofitError retroFitError = ((RetrofitError) throwable);

            msg = getString(R.string.ruh_roh_somethings_wrong);
            if (retroFitError.getKind() == RetrofitError.Kind.HTTP) {
                // error occured during a request
                msg = getString(R.string.problems_with_server);
            }
            if (retroFitError.getKind() == RetrofitError.Kind.NETWORK) {
                // error occurred during a request
                msg = getString(R.string.lost_connection_check_settings);
            }
        } else {
            if (AndroidUtil.hasConnectivity(this)) {
                // something unknown happened
                msg = getString(R.string.ruh_roh_somethings_wrong);
            } else {
                msg = getString(R.string.lost_connection_check_settings);
            }

        }

        this.errorText.setText(msg);
        this.errorLayout.setVisibility(View.VISIBLE);
        this.unitLayout.setVisibility(View.GONE);
        this.fab.setVisibility(View.GONE);
    }

    /**
     * Centres the map on the details' coordinates at zoom 16 and replaces any earlier marker with
     * one at that spot; without a ready map it does nothing.
     */
    final void goToLatLng(LocatorAddressDetail details) {
        double lat, lon;

        lat = details.getLatitude();
        lon = details.getLongitude();

        LatLng position = new LatLng(lat, lon);
        if (this.googleMap != null) {
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
            this.googleMap.clear();
            this.googleMap.addMarker(new MarkerOptions().position(position));
        }
    }

    /**
     * Keeps the map, shows the my-location layer when fine location is granted, and disables
     * gestures and the map toolbar so the map only displays.
     */
    private void setUpMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (AndroidUtil.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap.setMyLocationEnabled(true);
        }

        UiSettings settings = googleMap.getUiSettings();
        settings.setAllGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        // Consume marker clicks so they do nothing.
        googleMap.setOnMarkerClickListener( (marker) -> true );


        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

// Move to my current location on the map.
        if (this.locatorAddress != null &&
                this.locatorAddress.getDetails() != null &&
                this.locatorAddress.getDetails().getLatitude() != 0.0 &&
                this.locatorAddress.getDetails().getLongitude() != 0.0) {
            // An address picked before the map was ready is shown first; a latitude or longitude
            // of exactly 0.0 counts as unset.
            goToLatLng(this.locatorAddress.getDetails());
        } else if (AndroidUtil.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            // With fine location granted and the passive provider enabled, the best enabled
            // provider's last known fix becomes the phone position used for lookups and centres
            // the map at zoom 16; without a fix the map falls back to a wide view at zoom 3, and
            // with no provider the camera is left where it is.
            String best_provider = lm.getBestProvider(criteria, true);
            if (best_provider != null) {
                Location location = lm.getLastKnownLocation(best_provider);
                if (location != null) {
                    this.phoneLatitude = location.getLatitude();
                    this.phoneLongitude = location.getLongitude();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.phoneLatitude, this.phoneLongitude), 16));
                } else {
                    // revert to a decent default
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.835477, -98.579224), 3));
                }

            }
        } else {
            // revert to a decent default
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.835477, -98.579224), 3));
        }

        AndroidUtil.showKeyboard(this, this.searchTxt);
    }

    @Override
    public void onBackPressed() {
        // Pressing back returns RESULT_CANCELED with no address.
        super.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like back, so the caller also gets RESULT_CANCELED.
            case android.R.id.home:
                this.onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


}
