/*
 * Shows the post-checkout confirmation screen for the Order passed in the launching Intent, then
 * routes the user on to delivery tracking or the order summary. onCreate sets up the buttons
 * according to whether the stored customer already has a password. With a password, one button
 * moves on. Without one, the primary button opens SetPasswordDialog, which calls back
 * onPasswordSet, and the secondary button skips ahead. Every path ends in goToNext, which starts
 * the next screen and finishes this one.
 */
package com.velralor.android.ui.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralor.android.activities.BaseActivity;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.models.Customer;
import com.velralor.android.models.Order;
import com.velralor.android.ui.util.ActivityDirector;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import rx.android.schedulers.AndroidSchedulers;

public class CheckoutConfirmationActivity extends BaseActivity {
  public static final String ORDER = "ORDER";

  private Order order;

  /**
   * Builds the launch Intent with the Order as a parcelable extra, which onCreate requires and
   * reads back with getParcelable.
   */
  public static Intent startIntent(Context context, Order order) {
    Intent intent = new Intent(context, CheckoutConfirmationActivity.class);
    intent.putExtra(ORDER, order);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_post_checkout);

    // Fails fast without an Order, since order is later dereferenced by the button label, goToNext
    // and getPageUrlPostFix.
    if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey(ORDER)) {
      throw new IllegalStateException("Stop starting this activity directly please, " +
          "it's rather annoying for bug reporting");
    }

    ImageView starburst = (ImageView) super.findViewById(R.id.post_checkout_starburst);
    Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
    starburst.startAnimation(rotate);

    order = getIntent().getExtras().getParcelable(ORDER);

    Button primary = (Button) super.findViewById(R.id.post_checkout_primary_action);
    Button secondary = (Button) super.findViewById(R.id.post_checkout_secondary_action);

    // secondaryAction holds whichever button moves straight on to the next screen: the secondary
    // one by default, swapped to primary when no password prompt is needed.
    Button secondaryAction = secondary;
    if (AccountPersist.getInstance().getCustomer().hasPassword) {
      secondaryAction = primary;
      // Chooses the label by the same hasActiveDelivery test that goToNext uses, so the label
      // matches the screen that opens.
      primary.setText(order.hasActiveDelivery() ? R.string.track_my_order : R.string.view_my_order);
      secondary.setVisibility(View.GONE);
    } else { // let user create a password now
      primary.setText(R.string.set_password_btn);
      TextView msg = (TextView) super.findViewById(R.id.post_checkout_msg_text);
      msg.setText(R.string.order_placed_no_password);
      primary.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setPassword();
        }
      });
    }

    secondaryAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goToNext();
      }
    });
  }

  private void setPassword() {
    DialogFragment diag = new SetPasswordDialog();
    diag.show(getSupportFragmentManager(), "set-password");
  }

  /**
   * Called by SetPasswordDialog once the entered text passes its length check. The password is set
   * on the Customer returned by AccountPersist before the update request goes out. The progress
   * dialog shows on subscribe and hides on both success and error. Success moves on; an error
   * offers a retry that re-enters this method with the same password, or Nope, which leaves the
   * user on this screen.
   */
  public void onPasswordSet(final String password) {
    Customer customer = AccountPersist.getInstance().getCustomer();
    customer.password = password;
    AuthDM.getInstance().updateCustomer(customer)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(() -> showProgressDialog("Setting password..."))
        .doOnTerminate(() -> hideProgressDialog())
        .subscribe(nil -> goToNext(), error -> {
          new AlertDialog.Builder(this)
              .setTitle("Error")
              .setMessage("Unable to set password at this time. Try again?")
              .setNegativeButton("Nope", null)
              .setPositiveButton("Ok!", (di, i) -> onPasswordSet(password))
              .show();
        });
  }

  /**
   * Opens the tracker while the order still has an active delivery, otherwise the summary, then
   * finish() takes this confirmation screen off the back stack.
   */
  private void goToNext() {
    if (order.hasActiveDelivery()) {
      ActivityDirector.startDeliveryTrackerWithHistory(this, order);
    } else {
      ActivityDirector.startOrderSummaryWithHistory(this, order);
    }
    finish();
  }

  @Override
  public String getPageType() {
    return "checkout-confirmation";
  }

  @Override
  public String getPageUrlPostFix() {
    // Uses the order id as the page suffix, relying on order having been set in onCreate.
    return Long.toString(order.id);
  }
}
