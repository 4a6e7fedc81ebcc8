/*
 * Returns the Branch SDK instance, always obtained from the application context rather than the
 * caller's context.
 */
package com.velralor.android.utilities;

import android.content.Context;

import io.branch.referral.Branch;

public class BranchUtil {
    public static Branch getInstance(Context context) {
        return Branch.getInstance(context.getApplicationContext());

    }
}
