// Stand-in for the Market in-app billing constants that the app reads.
package com.calnotro.dundef15;

public class Consts {

    public enum PurchaseState { PURCHASED }

    public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
