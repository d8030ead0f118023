// Stand-in for the store's billing, the test side: the only way to make the store stand-in paid.
// It lives among the tests (a test source root), so no app code can reach it.
package com.norrorio.swpad.util;

import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public final class PaidStore {

    private PaidStore() {
    }

    /**
     * The user has paid for the product: queries list it and its purchase flow succeeds. The
     * purchase is signed by a key of this store's own, not the app's.
     */
    public static void buy(String sku) throws Exception {
        String json = new JSONObject().put("orderId", "order." + System.nanoTime()).put("packageName", "com.norrorio.swpad")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token." + sku).toString();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes("UTF-8"));
        IabHelper.sOwnedPurchases.add(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
    }

    /**
     * Back to a store where nothing is owned.
     */
    public static void reset() {
        IabHelper.sOwnedPurchases.clear();
    }
}
