/*
 * Confirms that the user received a credit by spinning a starburst image and showing the credit's
 * formatted amount. The launching intent must carry a Parcelable Credit under the CREDIT extra, or
 * onCreate throws IllegalStateException. Both the primary button and the back key finish with
 * RESULT_OK, so the caller sees the same outcome whichever one the user picks.
 */
package com.velralor.android.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.models.Credit;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

public class CreditReceivedActivity extends BaseActivity {
    /**
     * Extra key under which callers pass the Credit to show.
     */
    public static final String CREDIT = "credit";
    private Credit credit;
    private ImageView starburst;
    private TextView creditMsg;
    private Button primaryBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_recieved);
        // Fails at once when the extra is missing, because later code dereferences credit to build
        // the message.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(CREDIT)) {
            credit = getIntent().getExtras().getParcelable(CREDIT);
        } else {
            throw new IllegalStateException("Stop starting this activity directly please, it's rather annoying for bug reporting");
        }
        starburst = (ImageView) super.findViewById(R.id.post_checkout_starburst);
        Animation am = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
        starburst.startAnimation(am);
        creditMsg = (TextView) super.findViewById(R.id.credit_received_msg_text);
        // The credit_amount_received template receives the amount string through String.format, so
        // the template needs a matching format specifier.
        creditMsg.setText(String.format(getString(R.string.credit_amount_received), credit.getAmountAsString()));
        primaryBtn = (Button) super.findViewById(R.id.credit_received_primary_action);
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity; without it the
        // caller would get the default RESULT_CANCELED.
        super.setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
