/*
 * Serves several unrelated roles, chosen by constructor, and each role reuses the fields store,
 * guard and holder differently. In session mode it keeps one login session in SharedPreferences,
 * encrypted with an AES-GCM key held in the Android keystore, and caches the last decrypted
 * session. In startup mode it finds initializers declared in a metadata bundle and runs each once,
 * detecting cycles. The Binding-array form merges two bindings into one lazily built ApiClient,
 * and the Activity form builds a titled, scrollable dialog that showDialog displays. Call only the
 * methods that match the constructor used, because each method casts the shared fields to its own
 * mode's types.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.cyvevel.autodpi.R;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore implements Binding {

    public static volatile SessionStore instance;

    public static final Object instanceLock = new Object();

    /**
     * Holds the SharedPreferences in session mode, the map of initialized classes in startup mode,
     * the Binding array in binding mode, the Activity in dialog mode, and the first method in the
     * Method form.
     */
    public final Object store;

    /**
     * Holds the blob string whose decryption is cached in session mode, the set of discovered
     * classes in startup mode, the lock object in binding mode, and the content layout in dialog
     * mode.
     */
    public Object guard;

    /**
     * Holds the cached AuthSession in session mode, the application context in startup mode, the
     * lazily built ApiClient in binding mode, and the AlertDialog in dialog mode.
     */
    public Object holder;

    // Mode 1 backs the encrypted session preferences; any other mode runs startup initializers.
    public SessionStore(Context context, int i) {
        switch (i) {
            case 1:
                // Private preferences (mode 0) that hold the IV and the encrypted blob.
                this.store = context.getSharedPreferences("oww_secure_auth_session", 0);
                return;
            default:
                this.holder = context.getApplicationContext();
                this.guard = new HashSet();
                this.store = new HashMap();
                return;
        }
    }

    public SessionStore(Method method, Method method2, Method method3) {
        this.store = method;
        this.guard = method2;
        this.holder = method3;
    }

    public SessionStore(Binding[] bindings) {
        this.guard = new Object();
        this.store = bindings;
    }

    /**
     * Builds a vertical, padded layout with a rounded background and a title, wraps it in a
     * fill-viewport ScrollView, and creates the dialog without showing it.
     */
    public SessionStore(Activity activity, String str) {
        this.store = activity;
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(AppUtils.dp(activity, 14), AppUtils.dp(activity, 10), AppUtils.dp(activity, 14), AppUtils.dp(activity, 12));
        linearLayout.setBackground(AppUtils.roundedBackground(-15722457, 14, activity));
        linearLayout.addView(AppUtils.createTitle(activity, str, 18.0f));
        this.guard = linearLayout;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(linearLayout);
        this.holder = builder.setView(scrollView).create();
    }

    /**
     * Returns the keystore AES key stored under a fixed alias. On first use it creates the key for
     * encryption and decryption (purposes 3), using GCM without padding.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore instance2 = KeyStore.getInstance("AndroidKeyStore");
        instance2.load(null);
        Key key = instance2.getKey("cyvevel_oww_auth_tokens_v1", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator instance3 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Randomized encryption makes the keystore choose each IV, which is why saveSession stores
        // cipher.getIV() next to the ciphertext.
        instance3.init(new KeyGenParameterSpec.Builder("cyvevel_oww_auth_tokens_v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        return instance3.generateKey();
    }

    @Override
    public void unbind() {
        // Unbinds the first two bindings in order, so the array must hold at least two.
        Binding[] bindings = (Binding[]) this.store;
        for (int i = 0; i < 2; i++) {
            bindings[i].unbind();
        }
    }

    @Override
    public ByteSink getRoot() {
        ApiClient apiClient;
        // Locks on guard so concurrent callers build the ApiClient at most once and all receive
        // the same instance.
        synchronized (this.guard) {
            if ((ApiClient) this.holder == null) {
                ByteSink[] sinks = new ByteSink[2];
                for (int i = 0; i < 2; i++) {
                    sinks[i] = ((Binding[]) this.store)[i].getRoot();
                }
                this.holder = new ApiClient(7, sinks);
            }
            apiClient = (ApiClient) this.holder;
        }
        return apiClient;
    }

    /**
     * Wipes the cache, all stored preferences and the keystore key. A later load then finds
     * nothing, and the next save creates a new key.
     */
    public synchronized void clearSession() {
        this.guard = null;
        this.holder = null;
        ((SharedPreferences) this.store).edit().clear().commit();
        try {
            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            if (instance.containsAlias("cyvevel_oww_auth_tokens_v1")) {
                instance.deleteEntry("cyvevel_oww_auth_tokens_v1");
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Scans a metadata bundle for keys whose value equals the androidx_startup string. It loads
     * each such key as a class and keeps those assignable to ProfileInstallerInitializer, then
     * initializes every discovered class. A null bundle does nothing, and an unknown class name
     * throws AppException.
     */
    public void discoverAndInitialize(Bundle bundle) {
        HashSet discovered = (HashSet) this.guard;
        String startup = ((Context) this.holder).getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet<Class<?>> initializing = new HashSet<>();
                for (String key : bundle.keySet()) {
                    if (startup.equals(bundle.getString(key, null))) {
                        Class<ProfileInstallerInitializer> initializerClass = ProfileInstallerInitializer.class;
                        Class<?> component = Class.forName(key);
                        if (initializerClass.isAssignableFrom(component)) {
                            discovered.add(component);
                        }
                    }
                }
                for (Class<?> component : (HashSet<Class<?>>) discovered) {
                    initializeComponent(component, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new AppException(e);
            }
        }
    }

    /**
     * Creates one initializer through its no-argument constructor, schedules its work for the next
     * frame with the application context, and records it in the map. hashSet lists the classes in
     * progress, so meeting one of them again means a cycle; a class already in the map returns at
     * once.
     */
    public void initializeComponent(Class<?> cls, HashSet<Class<?>> hashSet) {
        boolean tracing;
        HashMap hashMap = (HashMap) this.store;
        if (Build.VERSION.SDK_INT >= 29) {
            tracing = TraceCompat.isEnabled();
        } else {
            try {
                // Before API 29 the tracing check uses reflection, and the field and method are
                // cached in AppUtils statics after the first lookup.
                if (AppUtils.isTagEnabledMethod == null) {
                    AppUtils.traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                    AppUtils.isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
                }
                tracing = (Boolean) AppUtils.isTagEnabledMethod.invoke(null, AppUtils.traceTagApp);
            } catch (Exception e) {
                // An unchecked exception thrown by isTagEnabled itself is rethrown unwrapped;
                // other reflection failures just turn tracing off.
                if (e instanceof InvocationTargetException) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new RuntimeException(cause);
                }
                tracing = false;
            }
        }
        try {
            if (tracing) {
                String simpleName = cls.getSimpleName();
                // Trace section names are limited to 127 characters, so longer class names are
                // cut.
                if (simpleName.length() > 127) {
                    simpleName = simpleName.substring(0, 127);
                }
                Trace.beginSection(simpleName);
            }
            if (!hashSet.contains(cls)) {
                if (!hashMap.containsKey(cls)) {
                    hashSet.add(cls);
                    try {
                        Constructor<?> declaredConstructor = cls.getDeclaredConstructor(new Class[0]);
                        ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) declaredConstructor.newInstance(new Object[0]);
                        List list = Collections.EMPTY_LIST;
                        if (!list.isEmpty()) {
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                Class<?> cls2 = (Class) it.next();
                                if (!hashMap.containsKey(cls2)) {
                                    initializeComponent(cls2, hashSet);
                                }
                            }
                        }
                        Context applicationContext = ((Context) this.holder).getApplicationContext();
                        FrameCallbacks.postOnNextFrame(new ProfileInitTask(initializer, applicationContext));
                        SealedActionLoader sealedActionLoader = new SealedActionLoader(6);
                        // The class leaves the in-progress set before it is recorded, so a later
                        // request finds it in the map instead of reporting a cycle.
                        hashSet.remove(cls);
                        hashMap.put(cls, sealedActionLoader);
                        return;
                    } catch (Throwable th) {
                        throw new AppException(th);
                    }
                }
                hashMap.get(cls);
                return;
            }
            throw new IllegalStateException("Cannot initialize " + cls.getName() + ". Cycle detected.");
        } finally {
            Trace.endSection();
        }
    }

    /**
     * current, getSession and currentSession all return loadSession(), and clear runs
     * clearSession().
     */
    public AuthSession current() {
        return loadSession();
    }

    public AuthSession getSession() {
        return loadSession();
    }

    public AuthSession currentSession() {
        return loadSession();
    }

    public void clear() {
        clearSession();
    }

    /**
     * Reads the IV and the blob from preferences; if either is missing there is no session.
     * Otherwise it decrypts with the keystore key and parses the JSON into an AuthSession.
     * access_token, refresh_token and user are required, while session_id and both expiry times
     * are optional.
     */
    public synchronized AuthSession loadSession() {
        String string = ((SharedPreferences) this.store).getString("encrypted_session_iv", null);
        if (string == null) {
            return null;
        }
        String string2 = ((SharedPreferences) this.store).getString("encrypted_session_blob", null);
        if (string2 == null) {
            return null;
        }
        // The decrypted session is cached for the blob it came from.
        if (AppUtils.areEqual((String) this.guard, string2)) {
            return (AuthSession) this.holder;
        }
        try {
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is DECRYPT_MODE. GCM needs the same IV that saveSession stored, and flag 2
            // (NO_WRAP) matches how both strings were encoded.
            instance.init(2, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(string, 2)));
            byte[] doFinal = instance.doFinal(Base64.decode(string2, 2));
            JSONObject jSONObject = new JSONObject(new String(doFinal, java.nio.charset.StandardCharsets.UTF_8));
            String string3 = jSONObject.getString("access_token");
            String string4 = jSONObject.getString("refresh_token");
            String optString = jSONObject.optString("session_id");
            AuthSession authSession = new AuthSession(string3, string4, optString, jSONObject.optLong("access_expires_at"), jSONObject.optLong("refresh_expires_at"), AppUtils.parseUser(jSONObject.getJSONObject("user")));
            this.guard = string2;
            this.holder = authSession;
            return authSession;
        } catch (Exception unused) {
            clearSession();
            return null;
        }
    }

    /**
     * Encrypts the session JSON under a keystore-chosen IV and stores the IV and ciphertext
     * together in one synchronous commit. The cache is left as it is, because the next load
     * compares against the new blob string and decrypts it.
     */
    public synchronized void saveSession(AuthSession authSession) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is ENCRYPT_MODE; no IV is passed because the key requires randomized encryption.
        instance.init(1, getOrCreateKey());
        String encodeToString = Base64.encodeToString(instance.doFinal(authSession.toJson().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), 2);
        ((SharedPreferences) this.store).edit().putString("encrypted_session_iv", Base64.encodeToString(instance.getIV(), 2)).putString("encrypted_session_blob", encodeToString).commit();
    }

    /**
     * On round screens the width is 90% of the display width (454 px gives 408), otherwise it is
     * full width (-1). The height wraps its content (-2).
     */
    public void showDialog() {
        Dialog dialog = (AlertDialog) this.holder;
        dialog.show();
        Context context = (Activity) this.store;
        int width = context.getResources().getConfiguration().isScreenRound()
                ? (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f) : -1;
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's rounded background show at the
            // corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        Window window2 = dialog.getWindow();
        if (window2 != null) {
            window2.setLayout(width, -2);
        }
    }
}
