/*
 * Opens the user's email app with a prefilled support or feedback message. The body is assembled
 * from whatever is known at the time, namely the signed-in customer, the saved address, an order
 * and its delivery status, each section added only when present. The Android version and app
 * version always close the body. Both methods send a SENDTO mailto intent that carries the
 * recipient, subject and body as extras.
 */
package com.velralor.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.StateDM;
import com.velralor.android.models.Customer;
import com.velralor.android.models.DeliveryUpdate;
import com.velralor.android.models.Order;

public class CustomerSupportUtil {
    public static void emailSupport(Context cxt, Order order, DeliveryUpdate status) {

        // Default subject, replaced by "Order #" plus the id when an order is given.
        String subject = "General Help & Support";
        StringBuilder body = new StringBuilder();
        body.append("\n");

        // Name, email and id are always written for an authenticated customer. Phone is the only
        // customer field that is skipped when null.
        if (AccountPersist.getInstance().isAuthenticated()) {
            Customer customer = AccountPersist.getInstance().getCustomer();
            body.append("Customer Name: ")
                    .append(customer.getPrettyName())
                    .append("\n")
                    .append("Email: ")
                    .append(customer.email)
                    .append("\n");
            if (customer.phone != null) {
                body.append("Customer Phone: ")
                        .append(customer.phone)
                        .append("\n");
            }
            body.append("Customer ID: ")
                    .append(String.valueOf(customer.id))
                    .append("\n");
        }

        if (StateDM.getInstance().hasSavedAddress()) {
            body.append("Current Address: ")
                    .append(StateDM.getInstance().getSavedAddress().toString())
                    .append("\n");
        }

        // A null order leaves the default subject and omits the order section. A null status
        // likewise omits the delivery line.
        if (order != null) {
            subject = "Order #"+order.id;
            body.append("Order #: ")
                    .append(order.id)
                    .append("\n")
                    .append("Order created at: ")
                    .append(order.getCreatedAtDateTime().toString("M/d/y h:mm a "))
                    .append("\n")
                    .append("Restaurant name: ")
                    .append(order.restaurantName)
                    .append("\n");
        }
        if(status != null) {
            body.append("Delivery Status: ")
                .append(status.getStatusName())
                    .append("\n");
        }
        body.append("Android version: ")
                .append(Build.VERSION.RELEASE)
                .append("\n")
                .append("App Version: ")
                .append("3.2.4");


        // The data set below replaces this URI with a bare "mailto:", so the address reaches the
        // mail app only through EXTRA_EMAIL.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@foodapp.example"));
        
        emailIntent.setType("text/plain")
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"help@foodapp.example"})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body.toString());

            // If no app can handle the intent, startActivity throws ActivityNotFoundException,
            // which is not caught here.
            cxt.startActivity(emailIntent);
    }

    /**
     * Same mail setup as emailSupport, but the body holds only the version lines, the subject is
     * fixed, and the message goes to a different address.
     */
    public static void sendGeneralFeedback(Context cxt) {
        StringBuilder body = new StringBuilder();
        body.append("\n")
                .append("Android version: ")
                .append(Build.VERSION.RELEASE)
                .append("\n")
                .append("App Version: ")
                .append("3.2.4");

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:apps@foodapp.example"));

        emailIntent.setType("text/plain")
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"apps@foodapp.example"})
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback about the Android app")
                .putExtra(Intent.EXTRA_TEXT, body.toString());

            cxt.startActivity(emailIntent);
    }

}
