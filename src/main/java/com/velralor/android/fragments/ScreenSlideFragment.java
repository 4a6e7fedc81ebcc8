/*
 * Builds one onboarding page in code, with no layout file: a vertical, centred column of the
 * picture, the title and the message, each read from the fragment's arguments.
 */
package com.velralor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One onboarding page: the picture (argument "PIC", a drawable id) above the title ("TITLE") and
 * the message ("MSG").
 */
public class ScreenSlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the page is shown, since args is read below with no null
        // check.
        final Bundle args = super.getArguments();
        final LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);

        final ImageView picture = new ImageView(inflater.getContext());
        // "PIC" must hold a drawable resource id.
        picture.setImageResource(args.getInt("PIC"));
        page.addView(picture);

        final TextView title = new TextView(inflater.getContext());
        // With one float argument, the size is in scaled pixels, so it follows the user's
        // font-size setting.
        title.setTextSize(22);
        title.setText(args.getString("TITLE"));
        page.addView(title);

        final TextView message = new TextView(inflater.getContext());
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setText(args.getString("MSG"));
        page.addView(message);
        return page;
    }
}
