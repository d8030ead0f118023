// Stand-in for the store's billing (not rebuilt): checks a purchase's signature against the app's
// public key (base64 X.509 RSA key, SHA1withRSA signature), as the store's purchases are signed.
package com.norrorio.swpad.util;

import android.text.TextUtils;
import android.util.Base64;

import com.norrorio.swpad.support.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {

    /**
     * @return true only when signature is a valid signature of signedData by the given key. An
     * empty value or a key or signature that does not decode fails.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            Log.e("IAP", "Purchase not verified: " + e);
            return false;
        }
    }
}
