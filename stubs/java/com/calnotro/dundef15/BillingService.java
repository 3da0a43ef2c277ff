// Stand-in for the Market in-app billing service: no Market is here, so billing is not
// supported, no purchase is made and there is nothing to restore.
package com.calnotro.dundef15;

import android.content.Context;

public class BillingService {

    public BillingService(Context context) {
    }

    public boolean checkBillingSupported() {
        return false;
    }

    public boolean requestPurchase(String productId) {
        return false;
    }

    public boolean restoreTransactions() {
        return false;
    }

    public void unbind() {
    }

    public class RequestPurchase {
        public final String mProductId;

        public RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    public class RestoreTransactions {
    }
}
