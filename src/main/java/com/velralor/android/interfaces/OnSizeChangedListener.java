/*
 * Callback contract that receives the ItemSize chosen by a size change.
 */
package com.velralor.android.interfaces;

import com.velralor.android.models.ItemSize;

public interface OnSizeChangedListener {
    void sizeChanged(ItemSize size);
}
