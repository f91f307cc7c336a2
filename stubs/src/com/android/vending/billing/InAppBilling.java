// Stand-in for Google Play in-app billing (not available here): a purchase always answers
// "not paid" unless a test has called setPaidForTest(true).
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InAppBilling {

    private static volatile boolean paidForTest = false;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    public static void purchase(Activity activity, final String sku,
            final OnPurchaseFinishedListener listener) {
        final boolean paid = paidForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, paid);
            }
        });
    }

    /** Only a test's own call may set this; nothing in the app calls it. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }
}
