/*
 * Robolectric tests that drive ItemCustomizationActivity for items 1001 to 1004 of restaurant 101,
 * against the backend that the BACKEND rule starts for the class. Each test first sets up a
 * returning user. The helpers open the screen through StartApp.land, find option rows by their
 * visible text, and read the total and header colours. Tests click views, then call
 * StartApp.land() so pending work settles before they assert. The checks cover price arithmetic,
 * "must" and "can" group counts with nested groups, adding to the cart, choices kept across
 * recreation, and the label a group order asks for.
 */
package com.velralor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velralor.android.StartApp;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.CartDM;
import com.velralor.android.models.Cart;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Customising Luigi's items (pizza: sizes, crust, half-size toppings; calzone: a filling with
 * nested groups) and adding them to the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemCustomizationActivityTest {
    /**
     * One backend serves every test in this class, not a fresh one per test.
     */
    @ClassRule
    public static final ExternalResource BACKEND = StartApp.backend();

    /**
     * Runs before each test, so every test starts from the same returning-user state that StartApp
     * sets up.
     */
    @Before
    public void returningUser() {
        StartApp.asOnThisHost();
        StartApp.returningUser();
    }

    /**
     * Opens a new-item screen for restaurant 101 and waits in StartApp.land until it settles; the
     * cast holds because land hands back the activity it landed on.
     */
    private static ItemCustomizationActivity open(long itemId) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        return (ItemCustomizationActivity) StartApp.land(ItemCustomizationActivity.intentForNewItemActivity(app, 101, itemId));
    }

    /** The row that shows the given option or size name. */
    private static View row(Activity screen, String name) {
        // The matched text view sits two levels inside its row, so the row is its grandparent; a
        // change to the row layout's nesting breaks every lookup built on this.
        return (View) StartApp.find(screen.getWindow().getDecorView(), name).getParent().getParent();
    }

    private static CompoundButton button(Activity screen, String name) {
        // Every option and size row carries its check or radio control under the same id, so one
        // lookup serves both kinds.
        return (CompoundButton) row(screen, name).findViewById(R.id.compound_button);
    }

    private static String total(Activity screen) {
        return ((TextView) screen.findViewById(R.id.item_cust_total)).getText().toString();
    }

    /**
     * Tests compare this with the error colour to see whether a group header has been flagged.
     */
    private static int headerColor(Activity screen, String header) {
        return ((TextView) StartApp.find(screen.getWindow().getDecorView(), header)).getCurrentTextColor();
    }

    @Test
    public void pricesFollowSizeSideQuantityAndCount() throws Exception {
        // Worked prices: $9.99 for the small default, Pepperoni adds $1.50 to reach $11.49, one
        // half charges half of that for $10.74, and two halves return to $11.49.
        final ItemCustomizationActivity pizza = open(1001);
        assertEquals("$9.99", total(pizza));
        assertTrue(button(pizza, "Small 10\"").isChecked());
        assertTrue(button(pizza, "Hand-tossed").isChecked());
        assertFalse("a standard option with no small price", button(pizza, "Fresh basil").isChecked());

        // Picking Thin clears Hand-tossed because the crust group allows exactly one.
        button(pizza, "Thin").performClick();
        assertFalse("Must choose 1 keeps one crust", button(pizza, "Hand-tossed").isChecked());

        button(pizza, "Pepperoni").performClick();
        assertEquals("$11.49", total(pizza));
        row(pizza, "Pepperoni").findViewById(R.id.left).performClick();
        assertEquals("half price", "$10.74", total(pizza));
        row(pizza, "Pepperoni").findViewById(R.id.plus).performClick();
        assertEquals("2 halves", "$11.49", total(pizza));

        // Sizes are clicked by their text rather than their control; switching to Large keeps
        // Pepperoni on one half.
        StartApp.find(pizza.getWindow().getDecorView(), "Large 14\"").performClick();
        assertFalse(button(pizza, "Small 10\"").isChecked());
        assertEquals("large half price", "$16.99", total(pizza));

        button(pizza, "Extra cheese").performClick();
        row(pizza, "Extra cheese").findViewById(R.id.left).performClick();
        // Choosing a half on an option with no half price leaves it neither checked nor enabled.
        assertFalse("no half price", button(pizza, "Extra cheese").isChecked() || button(pizza, "Extra cheese").isEnabled());

        // Forty entries with "40" at position 39 means position p stands for quantity p + 1, so
        // selection 2 is quantity 3: $16.99 × 3 = $50.97.
        final Spinner quantity = (Spinner) pizza.findViewById(R.id.item_cust_quantity_spinner);
        assertEquals(40, quantity.getCount());
        assertEquals("40", quantity.getItemAtPosition(39));
        quantity.setSelection(2);
        // Lets the spinner's selection callback run before the total is read.
        StartApp.land();
        assertEquals("$50.97", total(pizza));
    }

    @Test
    public void leavingWhileTheItemLoadsAndComingBackLoadsItOnce() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Pauses and resumes before the load finishes; the later $11.49 matches a plain open,
        // showing the screen ends up with one working copy of the item.
        final ItemCustomizationActivity pizza = Robolectric.buildActivity(ItemCustomizationActivity.class,
                ItemCustomizationActivity.intentForNewItemActivity(app, 101, 1001)).create().start().resume().pause().resume().get();
        StartApp.land();

        button(pizza, "Pepperoni").performClick();
        assertEquals("$11.49", total(pizza));
    }

    @Test
    public void groupsNeedTheirCountsAndNestedGroupsFollowTheirOption() throws Exception {
        final ItemCustomizationActivity calzone = open(1002);
        // The nested Meats group stays hidden until its parent option is chosen; the message
        // prints the visible texts if this fails.
        assertFalse(StartApp.visibleTexts(calzone).toString(), StartApp.visibleTexts(calzone).contains("Meats - Can choose 2"));

        // Adding with no filling chosen keeps the screen open and marks the Filling header in the
        // error colour.
        calzone.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        assertFalse("Must choose 1 with none chosen", calzone.isFinishing());
        assertEquals(calzone.getColor(R.color.error_text), headerColor(calzone, "Filling - Must choose 1"));

        button(calzone, "Meat lover's").performClick();
        StartApp.land();
        assertTrue(StartApp.visibleTexts(calzone).toString(), StartApp.visibleTexts(calzone).contains("Meats - Can choose 2"));
        // A third meat is not refused on click; the "Can choose 2" limit is only checked when
        // adding, which the next step shows.
        button(calzone, "Sausage").performClick();
        button(calzone, "Ham").performClick();
        button(calzone, "Bacon").performClick();
        assertEquals("$12.24", total(calzone));
        calzone.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        assertFalse("Can choose 2 with 3 chosen", calzone.isFinishing());
        assertEquals(calzone.getColor(R.color.error_text), headerColor(calzone, "Meats - Can choose 2"));

        // Switching the filling hides the Meats group and clears its picks, so their charges drop
        // out and the total falls to $8.99.
        button(calzone, "Veggie").performClick();
        StartApp.land();
        assertFalse(StartApp.visibleTexts(calzone).contains("Meats - Can choose 2"));
        assertFalse("a hidden group is cleared", button(calzone, "Sausage").isChecked());
        assertEquals("$8.99", total(calzone));
    }

    @Test
    public void addingCreatesTheCartThenAddsTheItem() throws Exception {
        // No cart exists for restaurant 101 at this point, so adding must first create one.
        final ItemCustomizationActivity knots = open(1003);
        ((EditText) knots.findViewById(R.id.item_cust_special_instructions)).setText("Extra marinara");
        knots.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();

        // Finishing is how the screen shows the add succeeded.
        assertTrue(knots.isFinishing());
        // Reads a refreshed copy of the cart, so the item, its name and its instructions are
        // checked on the returned cart rather than on the screen.
        final Cart cart = CartDM.getInstance().refreshCart(CartDM.getInstance().getCart(101)).toBlocking().first();
        assertEquals(1, cart.items.size());
        assertEquals("Garlic Knots", cart.items.get(0).name);
        assertEquals("Extra marinara", cart.items.get(0).specialInstructions);
    }

    @Test
    public void typedInstructionsAndChoicesSurviveRecreation() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // setup() creates, starts, resumes and shows the activity in one call.
        final ActivityController<ItemCustomizationActivity> controller = Robolectric.buildActivity(ItemCustomizationActivity.class,
                ItemCustomizationActivity.intentForNewItemActivity(app, 101, 1004)).setup();
        StartApp.land();
        ((EditText) controller.get().findViewById(R.id.item_cust_special_instructions)).setText("No croutons");
        button(controller.get(), "Ranch").performClick();

        // recreate() rebuilds the activity from its saved state; controller.get() then returns the
        // new instance, which is why later lookups call it again.
        controller.recreate();
        StartApp.land();

        assertEquals("No croutons", ((EditText) controller.get().findViewById(R.id.item_cust_special_instructions)).getText().toString());
        assertTrue(button(controller.get(), "Ranch").isChecked());
    }

    @Test
    public void anEditedItemsChoicesSurviveRecreation() throws Exception {
        // Adds item 1004 with its default choices, which include Caesar, so there is a cart line
        // to edit.
        open(1004).findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        final Cart cart = CartDM.getInstance().getCart(101);
        final ActivityController<ItemCustomizationActivity> controller = Robolectric.buildActivity(ItemCustomizationActivity.class,
                ItemCustomizationActivity.startEditItemActivity(RuntimeEnvironment.getApplication(), 101, 1004, cart, cart.items.get(0).id)).setup();
        StartApp.land();
        assertTrue(button(controller.get(), "Caesar").isChecked());
        button(controller.get(), "Ranch").performClick();

        controller.recreate();
        StartApp.land();

        assertTrue(button(controller.get(), "Ranch").isChecked());
        // Ranch replaced Caesar, and the swap, not the stored line, is what survives recreation.
        assertFalse(button(controller.get(), "Caesar").isChecked());
    }

    @Test
    public void aGroupOrderAsksWhoseItemItIs() throws Exception {
        // Signing up and creating cart 101 as a group cart (second argument true) puts the screen
        // in group mode, where the label field is filled with "host".
        AuthDM.getInstance().signUp("host@example.com", "password123", null).toBlocking().first();
        CartDM.getInstance().createCart(101, true).toBlocking().first();
        final ItemCustomizationActivity knots = open(1003);
        final EditText label = (EditText) knots.findViewById(R.id.item_cust_label_for);
        assertEquals("host", label.getText().toString());

        // An empty label keeps the screen open and sets the group_item_label_required error on the
        // field.
        label.setText("");
        knots.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        assertFalse(knots.isFinishing());
        assertEquals(knots.getString(R.string.group_item_label_required), label.getError().toString());

        // Once a label is typed, the add goes through and the cart line carries it as labelFor.
        label.setText("Sam");
        knots.findViewById(R.id.item_cust_add_to_cart).performClick();
        StartApp.land();
        assertTrue(knots.isFinishing());
        assertEquals("Sam", CartDM.getInstance().getCart(101).items.get(0).labelFor);
    }
}
