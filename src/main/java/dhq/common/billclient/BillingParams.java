/*
 * Holds the in-app product ids for two app variants and builds a Play Billing query entry of type
 * INAPP for each id. It also hands out the fixed id list that matches an AppType.
 */
package dhq.common.billclient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingParams {
    public final static String SKU_MONTH = "5056";
    public final static String SKU_YEAR = "5057";
    public final static String SKU_MONTH_video = "5054";
    public final static String SKU_YEAR_video = "5055";
    /**
     * Each entry pairs one id with the INAPP type, so a query built from these entries asks for
     * one-time products, not subscriptions.
     */
    static QueryProductDetailsParams.Product p1_cc = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_MONTH).setProductType(BillingClient.ProductType.INAPP).build();//one month
    static QueryProductDetailsParams.Product p2_cc = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_YEAR).setProductType(BillingClient.ProductType.INAPP).build();//one year
    static QueryProductDetailsParams.Product p3_cc = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_MONTH_video).setProductType(BillingClient.ProductType.INAPP).build();//one month,with video
    static QueryProductDetailsParams.Product p4_cc = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_YEAR_video).setProductType(BillingClient.ProductType.INAPP).build();//one year,with video
    /**
     * The double-brace initializer fills an anonymous ArrayList subclass once, at class load. The
     * wrapper makes the list read-only, so add or remove calls throw
     * UnsupportedOperationException. The order is month, month video, year, year video, which
     * differs from the order the constants are declared in.
     */
    static final List<String> LIST_OF_SKUS_CC = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add(SKU_MONTH);add(SKU_MONTH_video);add(SKU_YEAR);add(SKU_YEAR_video);
        }
    });

    public final static String SKU_p1 = "40009";
    public final static String SKU_p2 = "30106";
    public final static String SKU_e1 = "40008";
    public final static String SKU_e2 = "30059";

    static QueryProductDetailsParams.Product p1_fm = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_p1).setProductType(BillingClient.ProductType.INAPP).build();
    static QueryProductDetailsParams.Product p2_fm = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_p2).setProductType(BillingClient.ProductType.INAPP).build();
    static QueryProductDetailsParams.Product p3_fm = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_e1).setProductType(BillingClient.ProductType.INAPP).build();
    static QueryProductDetailsParams.Product p4_fm = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_e2).setProductType(BillingClient.ProductType.INAPP).build();
    /**
     * Built the same way as the list above, with the ids in the order p1, p2, e1, e2.
     */
    static final List<String> LIST_OF_SKUS_FM = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add(SKU_p1);add(SKU_p2);add(SKU_e1);add(SKU_e2);
        }
    });
    /**
     * Returns the shared read-only list itself, so every caller gets the same instance. Any other
     * AppType, or a null argument, falls through to null, so callers must check the result before
     * iterating it.
     */
    public static List<String> getListOfDefinedSkus(AppType type_app){
        if(AppType.cloudcamera==type_app) {
            return LIST_OF_SKUS_CC;
        }else if(AppType.filemanager==type_app){
            return LIST_OF_SKUS_FM;
        }
        return null;
    }

}
