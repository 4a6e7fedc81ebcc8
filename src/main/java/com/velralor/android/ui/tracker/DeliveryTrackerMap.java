package com.velralor.android.ui.tracker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velralor.android.models.Delivery;
import com.velralor.android.models.DriverUpdate;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.ui.transformations.CircleCenterTransformation;
import com.velralor.android.utilities.BaseAnimatorListener;
import com.squareup.picasso.Callback;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Handles MapView initialization and updating.
 */
public class DeliveryTrackerMap implements OnMapReadyCallback {

    private final ImageView driverProfileImg;
    private final View driverMarkerView;

    private final WeakReference<Activity> activityRef;

    private Marker driverMarker;

    private GoogleMap googleMap;
    private LatLng rrCords, destCords, driverCoords;

    private BitmapDescriptor driverMarkerIcon = null;

    private boolean driverHasFood = false;
    private Queue<DriverUpdate.Coordinates> driverCoordsQueue = new LinkedList<>();
    private ObjectAnimator driverPinAnimator;

    // Remember to reset this to false once an update is pushed to the marker
    private boolean driverProfileImgReady = false;
    // Height available to the map (screen minus status bar and action bar), in pixels
    private float mapHeight;
    // Width of the screen, in pixels
    private float mapWidth;

    @SuppressLint("InflateParams")
    public DeliveryTrackerMap(final Activity activity, final MapFragment mapFragment) {
        MapsInitializer.initialize(activity);

        mapFragment.getMapAsync(this);

        // -1 marks the height as not yet known; addInitialMarkers and addDriverMarker do nothing
        // while it holds.
        mapHeight = -1;

        // Get the window size, minus the toolbar size and status bar size
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The full display width is used; unlike the height, nothing is subtracted from it.
        mapWidth = size.x;

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }

        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        // An action bar attribute or status bar dimension that cannot be resolved counts as 0.
        // Example: a 1920 px screen with a 63 px status bar and a 147 px action bar leaves 1710
        // px.
        mapHeight = size.y - statusBarHeight - actionBarHeight;

        // Only a weak reference is held, so every later use of the activity checks for null.
        activityRef = new WeakReference<>(activity);
        // Inflated once with no parent. The same view is rendered into a bitmap each time a
        // profile image arrives.
        driverMarkerView = LayoutInflater.from(activity).inflate(R.layout.driver_pin, null);
        driverProfileImg = (ImageView) driverMarkerView.findViewById(R.id.img_driver_gravatar);
    }

    /**
     * Call this method before adding markers.
     */
    public void initDeliveryData(Delivery delivery) {
        rrCords = toLatLng(delivery.getRestaurantCoordinates());
        destCords = toLatLng(delivery.getDestinationCoordinates());
        // The map may not be ready yet. onMapReady repeats this call, and the markers appear on
        // whichever call finds the map, both coordinates and the height in place.
        addInitialMarkers();
    }

    @Override
    public void onMapReady(final GoogleMap gMap) {
        googleMap = gMap;
        // Disable almost all gesture controls on the map -- it should be a passive map.
        UiSettings settings = googleMap.getUiSettings();
        settings.setAllGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        // Disable onClick functionality for map markers
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so markers neither open info windows nor move
                // the camera.
                return true;
            }
        });
        // Start the camera over the center of the contiguous US.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.835477, -98.579224), 4f));
        // Either call does nothing if the delivery data or the driver position has not arrived
        // yet.
        addInitialMarkers();
        addDriverMarker();
    }

    private void addInitialMarkers() {
        if (googleMap != null && rrCords != null && destCords != null && mapHeight != -1) {
            googleMap.addMarker(createMarkerOptions(rrCords, R.drawable.pin_restaurant));
            googleMap.addMarker(createMarkerOptions(destCords, R.drawable.pin_home));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    calculateRegionToDisplay(), (int) mapWidth, (int) mapHeight, 0));
        }
    }

    /**
     * Add the driver pin to the map.
     */
    private void addDriverMarker() {
        // The driverMarker == null check keeps a second driver pin from being added. Later
        // positions go through the animation queue instead.
        if (googleMap != null && driverCoords != null && driverMarker == null && mapHeight != -1) {
            createDriverMarker();
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(calculateRegionToDisplay(), (int) mapWidth, (int) mapHeight, 0));
        }
    }

    /**
     * Add and animate the driver marker.
     *
     * @param latitude          driver's latitude.
     * @param longitude         driver's longitude.
     * @param recentCoordinates driver's coordinates update history since his last location update.
     */
    public void updateDriver(double latitude, double longitude, List<DriverUpdate.Coordinates> recentCoordinates) {
        // Stored before branching, so a marker created later and fastForwardDriver both use the
        // newest position.
        driverCoords = new LatLng(latitude, longitude);
        // On the first position only the marker is placed; recentCoordinates is not queued then.
        if (driverMarker == null) {
            addDriverMarker();
        } else {
            // More than 20 unanimated points are dropped before new ones are queued, which keeps
            // the backlog bounded.
            if (driverCoordsQueue.size() > 20) {
                driverCoordsQueue.clear();
            }
            // Without a history, the reported position becomes the single next animation target.
            if (recentCoordinates != null && recentCoordinates.size() > 0) {
                driverCoordsQueue.addAll(recentCoordinates);
            } else {
                driverCoordsQueue.add(new DriverUpdate.Coordinates(latitude, longitude));
            }
            // A running chain takes the queued points in turn, so only an idle pin starts one.
            if (driverPinAnimator == null || !driverPinAnimator.isRunning()) {
                animateDriverPin();
            }
        }
    }

    /**
     * Set the driver's profile picture -- also scales the pin to fit the image.
     *
     * @param url driver's profile picture
     */
    public void setDriverProfile(String url) {
        // A null url leaves the pin's current icon unchanged.
        if (url != null) {
            Context ctx = activityRef.get();
            if (ctx == null) {
                return;
            }
            // Picasso gets the application context rather than the activity.
            final Application applicationContext = (Application) ctx.getApplicationContext();
            NetworkModule.picasso(applicationContext)
                    .load(url)
                    .noFade()
                    .transform(new CircleCenterTransformation())
                    .into(driverProfileImg, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The flag stays set until a driver marker exists. If none exists yet,
                            // createDriverMarker applies the image later.
                            driverProfileImgReady = true;
                            updateDriverMarkerWithProfileImg();
                        }

                        // On failure the pin keeps its current icon.
                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    // Take the current driver gravatar and add it to the map's marker
    private void updateDriverMarkerWithProfileImg() {
        // The flag is cleared after rendering, so each loaded image is drawn only once.
        // driverMarkerIcon keeps the result for a marker created later.
        if (googleMap != null && driverMarker != null && driverProfileImgReady) {
            driverMarkerIcon = BitmapDescriptorFactory.fromBitmap(createBitmapFromView(driverMarkerView));
            driverMarker.setIcon(driverMarkerIcon);
            driverProfileImgReady = false;
        }
    }

    /**
     * Takes the driver's coordinates update history and animates the driver pin.
     */
    private void animateDriverPin() {
        if (driverCoordsQueue.size() > 0 && driverMarker != null) {
            // Worked example: with 3 points queued, 9.5 / 3 ≈ 3.17 s is capped at 2.0 s. With 10
            // queued the step takes 0.95 s (950 ms). The size is read before this step's point is
            // removed.
            double timespan = Math.max(9.5, 1);
            // Calculate the location animation time based on the time span,
            // and on the number of coordinates we have queued up
            final double animationTime =
                    Math.min(2.0, timespan / driverCoordsQueue.size());

            // One point is used per animation. onAnimationEnd starts the next step, so the chain
            // runs until the queue is empty.
            LatLng nextPos = toLatLng(driverCoordsQueue.poll());

            ObjectAnimator ani = animateMarker(driverMarker, nextPos);
            if (ani != null) {
                // Overrides the 1000 ms default set in animateMarker.
                ani.setDuration((long) (animationTime * 1000));
                // After each step the camera is refit around the destination and the second point,
                // with no padding.
                ani.addListener(new BaseAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the animation is done, see if we have any new coordinates
                        // to animate throughout.
                        animateDriverPin();
                        // Set the camera to display the whole region again.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                calculateRegionToDisplay(), 0));
                    }
                });
                driverPinAnimator = ani;
                ani.start();
            }
        }
    }

    /**
     * Calculates the LatLngBounds region for the camera including the delivery, RR, and driver.
     */
    @SuppressWarnings("PointlessArithmeticExpression")
    private LatLngBounds calculateRegionToDisplay() {

        // The region is centred between the destination and one second point chosen by
        // getSecondPOI.
        LatLng firstCoordinate = destCords;
        // The marker's animated position is preferred over the last reported coordinates.
        LatLng secondCoordinate = getSecondPOI(
                destCords, rrCords, driverMarker != null ? driverMarker.getPosition() : driverCoords);

        // Calculate the absolute difference between the secondary POIs coordinates and dest coords
        LatLng differences = bearingAxisDifference(firstCoordinate, secondCoordinate);
        // Add on a "safety" margin to the map's calculated size
        // This allows multiple map pins to be displayed one without cutting off the edges
        double latitudeDelta = differences.latitude * 2f;
        double longitudeDelta = differences.longitude * 1.5f;

        // Use a fixed small region when the points are close together
        boolean closeBy = ((differences.latitude < 0.002) && (differences.longitude < 0.002));
        // When both axis differences are under 0.002 degrees, a fixed window centred on the
        // destination is used: 0.005 / 1.5 ≈ 0.0033 degrees of latitude and 0.005 / 2 = 0.0025 of
        // longitude on each side.
        if (closeBy) {
            latitudeDelta = 0.005;
            longitudeDelta = 0.005;
        }
        double correctedLatitude = closeBy ?
                firstCoordinate.latitude : (firstCoordinate.latitude + secondCoordinate.latitude) / 2f;
        double correctedLongitude = closeBy ?
                firstCoordinate.longitude : (firstCoordinate.longitude + secondCoordinate.longitude) / 2f;
        // Scale the deltas to the map's displayable proportions
        latitudeDelta = latitudeDelta / 1.5;
        longitudeDelta = longitudeDelta / 2;

        // Otherwise the half-spans are the latitude difference × 2 / 1.5 and the longitude
        // difference × 1.5 / 2. Example: differences of 0.03 and 0.04 give ±0.04 latitude and
        // ±0.03 longitude around the midpoint.
        LatLng southwest = new LatLng(
                correctedLatitude - (latitudeDelta),
                correctedLongitude - (longitudeDelta)
        );
        LatLng northeast = new LatLng(
                correctedLatitude + (latitudeDelta),
                correctedLongitude + (longitudeDelta)
        );

        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Finds the absolute difference between two LatLng objects (not points on a sphere!)
     * in the latitude and longitude axis.
     *
     * @return LatLng containing the absolute value of the differences in P1.lat - P2.lat
     * and P1.lng - P2.lng
     */
    private LatLng bearingAxisDifference(LatLng firstLoc, LatLng secondLoc) {
        // These are plain per-axis differences in degrees; equal coordinates give 0 on that axis.
        double diffLat = firstLoc.latitude - secondLoc.latitude > 0 ?
                firstLoc.latitude - secondLoc.latitude : secondLoc.latitude - firstLoc.latitude;
        double diffLng = firstLoc.longitude - secondLoc.longitude > 0 ?
                firstLoc.longitude - secondLoc.longitude : secondLoc.longitude - firstLoc.longitude;

        return new LatLng(diffLat, diffLng);
    }

    /**
     * Returns the 2nd coordinates to display in relation to the destCords
     */
    private LatLng getSecondPOI(LatLng destLoc, LatLng rrLoc, LatLng driverLoc) {
        // Without a driver position the restaurant is the second point. Once driverHasFood is set,
        // the driver position alone is used.
        if (driverLoc != null) {
            if (!driverHasFood) {
                // Calculate the absolute difference between the two secondary POIs coordinates
                LatLng restaurantDifferences = bearingAxisDifference(destLoc, rrLoc);
                LatLng driverDifferences = bearingAxisDifference(destLoc, driverLoc);

                // Each axis takes whichever of restaurant and driver lies farther from the
                // destination, so the result may match neither. Example: destination (40.00,
                // -74.01), restaurant (40.10, -74.00) and driver (40.02, -74.20) give (40.10,
                // -74.20).
                double farthestLat = restaurantDifferences.latitude > driverDifferences.latitude ?
                        rrLoc.latitude : driverLoc.latitude;
                double farthestLng = restaurantDifferences.longitude > driverDifferences.longitude ?
                        rrLoc.longitude : driverLoc.longitude;

                driverLoc = new LatLng(farthestLat, farthestLng);
            }
        } else {
            driverLoc = rrLoc;
        }
        return driverLoc;
    }

    private ObjectAnimator animateMarker(Marker marker, final LatLng finalPosition) {
        if (marker == null) {
            return null;
        }
        // finalPosition is returned only when the animator passes a null start or end value.
        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> {
            LatLng newPos = finalPosition;

            if (startValue != null && endValue != null) {
                double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
                double lngDelta = endValue.longitude - startValue.longitude;

                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // Example: moving from 179 to -179 turns a delta of -358 into 2, so the pin
                    // crosses the meridian 2 degrees east instead of travelling 358 degrees west.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + startValue.longitude;
                newPos = new LatLng(lat, lng);
            }

            return newPos;
        };
        // Property.of finds the marker's getPosition/setPosition by name, so every animation frame
        // moves the marker.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator markerAnimation = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        markerAnimation.setDuration(1000);
        return markerAnimation;
    }

    private MarkerOptions createMarkerOptions(
            LatLng position,
            @SuppressWarnings("SameParameterValue") int drawable) {

        // The anchor puts the point 93% down the pin image on the coordinate. The driver pin uses
        // the very bottom (1.0).
        return new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(drawable)).anchor(.5f, .93f);
    }

    private void createDriverMarker() {
        MarkerOptions opts = new MarkerOptions()
                .position(driverCoords)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver)).anchor(.5f, 1.0f);
        // An icon already built from a profile image replaces the default driver pin.
        if (driverMarkerIcon != null) {
            opts = opts.icon(driverMarkerIcon);
        }
        driverMarker = googleMap.addMarker(opts);
        // Applies a profile image that finished loading before the marker existed.
        updateDriverMarkerWithProfileImg();
    }

    private LatLng toLatLng(Delivery.Coordinates coords) {
        return new LatLng(coords.getLat(), coords.getLng());
    }

    private LatLng toLatLng(DriverUpdate.Coordinates coord) {
        return new LatLng(coord.getLatitude(), coord.getLongitude());
    }

    public void changeDriver() {
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
            // Clearing the icon keeps the previous driver's picture off the next marker. The next
            // updateDriver call creates a new marker.
            driverMarkerIcon = null;
        }
    }

    /**
     * Flag the map as now having a driver carrying food.
     */
    public void driverHasFood() {
        driverHasFood = true;
    }

    public void fastForwardDriver() {
        // Drop any queued coordinates that haven't been animated yet.
        driverCoordsQueue.clear();
        // Snap the driver to his current location.
        if (driverMarker != null && driverCoords != null) {
            driverMarker.setPosition(driverCoords);
        }
    }

    /**
     * Once a food has been delivered, pull the map camera into the destination.
     */
    public void foodDelivered() {
        changeDriver();
        if (googleMap != null && destCords != null) {
            // 0 padding -- zoom right in!
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(zoomOut(destCords), 0));
        }
    }

    private LatLngBounds zoomOut(LatLng destCords) {
        // A 0.004-degree square around the destination, ±0.002 on each axis.
        return new LatLngBounds(
                new LatLng(destCords.latitude - 0.002, destCords.longitude - 0.002),
                new LatLng(destCords.latitude + 0.002, destCords.longitude + 0.002));
    }

    private Bitmap createBitmapFromView(View view) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the view's measured size.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

}
