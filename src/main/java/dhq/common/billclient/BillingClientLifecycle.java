package dhq.common.billclient;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing for the account screen, tied to the screen's lifecycle: it connects when the
 * screen is created, loads the products of the app (BillingParams), hands finished purchases to
 * the screen (which tells the server) and consumes them so they can be bought again. While Play
 * billing is not available the buy controls stay off (setUI(false)).
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    public interface RefreshUI {
        void showTips(String tips);

        void setUI(boolean buyEnabled);

        void resetUI();

        void notifyDHQServer(Purchase purchase);

        void logToFile(String msg);

        void alert(String msg);
    }

    /** True when Play supports product details; purchases then name their products by getProducts(). */
    public static boolean areSubscriptionsSupported = false;

    private static volatile BillingClientLifecycle INSTANCE;

    public boolean useProductDetails = false;
    public final MutableLiveData<Map<String, ProductDetails>> skusWithProductDetails = new MutableLiveData<>(new HashMap<String, ProductDetails>());
    public final MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>(new HashMap<String, SkuDetails>());

    private final Application app;
    private final AppType appType;
    private BillingClient billingClient;
    private RefreshUI refreshUI;

    private BillingClientLifecycle(Application app, AppType appType) {
        this.app = app;
        this.appType = appType;
    }

    public static BillingClientLifecycle getInstance(Application app, AppType appType) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app, appType);
                }
            }
        }
        return INSTANCE;
    }

    public void setRefreshUI(RefreshUI refreshUI) {
        this.refreshUI = refreshUI;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (refreshUI != null) {
            refreshUI.setUI(false);
        }
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        refreshUI = null;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            log("billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            if (refreshUI != null) {
                refreshUI.setUI(false);
            }
            return;
        }
        areSubscriptionsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
        useProductDetails = areSubscriptionsSupported;
        queryProducts();
        queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        log("billing service disconnected");
        if (refreshUI != null) {
            refreshUI.setUI(false);
        }
    }

    private void queryProducts() {
        List<String> skus = BillingParams.getListOfDefinedSkus(appType);
        if (skus == null) {
            return;
        }
        if (useProductDetails) {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String sku : skus) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
            }
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                    (billingResult, list) -> {
                        Map<String, ProductDetails> map = new HashMap<>();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (ProductDetails details : list) {
                                map.put(details.getProductId(), details);
                            }
                        }
                        skusWithProductDetails.postValue(map);
                        productsLoaded(!map.isEmpty());
                    });
        } else {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build(),
                    (billingResult, list) -> {
                        Map<String, SkuDetails> map = new HashMap<>();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (SkuDetails details : list) {
                                map.put(details.getSku(), details);
                            }
                        }
                        skusWithSkuDetails.postValue(map);
                        productsLoaded(!map.isEmpty());
                    });
        }
    }

    private void productsLoaded(boolean any) {
        if (refreshUI != null) {
            refreshUI.setUI(any);
        }
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handlePurchases(list);
                    }
                });
    }

    /**
     * Starts Play's purchase screen; the result comes to onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (billingClient == null || !billingClient.isReady()) {
            log("launchBillingFlow: billing client not ready");
            if (refreshUI != null) {
                refreshUI.alert("Billing is not available.");
            }
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        return result.getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchases);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            log("purchase cancelled by the user");
            if (refreshUI != null) {
                refreshUI.resetUI();
            }
        } else {
            log("purchase failed: " + code + " " + billingResult.getDebugMessage());
            if (refreshUI != null) {
                refreshUI.resetUI();
                refreshUI.alert(billingResult.getDebugMessage());
            }
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (refreshUI != null) {
                refreshUI.notifyDHQServer(purchase);
            }
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (billingResult, token) -> log("consumed " + token + ": " + billingResult.getResponseCode()));
        }
    }

    private void log(String msg) {
        if (refreshUI != null) {
            refreshUI.logToFile(msg);
        }
    }
}
