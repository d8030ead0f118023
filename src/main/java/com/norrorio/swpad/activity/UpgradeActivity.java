/*
 * Lists four cloud storage plans and buys the tapped one as a store subscription through
 * IabHelper. The helper's setup runs once in onCreate and must succeed before any tap can buy. A
 * store success is not final: its receipt, signature and the sync user id go to the sync server,
 * and only the server's reply decides the outcome. The loading overlay is shown from the start of
 * a purchase until the store fails, the parameters cannot be built, or the server request ends
 * either way.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.R;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.util.IabHelper;
import com.norrorio.swpad.util.IabResult;
import com.norrorio.swpad.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the cloud storage plans as store subscriptions. A purchase counts once the sync server
 * has verified its receipt; the activity then finishes with RESULT_OK so that the caller checks
 * the storage again. Anything else leaves the result unset.
 */
public class UpgradeActivity extends AppCompatActivity {

    /**
     * Request code that the store's purchase screen answers with, passed to the purchase flow so
     * that handleActivityResult can recognise the result.
     */
    private static final int SUBSCRIPTION_PURCHASE_CODE = 11013;
    /**
     * Parallel arrays: the row at position i buys PLAN_SKUS[i], so both arrays must keep the same
     * order and length.
     */
    private static final String[] PLAN_NAMES = {"Solo", "SoloPro", "Co-Writers", "TeamWriters"};
    private static final String[] PLAN_SKUS = {GlobalConfig.SKU_SUBSCRIPTION_SOLO, GlobalConfig.SKU_SUBSCRIPTION_SOLO_PRO,
            GlobalConfig.SKU_SUBSCRIPTION_CO_WRITERS, GlobalConfig.SKU_SUBSCRIPTION_TEAM_WRITERS};

    private IabHelper mHelper;
    /**
     * False until billing setup reports success, and it stays false if setup fails.
     */
    private boolean isSetupComplete;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Need More Space?");

        ListView listView = (ListView) findViewById(R.id.sync_settings_list_view);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.preference_normal_row, R.id.text1, PLAN_NAMES));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                purchasePlan(PLAN_SKUS[i]);
            }
        });
        loadingView = findViewById(R.id.progress_view);
        // Swallow touches so the list can't be used while the store is busy
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        mHelper = new IabHelper(this, GlobalConfig.LICENSE_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Arrives asynchronously; taps before it arrives see false and only show a toast.
                isSetupComplete = result.isSuccess();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's purchase screen answers here, and the billing helper has to see that answer
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void purchasePlan(String sku) {
        if (!isSetupComplete) {
            GlobalConfig.showToast(getApplicationContext(), "In-app billing not available", Toast.LENGTH_SHORT);
            return;
        }
        // Hidden again on every outcome below except a store success, where it stays visible until
        // the server answers.
        loadingView.setVisibility(View.VISIBLE);
        mHelper.launchSubscriptionPurchaseFlow(this, sku, SUBSCRIPTION_PURCHASE_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    loadingView.setVisibility(View.GONE);
                    GlobalConfig.showToast(getApplicationContext(), "Unable to purchase", Toast.LENGTH_SHORT);
                } else {
                    // A store success only hands off to the server; nothing is granted until the
                    // server replies.
                    verifyPurchase(purchase);
                }
            }
        });
    }

    /**
     * The sync server checks the receipt and moves the account to the plan. Only its "100" counts
     * as bought.
     */
    private void verifyPurchase(Purchase purchase) {
        JSONObject params = new JSONObject();
        try {
            // The purchase JSON and its signature are sent as the store returned them, together
            // with the sync account's user id.
            params.put("json_data", purchase.getOriginalJson());
            params.put("signature", purchase.getSignature());
            params.put("userId", GlobalConfig.getSPSyncUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            loadingView.setVisibility(View.GONE);
            return;
        }
        // true: the receipt is a subscription's
        SPSync.getInstance(getApplicationContext()).verifyPurchaseReceipt(params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loadingView.setVisibility(View.GONE);
                // optString gives "" when the field is missing, which falls to the default branch
                // and counts as a failure.
                switch (response.optString("response")) {
                    case "100":
                        GlobalConfig.showToast(getApplicationContext(), "Purchase successful", Toast.LENGTH_SHORT);
                        // RESULT_OK is set only on this branch; every other reply leaves the
                        // activity open, so another plan can be tried.
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case "400":
                        GlobalConfig.showToast(getApplicationContext(), "Un-authorised", Toast.LENGTH_SHORT);
                        break;
                    case "450":
                        GlobalConfig.showToast(getApplicationContext(), "Invalid Parameters", Toast.LENGTH_SHORT);
                        break;
                    default:
                        GlobalConfig.showToast(getApplicationContext(), "Purchase Failed", Toast.LENGTH_SHORT);
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is reported apart from a server refusal, and the activity stays
                // open.
                loadingView.setVisibility(View.GONE);
                GlobalConfig.showToast(getApplicationContext(), "Receipt verification request failed", Toast.LENGTH_SHORT);
            }
        });
    }
}
