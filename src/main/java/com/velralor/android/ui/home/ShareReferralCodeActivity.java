/*
 * Shows the logged-in customer's referral link and lets them send it through the platform share
 * sheet. The title, info text and share message are all formatted with the amount from
 * getReferralAmt. The link and the message read the current customer's referral code, so a
 * customer must be present when this screen opens.
 */
package com.velralor.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velronor.metrics.bloodhound.Bloodhound;
import com.velronor.metrics.bloodhound.data.Widget;
import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.Locale;

public class ShareReferralCodeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_referral_code);
        setTitle(getString(R.string.title_activity_share_referral_code, getReferralAmt()));
        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A close icon replaces the up arrow; pressing it finishes this screen.
            super.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
        super.findViewById(R.id.referral_invite_friends_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReferralCode();
            }
        });
        EditText referralCodeEdtTxt = (EditText) super.findViewById(R.id.referral_code_url_txt);
        // The full link is a fixed prefix followed by the customer's referral code.
        referralCodeEdtTxt.setText("https://shop.example/r/" + AccountPersist.getInstance().getCustomer().referralCode);

        TextView infoTxt = (TextView) super.findViewById(R.id.referral_code_info);
        infoTxt.setText(getString(R.string.share_referral_code, getReferralAmt()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void shareReferralCode() {
        Bloodhound.createEvent("CLICK", new Widget("ShareReferralCode"));
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The message format takes the amount first and the code second. The send intent goes
        // straight to startActivity with no chooser wrapper.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_referral_code_msg),
                getReferralAmt(), AccountPersist.getInstance().getCustomer().referralCode));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_referral_code_subject));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public String  getReferralAmt() {
        // Locale.US keeps the decimal separator a period, so the replace matches. For example, 5
        // gives $5.00 and then $5, while 7.5 stays $7.50.
        String amt = String.format(Locale.US, "$%.2f", AccountPersist.getInstance().getCustomer().referralAmount);
        return amt.replace(".00", "");
    }


}
