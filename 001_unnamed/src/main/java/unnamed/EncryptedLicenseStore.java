/*
 * saveLicense writes a record holding allowed, pro, the current user id and a from/until window,
 * valid for 24 hours. The ciphertext and its IV are stored in the "dpi_cloud" preferences in one
 * commit. loadCachedJson decrypts the record and caches the result against the blob string;
 * isLicenseValid and isPro read through that cache. onSyncError revokes the record on some
 * failures. syncOrders clears a pending order that belongs to another user before it queues a
 * background task. sync, isVerified, isPremium, setMembership and reportError simply forward to
 * these methods.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Keeps the cloud license as JSON, encrypted with an AndroidKeyStore AES/GCM key, in shared preferences.
 */
public final class EncryptedLicenseStore {

    public final ContextWrapper context;
    public final SharedPreferences prefs;
    public final SessionStore accountStore;

    /**
     * The blob that was last decrypted; cachedJson holds its result. It starts null, so the first
     * call decrypts instead of returning the initial empty object.
     */
    public String lastBlob;
    public JSONObject cachedJson;
    public EncryptedLicenseStore(ContextWrapper context)
    {
        this.context = context;
        prefs = context.getSharedPreferences("dpi_cloud", Context.MODE_PRIVATE);
        accountStore = new SessionStore(context, 1);
        cachedJson = new JSONObject();
    }

    /**
     * Returns the AES key stored under the fixed alias and creates it on first use. load(null)
     * must run before the AndroidKeyStore can be queried. The generated key may only be used with
     * GCM and no padding, for encryption and decryption.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        Key key = keyStore.getKey("autodpi_cloud_v1", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }

        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder("autodpi_cloud_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();

        generator.init(parameterSpec);
        return generator.generateKey();
    }

    /**
     * Revokes the stored license when the error demands it or the server answered 401/403,
     * then passes the error on to the handler as a failed result.
     */
    public static final void onSyncError(EncryptedLicenseStore store, Transformer handler, Throwable error) {
        // The record is revoked when AppUtils.policyFromError gives a non-null result, or when the
        // error is an ApiException with status 401 or 403. For any other error, such as status 500
        // or a plain IOException, the record is kept. For a non-ApiException the list is asked
        // whether it contains null, which is false.
        if (AppUtils.policyFromError(error) == null) {
            Collection collection = CollectionUtils.listOf(new Integer[]{401, 403});
            ApiException httpError;
            if (error instanceof ApiException) {
                httpError = (ApiException) error;
            } else {
                httpError = null;
            }
            if (collection.contains(httpError != null ? Integer.valueOf(httpError.status) : null)) {
                store.saveLicense(false, false);
            }
        } else {
            store.saveLicense(false, false);
        }
        // The handler always receives a Result that wraps a Failure, never the raw throwable.
        handler.transform(new Result(new Failure(error)));
    }

    /**
     * True only when the license is valid, its pro flag is set and its stored user id equals the
     * signed-in user's. For example, a record saved for user 42 stops counting as pro once user 7
     * signs in. With no session the result is false.
     */
    public final boolean isPro() {
        if(isLicenseValid())
        {
            JSONObject license=loadCachedJson();
            if(license.optBoolean("pro"))
            {
                AuthSession session=accountStore.getSession();
                if(session!=null)
                {
                    UserProfile user=session.user;
                    if(license.optLong("user")==user.userId)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public final JSONObject loadCachedJson() {
        SharedPreferences sharedPreferences = prefs;
        String blob = sharedPreferences.getString("blob", "");
        if (blob == null) {
            blob = "";
        }
        // If the blob has not changed, the earlier decryption is reused instead of calling the
        // keystore again.
        if (AppUtils.areEqual(lastBlob, blob))
            return cachedJson;
        JSONObject cachedJson2;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = EncryptedLicenseStore.getOrCreateKey();
            String iv = sharedPreferences.getString("iv", "");
            // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length must match the one used when
            // encrypting, and the IV comes from the same commit as the blob.
            cipher.init(2, key, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            cachedJson2 = new JSONObject(new String(cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP)), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable e) {
            cachedJson2 = new JSONObject();
        }
        // A failed result is cached too, so the same blob is not decrypted again.
        cachedJson = cachedJson2;
        lastBlob = blob;
        return cachedJson2;
    }
    public final void syncOrders(SessionManager repo, Transformer callback)
    {
        repo.getClass();
        SharedPreferences settings=context.getSharedPreferences("dpi_settings", Context.MODE_PRIVATE);
        String pendingOrder=settings.getString("pending_order", "");
        // Pending order data is cleared only when an order is pending and its stored user id
        // differs from the current one, which is 0 when nobody is signed in. For example,
        // order_user 42 with session user 42 keeps the order.
        if(!StringUtils.isBlank(pendingOrder==null?"":pendingOrder))
        {
            long orderUserID=settings.getLong("order_user", 0L);
            AuthSession session=repo.accountStore.getSession();
            if(orderUserID!=(session!=null?session.user.userId:0L))
            {
                // These are three separate synchronous commits. The enqueue below runs whether or
                // not anything was cleared.
                settings.edit().putString("pending_order", "").commit();
                settings.edit().putString("payment_target", "").commit();
                settings.edit().putLong("order_created", 0L).commit();
            }
        }
        repo.enqueue(new AuthStepHandler(this,callback,4),
                new BackgroundTask(10, 0, repo, ""));
    }
    public final void saveLicense(boolean allowed, boolean pro) {
        try {
            long now = System.currentTimeMillis();
            JSONObject license = new JSONObject().put("allowed", allowed).put("pro", pro);
            SessionStore accountRepository = new SessionStore(context, 1);
            AuthSession session = accountRepository.getSession();
            // The record is valid for exactly one day: saved at now = 1,000,000 ms, it holds until
            // 87,400,000 ms. The user id is 0 when there is no session.
            JSONObject with = license.put("user", session != null ? session.user.userId : 0L).put("from", now).put("until", now + 86400000L);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE, called without an IV. The cipher generates a fresh
            // IV, which getIV returns and which is saved next to the ciphertext in the same
            // commit.
            cipher.init(1, getOrCreateKey());
            prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).putString("blob", Base64.encodeToString(cipher.doFinal(with.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), Base64.NO_WRAP)).commit();
        } catch (Throwable e) {
            // Any failure reaches the caller as the original throwable. The throw keyword only
            // satisfies the compiler.
            throw rethrowUnchecked(e);
        }
    }

    public final void sync(SessionManager repo, Transformer callback) {
        syncOrders(repo, callback);
    }

    public final boolean isVerified() {
        return isLicenseValid();
    }

    public final boolean isPremium() {
        return isPro();
    }

    public final void setMembership(boolean allowed, boolean pro) {
        saveLicense(allowed, pro);
    }

    public static final void reportError(EncryptedLicenseStore store, Transformer handler, Throwable error) {
        onSyncError(store, handler, error);
    }

    public final boolean isLicenseValid()
    {
        JSONObject license=loadCachedJson();
        if(license.optBoolean("allowed"))
        {
            long start=license.optLong("from");
            long end=license.optLong("until");
            long now=System.currentTimeMillis();
            // Both ends are inclusive. A record with from 1,000 and until 86,401,000 is valid at
            // exactly 86,401,000 ms and invalid one millisecond later.
            if(start<=now&&now<=end)
            {
                return true;
            }
        }
        return false;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
