/*
 * Receives the Branch session result for LauncherActivity through a weak reference, so the pending
 * callback does not keep the activity alive. With no error and a "code" in the referring params,
 * it starts sign-up with that code; otherwise, or if reading the code throws, it calls
 * normalStart. If the activity is gone, nothing happens.
 */
package com.velralor.android.activities;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OUBranchListener implements Branch.BranchReferralInitListener{

    private final WeakReference<LauncherActivity> actRef;

    public OUBranchListener(LauncherActivity launcherActivity) {
        this.actRef = new WeakReference<>(launcherActivity);
    }

    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        boolean startedCreation = false;
        LauncherActivity act = this.actRef.get();
        if (act != null) {
            try {
                if (error == null && referringParams.has("code")) {
                    act.startAccountCreation(referringParams.getString("code"));
                    startedCreation = true;
                }
            } catch (Exception e){
            }

            if(!startedCreation){
                act.normalStart();
            }
        }
    }
}
