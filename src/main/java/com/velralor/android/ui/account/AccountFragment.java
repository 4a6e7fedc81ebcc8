/*
 * Shows the signed-in customer's account as one RecyclerView list of cells: customer info, saved
 * addresses, credit cards and push-notification toggles. An auth-change stream drives the screen:
 * when signed in it sets a fresh adapter and forces a load, and when signed out it shows an error
 * adapter and disables pull-to-refresh. Each server call is wrapped in forcedRefresh or
 * naturalRefresh, which move results to the main thread and drive the swipe spinner. Result
 * handlers either rebuild the whole list through createAccountData and handleCustomerLoaded or
 * swap single cells in the adapter. All subscriptions share subs, which exists only between
 * onActivityCreated and onDestroyView, so every loader here assumes it runs in that window.
 */
package com.velralor.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.velralor.android.data.AccountPersist;
import com.velralor.android.data.AuthDM;
import com.velralor.android.data.StateDM;
import com.velralor.android.data.models.SuperAddress;
import com.velralor.android.fragments.NewCreditCardDialogFragment;
import com.velralor.android.models.Address;
import com.velralor.android.models.CreditCard;
import com.velralor.android.models.Customer;
import com.velralor.android.models.NewCreditCard;
import com.velralor.android.pipboy.ui.ourecycler.Cell;
import com.velralor.android.pipboy.ui.ourecycler.CheckViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.HeaderViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.OUErrorRecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OURecyclerViewAdapter;
import com.velralor.android.pipboy.ui.ourecycler.OUViewHolder;
import com.velralor.android.pipboy.ui.ourecycler.SingleActionViewHolder;
import com.velralor.android.pipboy.util.AndroidUtil;
import com.velralor.android.ui.base.BaseNavFragment;
import com.velralor.android.ui.location.SearchAddressActivity;
import com.velralor.android.ui.util.ActivityDirector;
import com.velralor.android.utilities.AnalyticsUtil;
import com.velralor.android.utilities.BraintreeUtil;
import com.velralor.android.utilities.ErrorUtil;

import io.trigger.forgee0fcf19eadbe11e2ba6012313d00dc45.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implementing AddressViewHolder.AddressViewListener lets address cells call back into
 * addressCellChecked and addressDelete with their adapter position.
 */
public class AccountFragment extends BaseNavFragment implements AddressViewHolder.AddressViewListener {
    // View types.
    private static final int HEADER = 0;
    /**
     * View types are the third argument of every Cell and are mapped to holders in
     * createViewHolder; the customer cell switches between ACCOUNT_INFO_RO and ACCOUNT_INFO_EDIT
     * by replacing the cell with the same id and data.
     */
    private static final int ACCOUNT_INFO_EDIT = 1;
    private static final int ADDRESS = 2;
    private static final int CREDIT_CARD = 3;
    private static final int ACCOUNT_INFO_RO = 4;
    private static final int SINGLE_ACTION = 5;
    private static final int CHECK = 6;

    // Single action ids.
    private static final long ACTION_CC = 0L;
    /**
     * Action ids are stored in SingleActionViewHolder.Action and compared in handleAction to tell
     * the two add buttons apart.
     */
    private static final long ACTION_ADDR = 1L;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CompositeSubscription subs;
    /**
     * Set to true the first time a customer list is shown and not reset here; handleCustomerError
     * uses it to keep the existing list and show a snackbar instead of swapping in the error
     * adapter.
     */
    private boolean hasContent = false;

    // region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        swipeRefresh = ((SwipeRefreshLayout) view.findViewById(R.id.acct_swipe_refresh));
        // Pull-to-refresh uses the non-forced load, because the gesture already shows the spinner
        // and naturalRefresh only needs to hide it when the request ends.
        swipeRefresh.setOnRefreshListener(() -> getCustomer(false));
        recyclerView = ((RecyclerView) view.findViewById(R.id.acct_recycler));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar belongs to the hosting screen and is reached through the base fragment.
        super.getBaseUpdateToolbar().updateToolbarTitle("My Account");
        super.getBaseUpdateToolbar().setToolbarScrimVisible(true);
        super.getBaseUpdateToolbar().updateToolbarColor(ContextCompat.getColor(super.getContext(), R.color.main_color_primary));

        recyclerView.setLayoutManager(new LinearLayoutManager(super.getActivity()));

        AnalyticsUtil.sendScreenView("Account");

        // Check login status, load data.
        subs = new CompositeSubscription();
        // Each auth emission rebuilds the screen. The empty OURecyclerViewAdapter is set before
        // getCustomer because getCustomer calls unexpand through getAdapter, which casts the
        // current adapter to OURecyclerViewAdapter.
        subs.add(AccountPersist.getInstance().getAuthChange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(authenticated -> {
                    if (authenticated) {
                        // Reset adapter & load data.
                        recyclerView.setAdapter(new OURecyclerViewAdapter());
                        getCustomer(true);
                    } else {
                        // Show unauthed view.
                        recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter("Want to see your account information including saved addresses and payment options? Try logging in or creating an account."));
                        // Nothing can be refreshed while signed out, so the gesture is turned off;
                        // the next forced load turns it back on when it ends.
                        swipeRefresh.setEnabled(false);
                    }
                })
        );
    }

    @Override
    public void onDestroyView() {
        if (subs != null) {
            // Unsubscribing drops pending results so they cannot touch views after the view is
            // gone; loaders must not run after this point because subs is null.
            subs.unsubscribe();
            subs = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // Add new address.
            case ActivityDirector.SEARCH_ADDRESS:
                if (result == Activity.RESULT_OK) {
                    // On RESULT_OK the intent is expected to carry a SuperAddress under the
                    // "ADDRESS" extra.
                    SuperAddress superAddress = data.getParcelableExtra("ADDRESS");
                    // An address of type ADDRESS_SAVED is already in the account, so only a
                    // message is shown. Otherwise it is converted to an Address and sent to the
                    // server, and on success handleAddAddress rebuilds the list.
                    if (superAddress.getAddressType() == SuperAddress.ADDRESS_SAVED) {
                        // Address is already saved, ergo just show message.
                        Snackbar.make(super.getView(), "Address already saved.", Snackbar.LENGTH_SHORT).show();
                    } else {
                        // Convert SuperAddress to Address and save.
                        subs.add(
                                forcedRefresh(AuthDM.getInstance().addSavedAddress(new Address(superAddress)))
                                        .subscribe(
                                                address -> handleAddAddress(address),
                                                throwable -> handleAddAddressError(throwable))
                        );
                    }
                }
                // Any other request code is passed through to the base class unchanged.
                break;
            default:
                break;
        }

        super.onActivityResult(request, result, data);
    }

    // endregion

    // region Data Loading

    private void getCustomer(boolean forced) {
        // Any expanded row is collapsed before the list is replaced, so no stale expansion carries
        // over to the new cells.
        getAdapter().unexpand();

        // The customer is mapped straight into cells. A forced load disables swipe and shows the
        // spinner itself, while a natural load only clears the spinner the swipe gesture started.
        Observable<List<Cell>> obsCellList = AuthDM.getInstance().getCustomer()
                .map(this::createAccountData);
        if (forced) {
            obsCellList = forcedRefresh(obsCellList);
        } else {
            obsCellList = naturalRefresh(obsCellList);
        }

        subs.add(obsCellList
                .subscribe(
                        cellList -> handleCustomerLoaded(cellList),
                        throwable -> handleCustomerError(throwable))
        );
    }

    private void updateCustomer(Customer newCustomer) {
        // The edited customer is sent to the server and the returned customer rebuilds the list; a
        // failure goes to handleCustomerEditError, which reverts the edit cell.
        getAdapter().unexpand();

        subs.add(
                forcedRefresh(AuthDM.getInstance().updateCustomer(newCustomer)
                        .map(this::createAccountData))
                        .subscribe(
                                cellList -> handleCustomerLoaded(cellList),
                                throwable -> handleCustomerEditError(throwable))
        );
    }

    // region Data Loading - Processing

    @VisibleForTesting
    final void handleCustomerLoaded(List<Cell> customerData) {
        hasContent = true;
        // Every successful load replaces the adapter with a new one built on createViewHolder,
        // instead of updating the old adapter.
        recyclerView.setAdapter(new OURecyclerViewAdapter(customerData, this::createViewHolder));
    }

    @VisibleForTesting
    final void handleCustomerError(Throwable throwable) {
        String error = "It seems we’ve encountered a problem. Swipe down to retry.";

        // If data is already on screen it is kept and only a snackbar is shown; on a first load
        // the error adapter fills the list with the retry message.
        if (hasContent) {
            Snackbar.make(super.getView(), error, Snackbar.LENGTH_SHORT).show();
        } else {
            recyclerView.setAdapter(OUErrorRecyclerViewAdapter.createErrorAdapter(error));
        }
    }

    @VisibleForTesting
    final void handleCustomerEditError(Throwable throwable) {
        // The error is passed to ErrorUtil before the snackbar is shown.
        ErrorUtil.notify(throwable);

        String error = "Something went a tad wrong. Please try again.";
        Snackbar.make(super.getView(), error, Snackbar.LENGTH_SHORT).show();

        // Unedit customer data.
        Customer customer = AccountPersist.getInstance().getCustomer();
        Cell editedAcctInfo = new Cell(customer.id, customer, ACCOUNT_INFO_RO);
        getAdapter().updateCell(1, editedAcctInfo);
    }

    /**
     * Builds cells in a fixed order: info header and customer, address header, addresses,
     * add-address button, an optional card section, then the push header and two toggles. The
     * capacity is only a starting size. With n addresses and m cards the list ends with n+m+9
     * cells when cards are shown (2 addresses and 1 card give 12), and the ArrayList grows as
     * needed.
     */
    @VisibleForTesting
    final List<Cell> createAccountData(Customer customer) {
        // Create list.
        List<Cell> tempCustDataList = new ArrayList<>(customer.getCreditCards().size()
                + customer.getAddresses().size()
                + 1 /* Add new address button. */
                + 3 /* Button + header. */);

        // Insert account info.
        String headerCustomerInfo = "Customer Info";
        // Headers use the hash of their text as a stable id; the customer cell uses customer.id.
        tempCustDataList.add(new Cell(headerCustomerInfo.hashCode(), headerCustomerInfo, HEADER));
        tempCustDataList.add(new Cell(customer.id, customer, ACCOUNT_INFO_RO));

        // Insert addresses.
        String headerAddresses = "Address";
        tempCustDataList.add(new Cell(headerAddresses.hashCode(), headerAddresses, HEADER));
        // The current address defaults to -1 and is taken from StateDM's saved address only when
        // its id is neither 0 nor Long.MIN_VALUE. Those two values count as having no id, so no
        // address cell is checked.
        long currentAddressId = -1;
        SuperAddress savedSuperAddress = StateDM.getInstance().getSavedAddress();
        if (savedSuperAddress != null) {
            Address address = savedSuperAddress.getOuAddress();
            if (address != null) {
                if (address.getId() != 0 && address.getId() != Long.MIN_VALUE) {
                    currentAddressId = address.getId();
                }
            }
        }

        for (int i = 0; i < customer.getAddresses().size(); i++) {
            Address address = customer.getAddresses().get(i);
            // The last argument marks as checked the one cell whose id equals the current address
            // id.
            tempCustDataList.add(new Cell(address.getId(), address, ADDRESS, false, address.getId() == currentAddressId));
        }

        SingleActionViewHolder.Action addAddr = new SingleActionViewHolder.Action(ACTION_ADDR, "Add New Address");
        tempCustDataList.add(new Cell(addAddr.hashCode(), addAddr, SINGLE_ACTION));

        // Insert credit cards.
        if (AccountPersist.getInstance().isAuthenticated() && AccountPersist.getInstance().getCustomer().hasPassword) {
            String headerCreditCards = "Credit Cards";
            tempCustDataList.add(new Cell(headerCreditCards.hashCode(), headerCreditCards, HEADER));
            for (int i = 0; i < customer.getCreditCards().size(); i++) {
                CreditCard creditCard = customer.getCreditCards().get(i);
                tempCustDataList.add(new Cell(creditCard.id, creditCard, CREDIT_CARD));
            }
            SingleActionViewHolder.Action addCreditCard = new SingleActionViewHolder.Action(ACTION_CC, "Add New Card");
            tempCustDataList.add(new Cell(addCreditCard.hashCode(), addCreditCard, SINGLE_ACTION));
        }

        // Push notifications settings.
        String headerPushNotifications = "Push Notifications";
        tempCustDataList.add(new Cell(headerPushNotifications.hashCode(), headerPushNotifications, HEADER));
        // Each toggle cell's data is its message text, which handlePushNoti compares with
        // tracker_updates_msg to tell the two toggles apart. Tracker updates read
        // customer.shouldPushNotifications, and deals read the locally stored marketing opt-in.
        String trackerUpdatesMsg = getString(R.string.tracker_updates_msg);
        tempCustDataList.add(new Cell(trackerUpdatesMsg.hashCode(), trackerUpdatesMsg, CHECK, false, customer.shouldPushNotifications));
        String dealNotiMsg = getString(R.string.deal_noti_msg);
        tempCustDataList.add(new Cell(dealNotiMsg.hashCode(), dealNotiMsg, CHECK, false, AccountPersist.getInstance().isOptedInToMarketingPush()));

        return tempCustDataList;
    }

    @VisibleForTesting
    final OUViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view;
        OUViewHolder viewHolder;

        switch (viewType) {
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case ACCOUNT_INFO_RO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_customer_ro, parent, false);
                // The read-only holder's edit callback swaps its cell to ACCOUNT_INFO_EDIT through
                // editCustomerData.
                viewHolder = new CustomerROViewHolder(view, this::editCustomerData);
                break;
            case ACCOUNT_INFO_EDIT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_customer_edit, parent, false);
                viewHolder = new CustomerEditViewHolder(view, this::cancelEdit, this::saveEdit);
                break;
            case ADDRESS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_address, parent, false);
                // getAdapter()::expand captures whichever adapter is attached when the holder is
                // created.
                viewHolder = new AddressViewHolder(view, this, getAdapter()::expand);
                break;
            case CREDIT_CARD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_creditcard, parent, false);
                viewHolder = new CreditCardViewHolder(view, getAdapter()::expand, this::deleteCreditCard);
                break;
            case SINGLE_ACTION:
                view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_single_action, parent, false);
                viewHolder = new SingleActionViewHolder(view, this::handleAction);
                break;
            case CHECK:
                view = LayoutInflater.from(parent.getContext()).inflate(com.velralor.android.pipboy.R.layout.item_ourv_check, parent, false);
                viewHolder = new CheckViewHolder(view, this::handlePushNoti);
                break;
            default:
                throw new IllegalArgumentException("Unsupported view type: " + viewType);
        }

        return viewHolder;
    }

    // endregion

    // endregion

    // region Account Info

    // region Account Info - Processing

    @VisibleForTesting
    final void saveEdit(int position, Customer customer) {
        // The edited values are shown read-only right away, before the server answers; if the
        // update fails, handleCustomerEditError puts the persisted values back.
        AndroidUtil.hideKeyboard(super.getActivity());
        updateCustomer(customer);

        Cell editedAcctInfo = new Cell(customer.id, customer, ACCOUNT_INFO_RO);
        getAdapter().updateCell(position, editedAcctInfo);
    }

    @VisibleForTesting
    final void cancelEdit(int position, Customer customer) {
        // Cancelling shows the customer the holder passes back in read-only mode and sends nothing
        // to the server.
        AndroidUtil.hideKeyboard(super.getActivity());

        Cell editedAcctInfo = new Cell(customer.id, customer, ACCOUNT_INFO_RO);
        getAdapter().updateCell(position, editedAcctInfo);
    }

    @VisibleForTesting
    final void editCustomerData(int position, Customer customer) {
        // The same customer and id are kept, so only the view type changes and the adapter shows
        // the edit layout at that position.
        Cell acctInfoToEdit = new Cell(customer.id, customer, ACCOUNT_INFO_EDIT);
        getAdapter().updateCell(position, acctInfoToEdit);
    }

    // endregion

    // endregion

    // region Address

    // region Address - Processing

    @Override
    public void addressCellChecked(int position, Cell addressToCheck) {
        // Tapping an address that is already checked does nothing. Otherwise the previously
        // checked ADDRESS cell, if any, is unchecked and refreshed. The tapped one is checked,
        // saved to StateDM as the current address (which createAccountData reads on the next
        // rebuild), and any expanded row is collapsed.
        if (!addressToCheck.isChecked()) {
            // Uncheck current check.
            int checkedPos = getAdapter().getCheckedCellPosition(ADDRESS);
            if (checkedPos != OURecyclerViewAdapter.CELL_NOT_FOUND) {
                getAdapter().getCell(checkedPos).setChecked(false);
                getAdapter().notifyItemChanged(checkedPos);
            }

            // Check new.
            addressToCheck.setChecked(true);
            StateDM.getInstance().saveAddress(new SuperAddress((Address) addressToCheck.getData()));
            getAdapter().notifyItemChanged(position);

            getAdapter().unexpand();
        }
    }

    @Override
    public void addressDelete(int position, Cell addressToDelete) {
        final Address address = ((Address) addressToDelete.getData());

        // The server delete runs first. On success the cell at the position reported by the tap is
        // removed, and on failure only a snackbar is shown.
        subs.add(forcedRefresh(AuthDM.getInstance().deleteSavedAddress(address))
                .subscribe(
                        responseBody -> handleAddressDelete(position, address),
                        throwable -> handleAddressDeleteError(throwable))
        );
    }

    @VisibleForTesting
    private void handleAddressDelete(int position, Address address) {
        getAdapter().deleteCell(position);

        // The persisted customer is also updated and saved, so later rebuilds from AccountPersist
        // no longer include the address.
        Customer customer = AccountPersist.getInstance().getCustomer();
        customer.deleteAddress(address);
        AccountPersist.getInstance().save(customer);
    }

    @VisibleForTesting
    final void handleAddressDeleteError(Throwable throwable) {
        String error = "Couldn't delete that address. Try again.";
        Snackbar.make(super.getView(), error, Snackbar.LENGTH_SHORT).show();
    }

    @VisibleForTesting
    final void handleAddAddress(Address address) {
        Customer customer = AccountPersist.getInstance().getCustomer();
        // The new address is inserted at index 0 of the persisted customer's address list, so it
        // appears first after the full rebuild.
        customer.getAddresses().add(0, address);
        handleCustomerLoaded(createAccountData(customer));
    }

    @VisibleForTesting
    final void handleAddAddressError(Throwable throwable) {
        // The stack trace is printed before the user sees the snackbar.
        throwable.printStackTrace();
        Snackbar.make(super.getView(), "Error adding address. Please try again.", Snackbar.LENGTH_SHORT).show();
    }

    // endregion

    // endregion

    // region Credit Card

    // region Credit - Card Processing

    @VisibleForTesting
    final void deleteCreditCard(Integer position, Cell creditCardToDelete) {
        // Follows the same flow as address deletion: the server call comes first, then the cell at
        // the tapped position is removed and the persisted customer is updated and saved.
        subs.add(forcedRefresh(AuthDM.getInstance().deleteSavedCreditCard(((CreditCard) creditCardToDelete.getData())))
                .subscribe(
                        responseBody -> handleCreditCardDelete(position, ((CreditCard) creditCardToDelete.getData())),
                        throwable -> handleCreditCardDeleteError(throwable))
        );
    }

    @VisibleForTesting
    private void handleCreditCardDelete(Integer position, CreditCard creditCard) {
        getAdapter().deleteCell(position);

        Customer customer = AccountPersist.getInstance().getCustomer();
        customer.deleteCC(creditCard);
        AccountPersist.getInstance().save(customer);
    }

    @VisibleForTesting
    final void handleCreditCardDeleteError(Throwable throwable) {
        String error = "Couldn't delete that credit card. Try again.";
        Snackbar.make(super.getView(), error, Snackbar.LENGTH_SHORT).show();
    }

    @VisibleForTesting
    final void handleAction(Cell singleActionCell) {
        // Dispatches on the action id. The address button starts address search for a result, and
        // the card button opens the new-card dialog, whose listener hands the entered card to
        // addNewCreditCard.
        SingleActionViewHolder.Action action = ((SingleActionViewHolder.Action) singleActionCell.getData());
        if (action.getId() == ACTION_ADDR) {
            ActivityDirector.startSearchAddress(super.getActivity(), this::startActivityForResult, SearchAddressActivity.GET_ADDRESS);
        } else if (action.getId() == ACTION_CC) {
            NewCreditCardDialogFragment fragment = NewCreditCardDialogFragment.create(null, false);
            fragment.setCreditCardAddedListener(newCreditCard -> addNewCreditCard(newCreditCard));
            fragment.show(super.getFragmentManager(), "new-credit-card");
        }
    }

    @VisibleForTesting
    final void addNewCreditCard(NewCreditCard newCreditCard) {
        // Runs three steps in order: fetch a Braintree token, create a BraintreeFragment for this
        // activity with it, then add the card through AuthDM. The checked InvalidArgumentException
        // is rethrown as an unchecked exception, so it reaches the subscriber's error handler.
        Observable<CreditCard> obsNewCreditCard = AuthDM.getInstance().getBraintreeToken()
                .flatMap(token -> {
                    try {
                        return Observable.just(BraintreeFragment.newInstance(getActivity(), token)).subscribeOn(Schedulers.io());
                    } catch (InvalidArgumentException e) {
                        throw new BraintreeUtil.BraintreeFragmentException(e);
                    }
                })
                .flatMap(btFrag -> AuthDM.getInstance().addCreditCard(btFrag, newCreditCard));

        // On success the card is put first in the persisted customer's list and the whole list is
        // rebuilt; on failure a snackbar is shown.
        subs.add(forcedRefresh(obsNewCreditCard)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> handleAddCreditCard(o),
                        throwable -> handleAddCreditCardError(throwable))
        );
    }

    @VisibleForTesting
    final void handleAddCreditCard(CreditCard creditCard) {
        Customer customer = AccountPersist.getInstance().getCustomer();
        customer.getCreditCards().add(0, creditCard);
        handleCustomerLoaded(createAccountData(customer));
    }

    @VisibleForTesting
    final void handleAddCreditCardError(Throwable throwable) {
        String error = "Couldn't add that credit card. Try again.";
        Snackbar.make(super.getView(), error, Snackbar.LENGTH_SHORT).show();
    }

    @VisibleForTesting
    final void handlePushNoti(Cell cell, Boolean newValue) {
        // The toggle's state is updated locally first. The tracker toggle saves through the server
        // with updateCustomer, which rebuilds the list. The marketing toggle is stored locally and
        // sent to Appboy as a custom attribute with an immediate flush, but only when Appboy has a
        // current user.
        cell.setChecked(newValue);

        if (cell.getData().equals(getString(R.string.tracker_updates_msg))) {
            Customer customer = AccountPersist.getInstance().getCustomer();
            customer.shouldPushNotifications = newValue;
            updateCustomer(customer);
        } else {
            AccountPersist.getInstance().setOptedInToMarketingPush(newValue);
            AppboyUser appboyUser = Appboy.getInstance(getContext()).getCurrentUser();
            if (appboyUser != null) {
                appboyUser.setCustomUserAttribute("marketing_push_opt_in", newValue.booleanValue());
                Appboy.getInstance(getContext()).requestImmediateDataFlush();
            }
        }
    }

    // endregion

    // endregion

    // region Data Access

    private <Type> Observable<Type> naturalRefresh(Observable<Type> obs) {
        // Runs only when the swipe gesture started the load; it hides the spinner on completion or
        // error and leaves the gesture enabled.
        return obs
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> swipeRefresh.setRefreshing(false));
    }

    /**
     * While the request runs, the gesture is disabled and the spinner shown. On completion or
     * error both are restored, which also re-enables swipe after the signed-out state turned it
     * off.
     */
    private <Type> Observable<Type> forcedRefresh(Observable<Type> obs) {
        return obs
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    swipeRefresh.setEnabled(false);
                    swipeRefresh.setRefreshing(true);
                })
                .doOnTerminate(() -> {
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(false);
                });
    }

    // endregion

    // region Convenience

    private OURecyclerViewAdapter getAdapter() {
        // Callers rely on the current adapter being an OURecyclerViewAdapter.
        return ((OURecyclerViewAdapter) recyclerView.getAdapter());
    }

    @NonNull
    @Override
    public String getPageType() {
        // Base-fragment hook returning this screen's page-type key.
        return "account";
    }

    // endregion
}
