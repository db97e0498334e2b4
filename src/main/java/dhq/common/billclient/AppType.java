package dhq.common.billclient;

/**
 * The app whose in-app products are sold (see BillingParams).
 */
public enum AppType {
    cloudcamera,
    filemanager
}
