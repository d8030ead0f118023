/*
 * Runs one Google Play in-app billing task, either a purchase or a restore of the
 * "com.norrorio.topro" product, inside a retained fragment that a settings screen adds. onCreate
 * starts the billing helper's setup, and a successful setup calls queryInventory. An already-owned
 * product goes to verifyReceiptForRestore; otherwise, in purchase mode, purchaseFullVersion
 * launches the store flow, whose result arrives through onActivityResult or handleOnActivityResult
 * and reaches purchaseFinishedListener and then verifyPurchases. Both verify methods check the
 * signature locally, then ask the server through SPSync; a "100" reply clears lite mode and
 * finishes the host activity. A shared progress view from SettingsActivity stays visible while
 * work runs, and setup, inventory and purchase-flow failures are reported to the host through
 * PurchaseResponseListener.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.activity.SettingsActivity;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.Log;
import com.norrorio.swpad.util.IabHelper;
import com.norrorio.swpad.util.IabResult;
import com.norrorio.swpad.util.Inventory;
import com.norrorio.swpad.util.Purchase;
import com.norrorio.swpad.util.Security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement PurchaseResponseListener, because onAttach casts it to that
 * interface.
 */
public class UnlimitedSongTaskFragment extends Fragment {

    /**
     * The factory methods write this key into the arguments Bundle, and onCreate reads it back,
     * defaulting to restore when the key is absent.
     */
    private static final String PARAM_PURCHASE_TYPE = "purchaseType";  // 2001: Purchase, 2002: Restore
    private static final int IAB_TASK_TYPE_PURCHASE = 2001, IAB_TASK_TYPE_RESTORE = 2002;
    /**
     * The setup status goes from IDLE to STARTED in onCreate, then to COMPLETE or FAILED in the
     * setup callback; purchaseFullVersion launches the store flow only in COMPLETE.
     */
    private static final int IAB_SETUP_STATUS_IDLE = 1001, IAB_SETUP_STATUS_STARTED = 1002, IAB_SETUP_STATUS_COMPLETE = 1003, IAB_SETUP_STATUS_FAILED = 1004;
    /**
     * This is the request code given to launchPurchaseFlow, which the helper compares when an
     * activity result is passed to handleActivityResult.
     */
    public static final int SKU_PREMIUM_PURCHASE_CODE = 11012;
    /**
     * The same key builds the billing helper and is passed to Security.verifyPurchase in both
     * verify methods.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * The helper is created in onCreate, and each async callback below checks it for null before
     * acting on the result.
     */
    private IabHelper mHelper;
    /**
     * This field is static, so every instance shares it, and the most recent onCreate that has
     * arguments decides the mode that queryInventory uses.
     */
    private static int mPurchaseTaskType;
    /**
     * onAttach sets this listener and onDetach clears it, so callbacks that finish while no
     * activity is attached skip the notification.
     */
    private PurchaseResponseListener mListener;
    /**
     * The view is borrowed from a static field of SettingsActivity rather than inflated here, so
     * it may be null until that activity sets it.
     */
    private View progressView;
    private int iabSetupStatus = IAB_SETUP_STATUS_IDLE;

    /**
     * Builds a fragment in purchase mode, in which an owned product is restored and anything else
     * starts the purchase flow.
     */
    public static UnlimitedSongTaskFragment purchaseInstance() {
        UnlimitedSongTaskFragment taskFragment = new UnlimitedSongTaskFragment();
        Bundle params = new Bundle();
        params.putInt(PARAM_PURCHASE_TYPE, IAB_TASK_TYPE_PURCHASE);
        taskFragment.setArguments(params);
        return taskFragment;
    }

    /**
     * Builds a fragment in restore mode, in which the purchase flow is never launched.
     */
    public static UnlimitedSongTaskFragment restoreInstance() {
        UnlimitedSongTaskFragment taskFragment = new UnlimitedSongTaskFragment();
        Bundle params = new Bundle();
        params.putInt(PARAM_PURCHASE_TYPE, IAB_TASK_TYPE_RESTORE);
        taskFragment.setArguments(params);
        return taskFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mHelper and the setup status alive across activity
        // re-creation, so pending billing callbacks still act on the same state.
        setRetainInstance(true);
        try{
            progressView = SettingsActivity.mProgressView;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Without arguments the static mode keeps whatever value an earlier instance left in it.
        if (getArguments() != null) {
            mPurchaseTaskType = getArguments().getInt(PARAM_PURCHASE_TYPE, IAB_TASK_TYPE_RESTORE);
        }

        // The progress view stays visible from here until a terminal branch in a later callback
        // hides it.
        showProgressView(true);

        mHelper = new IabHelper(getActivity(), BASE64_PUBLIC_KEY);
        // The status is set to STARTED before startSetup, which reports its outcome asynchronously
        // through the listener below.
        iabSetupStatus = IAB_SETUP_STATUS_STARTED;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A null helper means the billing work was abandoned, so the callback only hides
                // the progress view.
                if (mHelper != null) {
                    if (result.isSuccess()) {
                        iabSetupStatus = IAB_SETUP_STATUS_COMPLETE;
                        queryInventory();
                    } else {
                        showProgressView(false);
                        iabSetupStatus = IAB_SETUP_STATUS_FAILED;
                        Log.e("IAP", "Problem setting up In-app Billing: " + result);
                        if(mListener != null) {
                            mListener.onPurchaseFailed(UnlimitedSongTaskFragment.this);
                        }
                    }
                } else {
                    showProgressView(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // PurchaseResponseListener.
        mListener = (PurchaseResponseListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when it handled the result for its pending purchase
        // request; any other result is passed to the default handling.
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Passes an activity result on to the billing helper
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike onActivityResult, this ignores the helper's return value and lets a host activity
        // forward results it received itself.
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows or hides the shared progress view. When the view is null, it re-reads the static
     * SettingsActivity field, and if the view is still null the call does nothing.
     */
    public void showProgressView(boolean shouldShow) {
        if (progressView == null){
            try{
                progressView = SettingsActivity.mProgressView;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (progressView != null) {
            progressView.setVisibility(shouldShow? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the end of the store purchase flow. A failure shows a toast, hides the progress view
     * and notifies the listener. A success for "com.norrorio.topro" goes on to verification, and a
     * success for any other SKU takes no action here.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) {
                showProgressView(false);
            } else if (result.isFailure()) {
                GlobalConfig.showToast(getActivity(), "Unable to purchase", Toast.LENGTH_SHORT);
                showProgressView(false);
                // The failure notice is sent to the listener through runOnUiThread, so the host's
                // onPurchaseFailed always runs on the main thread even though it is posted from a
                // new thread.
                new Thread(new Runnable() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if(mListener != null) {
                                    mListener.onPurchaseFailed(UnlimitedSongTaskFragment.this);
                                }
                            }
                        });
                    }
                }).start();
            } else if (purchase.getSku().equals("com.norrorio.topro")) {
                verifyPurchases(purchase);
            }
        }
    };

    /**
     * Starts the store purchase flow only after setup is complete. The return inside the try skips
     * the failure handling below, so the toast and onPurchaseFailed are reached only when setup is
     * incomplete or the launch throws.
     */
    private void purchaseFullVersion() {
        if (iabSetupStatus == IAB_SETUP_STATUS_COMPLETE) {
            try {
                mHelper.launchPurchaseFlow(getActivity(), "com.norrorio.topro", SKU_PREMIUM_PURCHASE_CODE, purchaseFinishedListener);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showProgressView(false);
        GlobalConfig.showToast(getActivity(), "In-app billing not available", Toast.LENGTH_SHORT);

        if(mListener != null) {
            mListener.onPurchaseFailed(this);
        }
    }

    /**
     * Looks up the product asynchronously and picks the next step. In restore mode with no
     * purchase, only a toast appears. An owned purchase is verified as a restore in either mode.
     * Purchase mode with no purchase launches the store flow. Any other mode value notifies the
     * listener of a failure.
     */
    private void queryInventory() {
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (mHelper != null) {
                        if (result.isFailure()) {
                            showProgressView(false);
                            if(mListener != null) {
                                mListener.onPurchaseFailed(UnlimitedSongTaskFragment.this);
                            }
                        } else {
                            // does the user have the premium upgrade?
                            final Purchase purchase = inv.getPurchase("com.norrorio.topro");
                            // An existing "com.norrorio.topro" purchase is always sent for restore
                            // verification, even in purchase mode, so an owner never buys twice.
                            // Only purchase mode with nothing owned launches the purchase flow.
                            if(mPurchaseTaskType == IAB_TASK_TYPE_RESTORE && purchase == null) {
                                GlobalConfig.showToast(getActivity(), "No purchase found under this account", Toast.LENGTH_SHORT);
                                showProgressView(false);
                            } else if (purchase != null) {
                                verifyReceiptForRestore(purchase);
                            } else if(mPurchaseTaskType == IAB_TASK_TYPE_PURCHASE){
                                purchaseFullVersion();
                            } else {
                                if(mListener != null) {
                                    mListener.onPurchaseFailed(UnlimitedSongTaskFragment.this);
                                    showProgressView(false);
                                }
                            }
                        }

                    } else {
                        showProgressView(false);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Verifies a new purchase in two steps. Security.verifyPurchase checks the signed JSON against
     * the public key; only if that passes is the same JSON and signature posted to the server
     * through SPSync.
     */
    private void verifyPurchases(Purchase purchase) {
        if (Security.verifyPurchase(BASE64_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
            JSONObject params = new JSONObject();
            try {
                params.put("json_data", purchase.getOriginalJson());
                params.put("signature", purchase.getSignature());

                SPSync.getInstance(getActivity().getApplicationContext()).verifyPurchaseReceipt(params, false, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            showProgressView(false);
                            // The server reply carries its status as a string in the "response"
                            // field. "100" clears lite mode and closes the host activity, and the
                            // other listed codes only show a toast; an unlisted code only hides
                            // the progress view, which was done above.
                            String temp_response = response.getString("response");
                            switch(temp_response) {
                                case "100":
                                    GlobalConfig.showToast(getActivity(), "Purchase successful", Toast.LENGTH_SHORT);
                                    GlobalConfig.setLiteModeValue(false);
                                    try{
                                        // getActivity() can be null if the fragment is detached
                                        // when the reply arrives, so the finish call is wrapped in
                                        // its own try.
                                        getActivity().finish();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    break;
                                case "500":
                                    GlobalConfig.showToast(getActivity(), "Purchase Failed", Toast.LENGTH_SHORT);
                                    break;
                                case "400":
                                    GlobalConfig.showToast(getActivity(), "Un-authorised", Toast.LENGTH_SHORT);
                                    break;
                                case "450":
                                    GlobalConfig.showToast(getActivity(), "Invalid Parameters", Toast.LENGTH_SHORT);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    // A network or server error from Volley shows a toast and hides the progress
                    // view, and the listener is not notified.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        GlobalConfig.showToast(getActivity(), "Receipt verification request failed", Toast.LENGTH_SHORT);
                        showProgressView(false);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                showProgressView(false);
            }
        } else {
            showProgressView(false);
            GlobalConfig.showToast(getActivity(), "Receipt not verified locally", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Follows the same local-then-server check as verifyPurchases but uses restore wording, and
     * catches any Exception around the request and the reply parsing, not just JSONException.
     */
    private void verifyReceiptForRestore(Purchase purchase) {
        if (Security.verifyPurchase(BASE64_PUBLIC_KEY, purchase.getOriginalJson(), purchase.getSignature())) {
            JSONObject params = new JSONObject();
            try {
                params.put("json_data", purchase.getOriginalJson());
                params.put("signature", purchase.getSignature());

                SPSync.getInstance(getActivity().getApplicationContext()).verifyPurchaseReceipt(params, false, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseJSONObject) {
                        try {
                            showProgressView(false);
                            // Here "500" shows that the receipt was not verified, while "100"
                            // restores full mode exactly as after a purchase.
                            String response = responseJSONObject.getString("response");
                            switch (response) {
                                case "100":
                                    GlobalConfig.showToast(getActivity(), "Restore successful", Toast.LENGTH_SHORT);
                                    GlobalConfig.setLiteModeValue(false);
                                    try{
                                        getActivity().finish();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    break;
                                case "400":
                                    GlobalConfig.showToast(getActivity(), "Un-authorised", Toast.LENGTH_SHORT);
                                    break;
                                case "450":
                                    GlobalConfig.showToast(getActivity(), "Invalid Parameters", Toast.LENGTH_SHORT);
                                    break;
                                case "500":
                                    GlobalConfig.showToast(getActivity(), "Receipt not verified", Toast.LENGTH_SHORT);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        GlobalConfig.showToast(getActivity(), "Failed to get response from the server", Toast.LENGTH_SHORT);
                        showProgressView(false);
                    }
                });
            } catch (Exception e) {
                showProgressView(false);
                e.printStackTrace();
            }
        } else {
            showProgressView(false);
            GlobalConfig.showToast(getActivity(), "Invalid Purchase receipt", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows a dialog for an already-owned product. The positive button clears lite mode and closes
     * the activity without asking the server, and the negative button consumes the purchase
     * through consumePurchase.
     */
    private void notifyUserForRestore(final Purchase purchase) {
        new MaterialDialog.Builder(getActivity())
                .title("Testing Notes")
                .positiveText("Restore")
                .negativeText("Remove")
                .content("Looks like this In-app purchase is already purchased for this account. You can restore this purchase or remove this purchase to test it again. \n\nNote: This alert is only added for testing purpose and will be removed from final app.")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        GlobalConfig.setLiteModeValue(false);
                        try{
                            getActivity().finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        consumePurchase(purchase);
                    }
                })
                .negativeText("Consume")
                .positiveText("Continue")
                .show();
    }

    /**
     * Consumes the purchase asynchronously and reports the result only with a toast; the listener
     * is not notified either way.
     */
    private void consumePurchase(Purchase purchase) {
        showProgressView(true);
        // Consuming the purchase removes ownership, so "com.norrorio.topro" can be bought again.
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                showProgressView(false);
                // The progress view is hidden before this null check, so it is cleared even when
                // the helper has been discarded.
                if (mHelper != null) {
                    if (result.isFailure()) {
                        GlobalConfig.showToast(getActivity(), "Failed to Remove product", Toast.LENGTH_SHORT);
                    } else {
                        GlobalConfig.showToast(getActivity(), "Product Removed. Product is now available for purchase", Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * The host activity implements this interface; the code here calls onPurchaseFailed for setup,
     * inventory and purchase-flow failures, while server verification results appear only as
     * toasts and by finishing the activity.
     */
    public interface PurchaseResponseListener {
        void onPurchaseComplete(UnlimitedSongTaskFragment fragment);
        void onPurchaseFailed(UnlimitedSongTaskFragment fragment);
    }
}
