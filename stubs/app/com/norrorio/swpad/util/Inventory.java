// Stand-in for the store's billing (not rebuilt): what the user owns, as a query answers it.
package com.norrorio.swpad.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            mPurchaseMap.put(purchase.getSku(), purchase);
        }
    }

    /**
     * @return the purchase of the given product, or null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
