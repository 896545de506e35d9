/*
 * Holds one in-app purchase item. The SKU and the resource ids for its title, description,
 * background, logo and popup are fixed at construction. The price and the owned flag are set later
 * through setters. The store title and description are public fields that outside code assigns
 * directly.
 */
package com.evlevan.crossdj.objects;

public class InAppDesc {


    private String sku;
    private int inAppTitleResourceId;
    private int inAppDescResourceId;
    private int inAppBackgroundResourceId;
    /**
     * Null until setInAppPrice is called, because the constructor never sets it.
     */
    private String inAppPrice;
    private int inAppLogoResourceId;
    public String inappStoreTitle;
    public String inappStoreDesc;
    private int inAppCommercialPopupId;
    /**
     * Stays false until setOwnedByUser is called.
     */
    private boolean ownedByUser;

    /**
     * The five int arguments share one type, so swapping any two still compiles and silently shows
     * the wrong resource.
     */
    public InAppDesc(String inAppSku, int titleResourceId, int descResourceId, int backgroundResourceId, int logoResourceId, int commercialPopupId) {
        inAppTitleResourceId = titleResourceId;
        inAppDescResourceId = descResourceId;
        inAppBackgroundResourceId = backgroundResourceId;
        inAppLogoResourceId = logoResourceId;
        inAppCommercialPopupId = commercialPopupId;
        sku = inAppSku;
    }

    public int getInAppTitleResourceId() {
        return inAppTitleResourceId;
    }

    public int getInAppDescResourceId() {
        return inAppDescResourceId;
    }

    public String getInAppPrice() {
        return inAppPrice;
    }

    public int getInAppBackgroundResourceId() {
        return inAppBackgroundResourceId;
    }

    public int getInAppLogoResourceId() {
        return inAppLogoResourceId;
    }

    public void setInAppPrice(String inAppPrice) {
        this.inAppPrice = inAppPrice;
    }

    public int getInAppCommercialPopupId() {
        return inAppCommercialPopupId;
    }

    public boolean isOwnedByUser() {
        return ownedByUser;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        this.ownedByUser = ownedByUser;
    }

    public String getSku() {
        return sku;
    }
}
