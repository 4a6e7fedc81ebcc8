/*
 * Keeps one string under the key "label" in private "labelPreferences" SharedPreferences and reads
 * it back.
 */
package com.velralor.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class Label {

  public static void save(Context context, String label){
    SharedPreferences sharedPref = context.getSharedPreferences("labelPreferences", Context.MODE_PRIVATE);
    // apply updates memory at once and writes to disk later.
    sharedPref.edit().putString("label", label).apply();
  }

  public static String load(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences(
            "labelPreferences", Context.MODE_PRIVATE);

    // Null if save was never called.
    return sharedPref.getString("label", null);
  }
}
