package com.velralor.android.pipboy.ui.ourecycler;

import android.view.View;

/**
 * The one row of an OUErrorRecyclerViewAdapter. Like a header, it shows its cell's String, here
 * the error message, in the layout's android:id/text1.
 */
public class OUErrorViewHolder extends HeaderViewHolder {

    public OUErrorViewHolder(View itemView) {
        super(itemView);
    }
}
