// Stand-in for the Market in-app billing response handler: it keeps the registered observer,
// which may be null, and no Market response ever reaches it.
package com.calnotro.dundef15;

public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }
}
