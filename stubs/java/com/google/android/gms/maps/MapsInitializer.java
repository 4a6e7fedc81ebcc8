// Stand-in for Google Play services' MapsInitializer (see MapFragment): the stand-in maps need
// no set-up, so there is nothing to do.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
