// Stand-in for gdx-pay's Google Play Billing PurchaseManager: no store behind it, so nothing is
// ever paid for unless a test marks an item as owned.
package com.badlogic.gdx.pay.android.googlebilling;

import android.app.Activity;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.Date;

public class PurchaseManagerGoogleBilling implements PurchaseManager {

    private PurchaseObserver observer;
    private static String ownedForTest;

    /** The activity is not needed: there is no billing client to connect. */
    public PurchaseManagerGoogleBilling(Activity activity) {
    }

    /** Test hook only: later purchase and restore calls report {@code identifier} as bought; null undoes it. */
    public static void setOwnedForTest(String identifier) {
        ownedForTest = identifier;
    }

    @Override
    public String storeName() {
        return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
    }

    @Override
    public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        this.observer = observer;
        observer.handleInstall();
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public void purchase(String identifier) {
        if (observer == null) {
            return;
        }
        if (identifier != null && identifier.equals(ownedForTest)) {
            observer.handlePurchase(transaction(identifier));
        } else {
            observer.handlePurchaseCanceled();
        }
    }

    @Override
    public void purchaseRestore() {
        if (observer == null) {
            return;
        }
        observer.handleRestore(ownedForTest == null
                ? new Transaction[0]
                : new Transaction[] {transaction(ownedForTest)});
    }

    @Override
    public Information getInformation(String identifier) {
        return Information.UNAVAILABLE;
    }

    private Transaction transaction(String identifier) {
        Transaction transaction = new Transaction();
        transaction.setIdentifier(identifier);
        transaction.setStoreName(storeName());
        transaction.setPurchaseTime(new Date());
        return transaction;
    }
}
