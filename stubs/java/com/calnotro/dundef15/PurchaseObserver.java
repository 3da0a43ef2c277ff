// Stand-in for the Market in-app billing observer: the callbacks that the app overrides.
package com.calnotro.dundef15;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

    /**
     * Both arguments are ignored here, unlike the Market sample observer, which keeps them.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
