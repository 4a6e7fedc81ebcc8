/*
 * Binds one restaurant cell to a row: the view lookups are done once in the constructor, and bind
 * fills them from the cell's Restaurant data. It shows or hides a closed overlay, a promo line, a
 * fee summary and an estimated time range, then loads the logo or a fallback URL through Picasso
 * with a circular outline transformation.
 */
package com.velralor.android.ui.discovery;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.network.NetworkModule;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.ui.transformations.CircleOutlineTransformation;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.List;

public class RestaurantViewHolder extends OUViewHolder {

    /**
     * Fallback logo used by bind whenever the restaurant's logo is null or empty.
     */
    public static final String DEFAULT_LOGO_URL = "http://logos.example/restaurant-logos/null.png";

    private final TextView nameTxt;
    private final TextView promoTxt;
    private final TextView infoTxt;
    private final TextView etaTxt;
    private final ImageView logoImg;
    private final View overlay;

    public RestaurantViewHolder(final View view) {
        super(view);

        nameTxt = (TextView) view.findViewById(R.id.txt_discovery_rr_name);
        promoTxt = (TextView) view.findViewById(R.id.txt_discovery_rr_promo);
        infoTxt = (TextView) view.findViewById(R.id.txt_discovery_rr_info);
        etaTxt = (TextView) view.findViewById(R.id.txt_discovery_rr_eta);
        logoImg = (ImageView) view.findViewById(R.id.img_discovery_rr_logo);
        overlay = view.findViewById(R.id.rr_item_overlay);
    }

    @Override
    public void bind(Cell cell) {
        Restaurant restaurant = ((Restaurant) cell.getData());
        
        // The overlay is visible only for restaurants that are not open.
        if (restaurant.isOpen()) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
        }

        nameTxt.setText(restaurant.getName());

        String promoText = restaurant.getFeaturedText();
        // Only null hides the promo line; an empty string keeps it visible with no text.
        if (promoText != null) {
            promoTxt.setVisibility(View.VISIBLE);
            promoTxt.setText(promoText);
        } else {
            promoTxt.setVisibility(View.GONE);
        }

        StringBuilder sb = new StringBuilder();

        // Zero or negative amounts are skipped. Minimum 10.0 and fee 2.5 give "$10.00 Minimum,
        // $2.50 Delivery", fee alone gives "$2.50 Delivery", and neither hides the line.
        if (restaurant.getDeliveryMinimum() > 0.0) {
            sb.append(String.format("$%.2f Minimum", restaurant.getDeliveryMinimum()));
        }
        if (restaurant.getDeliveryFee() > 0.0) {
            if (sb.length() > 0) { sb.append(", "); }
            sb.append(String.format("$%.2f Delivery", restaurant.getDeliveryFee()));
        }
        if (sb.length() > 0) {
            infoTxt.setVisibility(View.VISIBLE);
            infoTxt.setText(sb.toString());
        } else {
            infoTxt.setVisibility(View.GONE);
        }

        final List<Integer> est = restaurant.getEstimatedDeliveryTimeMinutes();
        // One estimate gives "30 min", two give "30 - 45 min"; null or any other count makes the
        // text INVISIBLE, which unlike GONE keeps its space in the row.
        if (est != null && (est.size() == 1 || est.size() == 2)) {
            etaTxt.setVisibility(View.VISIBLE);
            etaTxt.setText(est.size() == 1 ? String.format("%d min", est.get(0)) : String.format("%d - %d min", est.get(0), est.get(1)));
        } else {
            etaTxt.setVisibility(View.INVISIBLE);
        }

        final String logo;
        if (TextUtils.isEmpty(restaurant.getLogo())) {
            logo = DEFAULT_LOGO_URL;
        } else {
            logo = restaurant.getLogo();
        }
        
        final String maskColor = "#ffffff";

        // Picasso comes from NetworkModule using the application context, and the outline
        // transformation takes the image view's layout height as its size, with a white color.
        NetworkModule.picasso((Application)(logoImg.getContext().getApplicationContext())).load(logo)
                .transform(new CircleOutlineTransformation(logoImg.getLayoutParams().height, Color.parseColor(maskColor)))
                .into(logoImg);
    }
}
