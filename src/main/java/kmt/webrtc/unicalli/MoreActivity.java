/*
 * Runs a screen with two jobs: dialing a stored phone number and buying a single one-time in-app
 * item through Google Play Billing. A BillingClient is built and connected in onCreate and closed
 * in onDestroy. The purchase button first queries existing purchases; if none is recorded, it
 * fetches the item's details and opens the billing flow. The flow's result returns through
 * onPurchasesUpdated to handlePurchase for acknowledgement. The typed phone number is saved to
 * default preferences in onPause and restored in onResume.
 */
package kmt.webrtc.unicalli;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreActivity extends Activity {

    public Context cContext;
    private static final String TAG = "MoreActivity";

    private static SharedPreferences sharedPref;
    private static String keyprefNumber;
    /**
     * Static, so it keeps the last answer of checkPurchase across instances of this screen. It
     * changes only inside that asynchronous query callback.
     */
    private static boolean isPurchased = false;
    /**
     * Product id of the single in-app item, compared in checkPurchase with each purchase's first
     * SKU.
     */
    private final static String skuID = "unicall_purchase_item";
    public static String Phone;
    EditText phoneEditText;

    Button ButtonBack;
    Button ButtonPurchase;
    Button ButtonDoing;

    private Toast logToast;
    private BillingClient payClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // Runs before any click listener exists, so payClient is non-null when the purchase button
        // fires. The client may still be connecting, which checkPurchase tests with isReady.
        setInapp();

        cContext = this;
        this.getPermission();

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keyprefNumber = getString(R.string.pref_number_key);

        ButtonPurchase = (Button) findViewById(R.id.ButtonPurchase);
        ButtonBack = (Button) findViewById(R.id.ButtonBack);
        ButtonDoing = (Button) findViewById(R.id.ButtonDoing);

        phoneEditText = (EditText) findViewById(R.id.phone_edittext);

        // checkPurchase answers asynchronously, so the isPurchased test below reads whatever an
        // earlier query left in it.
        ButtonPurchase.setOnClickListener(view -> {

            checkPurchase();


            if(isPurchased == true) {
                Toast.makeText(getApplicationContext(), R.string.PurchasedAlreadyActivity_title, Toast.LENGTH_LONG).show();
            } else {
                getItemDetail(skuID);
            }
        });

        ButtonBack.setOnClickListener(view -> {
            MoreActivity.this.finish();
        });

        // An empty field places no call, and without CALL_PHONE granted the tap does nothing.
        // ACTION_CALL dials straight away instead of opening the dialer.
        ButtonDoing.setOnClickListener(view -> {
            Phone = phoneEditText.getText().toString();
            if(!Phone.equals("")) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Phone));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(intent);
            }

        });


        // Set the title
        setTitle(R.string.MoreActivity_title);
    }

    @Override
    public void onPause() {
        super.onPause();

        String strEditText = phoneEditText.getText().toString();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyprefNumber, strEditText);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        String strNumber = sharedPref.getString(keyprefNumber, "");

        phoneEditText.setText(strNumber);
    }

    @Override
    protected void onDestroy() {
        if (payClient != null) {
            payClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        MoreActivity.this.finish();
    }

    /**
     * Every purchase update goes through this listener. OK hands each purchase to handlePurchase,
     * ITEM_ALREADY_OWNED shows the already-purchased toast, and other codes change nothing.
     */
    private void setInapp() {
        payClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // Handle an error caused by a user cancelling the purchase flow.

                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            // 이미 구매하였을 시 -> 여기서 이미 구매 되었다는 토스트 메세지를 띄워야 함.
                            Toast.makeText(getApplicationContext(), R.string.PurchasedAlreadyActivity_title, Toast.LENGTH_LONG).show();

                        } else {
                            // Handle any other error codes.
                        }
                    }
                }).enablePendingPurchases().build();
        payClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Acknowledges only a purchased item that is not yet acknowledged; pending purchases and
     * already acknowledged ones are skipped. Play Billing refunds purchases that stay
     * unacknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            payClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(getApplicationContext(), R.string.PurchasedAlreadyActivity_title, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Looks up the in-app item by id and starts buying the first match. An error or an empty
     * result ends without any message.
     */
    private void getItemDetail(String skuId) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skuId)).setType(BillingClient.SkuType.INAPP).build();

        payClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {
                    buyItem(list.get(0));
                }
            }
        });
    }

    private void buyItem(SkuDetails item) {
        // The outcome of the flow arrives later in the PurchasesUpdatedListener set in setInapp,
        // not here.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(item).build();
        payClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Does nothing until the client is connected. For each purchase whose first SKU equals skuID,
     * a PURCHASED state sets isPurchased, writes "TRUE" under "isPurchased" in the "isPurchased"
     * preferences, sets ConnectActivity.purchased and acknowledges the purchase if needed. Any
     * other state, such as pending, sets isPurchased to false. With no matching purchase nothing
     * changes.
     */
    private void checkPurchase() {
        if (payClient != null && payClient.isReady()) {
            payClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    for (Purchase purchase : list) {
                        if (purchase.getSkus().size() > 0 && TextUtils.equals(purchase.getSkus().get(0), skuID)) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                isPurchased = true;
                                SharedPreferences pref = getSharedPreferences("isPurchased", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("isPurchased", "TRUE");
                                editor.commit();
                                ConnectActivity.purchased = true;

                                Toast.makeText(getApplicationContext(), R.string.PurchasedAlreadyActivity_title, Toast.LENGTH_LONG).show();
                                if (!purchase.isAcknowledged()) {
                                    handlePurchase(purchase);
                                }
                            } else {
                                isPurchased = false;
                            }
                        }
                    }
                }

            });
        }
    }

    /**
     * Asks for CALL_PHONE and READ_PHONE_STATE through TedPermission. Both listener methods are
     * empty, so the answer matters only when the call button checks CALL_PHONE.
     */
    public void getPermission() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                .check();
    }
}
