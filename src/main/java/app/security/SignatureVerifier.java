/*
 * Checks that a string was signed with the private key matching a given RSA public key.
 * verifyPurchaseData rejects empty inputs, converts the Base64 X.509 key text into a PublicKey
 * with parsePublicKey, and then checks the Base64 signature with verifySignature. A malformed
 * signature, an unusable key or a failed check returns false. A bad key spec raises IOException
 * instead.
 */
package app.security;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static PublicKey parsePublicKey(String key) throws IOException {
        try {
            // Flag 0 is Base64.DEFAULT. Malformed Base64 here throws IllegalArgumentException,
            // which this method does not catch, so it reaches the caller.
            byte[] decodes = Base64.decode(key, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodes);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA KeyFactory is treated as an unrecoverable error rather than as bad
            // input.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String data, String signedDataString) {
        byte[] signature;

        try {
            // A signature that is not valid Base64 counts as a failed check rather than an error.
            signature = Base64.decode(signedDataString, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature signature1 = Signature.getInstance("SHA1withRSA");
            signature1.initVerify(publicKey);
            // getBytes() uses the platform default charset, so data must be encoded the same way
            // it was when it was signed.
            signature1.update(data.getBytes());
            if (!signature1.verify(signature)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

    // Checks that signature is a valid SHA1withRSA signature of data under the Base64 X.509 public key.
    public static boolean verifyPurchaseData(String key, String data, String signature) throws IOException {
        // TextUtils.isEmpty is true for null as well as an empty string, so any missing argument
        // returns false before the key is parsed.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey publicKey = parsePublicKey(key);
        return verifySignature(publicKey, data, signature);
    }
}
