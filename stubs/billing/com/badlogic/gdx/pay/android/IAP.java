// Stand-in for gdx-pay's Android set-up hook: PurchaseSystem calls IAP.setup() when it has no
// manager (as after onAppRestarted), and this installs the billing stand-in for the running activity.
package com.badlogic.gdx.pay.android;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;

public class IAP {

    public static void setup() {
        PurchaseSystem.setManager(new PurchaseManagerGoogleBilling((Activity) Gdx.app));
    }
}
