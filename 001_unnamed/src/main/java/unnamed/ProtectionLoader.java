package unnamed;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import dalvik.system.InMemoryDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns action indexes into strings from sealed data bundled with the app. unsealPayload guards
 * every decryption: it refuses the main thread and an unexpected package name, checks the signing
 * certificate hash once, and then runs AES-GCM through decryptPayload. loadActionTable decrypts an
 * embedded table and caches it in a static field. getAction first tries, once per process, to load
 * an encrypted DEX asset into memory and checks it entry by entry against that table, falling back
 * to the table when the DEX is unavailable. loadStartupCredential decrypts and caches a credential
 * string, and onValue names and logs profile-install result codes.
 */
public final class ProtectionLoader implements ValueCallback {
    /**
     * Decrypted action list shared by all instances; once set, later computed lists are discarded.
     */
    public static volatile List cachedActions;
    /**
     * Static action(int) from the in-memory DEX, or null when loading or verification failed; read
     * only after dexReady is true.
     */
    public static volatile Method actionMethod;
    /**
     * Set after the first DEX load attempt, whether it succeeded or not, so later calls skip
     * reading the asset.
     */
    public static volatile boolean dexReady;
    /**
     * Cached credential; stays null until loadStartupCredential succeeds.
     */
    public static volatile String startupCredential;
    /**
     * Set once the signer hash has matched, so later unseals skip the signer lookup; a failed
     * check leaves it false.
     */
    public static volatile boolean signerVerified;
    /**
     * Selects onValue behaviour: 3 ignores the call and any other value names and logs the code.
     */
    public final /* synthetic */ int stage;

    /**
     * payloadDecryptor performs every unseal in this class, so its monitor guards the signer
     * check; tableLoader serves the table during DEX verification.
     */
    public static final ProtectionLoader tableLoader = new ProtectionLoader(0);
    public static final ProtectionLoader payloadDecryptor = new ProtectionLoader(1);
    public static final ProtectionLoader startupLoader = new ProtectionLoader(2);

    public ProtectionLoader(int i) {
        this.stage = i;
    }

    /**
     * Takes the first 12 bytes as the nonce and the rest as ciphertext followed by a 128-bit tag.
     * The AES-256 key is SHA-256 over key, signer and the UTF-8 label, and the UTF-8 aad is
     * authenticated too, so a wrong key, label or aad, or any altered byte, makes doFinal throw.
     */
    public static byte[] decryptPayload(byte[] key, byte[] signer, byte[] nonceAndCiphertext, String aad, String label) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key.length == 32 && signer.length == 32) {
            int length = nonceAndCiphertext.length;
            // 29 bytes is the smallest input that holds a 12-byte nonce, a 16-byte tag and one
            // ciphertext byte; 131073 bytes or more are refused.
            if (29 <= length && length < 131073) {
                byte[] nonce = ByteArrays.copyRange(nonceAndCiphertext, 0, 12);
                byte[] bytes = ByteArrays.copyRange(nonceAndCiphertext, 12, nonceAndCiphertext.length);
                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                instance.update(key);
                instance.update(signer);
                Charset charset = StandardCharsets.UTF_8;
                charset.getClass();
                byte[] labelBytes = label.getBytes(charset);
                labelBytes.getClass();
                instance.update(labelBytes);
                byte[] digest = instance.digest();
                digest.getClass();
                byte[] byteArray;
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, nonce));
                    byte[] aadBytes = aad.getBytes(charset);
                    aadBytes.getClass();
                    cipher.updateAAD(aadBytes);
                    byteArray = cipher.doFinal(bytes);
                    byteArray.getClass();
                } finally {
                    // Wipe key material and buffers whatever the outcome
                    Arrays.fill(digest, 0, digest.length, (byte) 0);
                    Arrays.fill(nonce, 0, nonce.length, (byte) 0);
                    Arrays.fill(bytes, 0, bytes.length, (byte) 0);
                }
                return byteArray;
            }
        }
        // Reached for a key or signer that is not 32 bytes, or for an input length out of range.
        ErrorThrower.throwIllegalArgument("Failed requirement.");
        return null;
    }

    private final void ignore(int code, Object result) {
    }

    /**
     * Names result codes 1 to 8, 10 and 11; any other code gets an empty name. Only codes 6, 7 and
     * 8 are logged, as errors.
     */
    @Override
    public void onValue(int value, Object obj) {
        switch (stage) {
            case 3:
                break;
            default:
                {
                    String result;
                    switch (value) {
                        case 1:
                            result = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            result = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            result = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            result = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            result = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            result = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            result = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            result = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            result = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            result = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            result = "";
                            break;
                    }

                    if (value == 6 || value == 7 || value == 8) {
                        // obj is cast to Throwable here, so callers must pass one with codes 6, 7
                        // and 8.
                        Log.e("ProfileInstaller", result, (Throwable) obj);
                    }
                    break;
                }
        }
    }

    /**
     * Prefers a non-blank string from the verified DEX method. Otherwise it uses the table entry
     * at that index, throwing ProtectionException when the index falls outside the table.
     */
    public String getAction(Context context, int action) throws ProtectionException {
        Context applicationContext = context.getApplicationContext();
        applicationContext.getClass();

        Method action2;
        // Double-checked on the volatile flag: the fast path reads without a lock, and the slow
        // path rechecks under this instance's monitor.
        if (dexReady) {
            action2 = actionMethod;
        } else {
            synchronized (this) {
                if (!dexReady) {
                    ProtectionLoader loader = tableLoader;
                    Object obj;
                    verified: {
                        Throwable error;
                        failed: {
                            InputStream open;
                            try {
                                // From here any error is captured as a Failure, so a missing,
                                // unreadable or mismatching asset leads to the table fallback
                                // instead of an exception.
                                open = applicationContext.getAssets().open("protected/actions.bin");
                            } catch (Throwable th) {
                                error = th;
                                break failed;
                            }
                            byte[] bytes;
                            try {
                                open.getClass();
                                // Reads the whole asset into memory; the output buffer starts at
                                // 8192 bytes or the available count, whichever is larger, and
                                // grows as needed.
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, open.available()));
                                byte[] buffer = new byte[8192];
                                for (int read = open.read(buffer); read >= 0; read = open.read(buffer)) {
                                    byteArrayOutputStream.write(buffer, 0, read);
                                }
                                bytes = byteArrayOutputStream.toByteArray();
                                bytes.getClass();
                            } catch (Throwable th) {
                                try {
                                    // Closes the stream with the read error attached, then
                                    // rethrows it so it is recorded as the failure.
                                    AppUtils.closeFinally(open, th);
                                    throw th;
                                } catch (Throwable th2) {
                                    error = th2;
                                    break failed;
                                }
                            }
                            try {
                                open.close();
                                // The asset is unsealed under its own label and aad; data sealed
                                // under another label fails authentication.
                                byte[] unsealPayload = payloadDecryptor.unsealPayload(applicationContext, bytes, "dpi-dex-v1", "com.cyvevel.autodpi|dpi-dex-v1");
                                // Loads the decrypted DEX from memory with the app class loader as
                                // parent and looks up its static action(int).
                                Method actionMethod2 = new InMemoryDexClassLoader(ByteBuffer.wrap(unsealPayload), applicationContext.getClassLoader())
                                        .loadClass("com.cyvevel.autodpi.protectedlogic.ActionMap")
                                        .getMethod("action", int.class);
                                obj = actionMethod2;
                                List actionTable = loader.loadActionTable(applicationContext);
                                mismatch: {
                                    // Only a table of exactly 13 entries can pass. The DEX is kept
                                    // only if action(i) equals table entry i for every i from 0 to
                                    // 12. Any other size, or a single differing answer, ends in
                                    // the mismatch exception.
                                    if (actionTable.size() == 13) {
                                        IntProgression intProgression = new IntProgression(0, actionTable.size() - 1, 1);
                                        if ((Object) intProgression instanceof Collection && ((Collection) (Object) intProgression).isEmpty()) {
                                            break verified;
                                        }
                                        Iterator it = intProgression.iterator();
                                        // The loaded DEX must agree with the sealed table for every index
                                        while (it.hasNext()) {
                                            Object[] objArr = new Object[1];
                                            int index = ((IntProgressionIterator) it).nextInt();
                                            objArr[0] = index;
                                            // For example, if action(4) returns anything other
                                            // than table entry 4, the loop stops there and the DEX
                                            // is dropped.
                                            if (!AppUtils.areEqual(actionMethod2.invoke(null, objArr), actionTable.get(index))) {
                                                break mismatch;
                                            }
                                        }
                                        break verified;
                                    }
                                }
                                throw new ProtectionException("protected DEX action table mismatch", null);
                            } catch (Throwable th) {
                                error = th;
                            }
                        }
                        obj = new Failure(error);
                    }
                    // A Failure leaves actionMethod null; dexReady is set in either case, so the
                    // load is not attempted again.
                    actionMethod = (Method) (obj instanceof Failure ? null : obj);
                    Log.w("SyncProtection", actionMethod != null ? "protected action DEX ready" : "protected action DEX unavailable; using sealed table");
                    dexReady = true;
                }
                action2 = actionMethod;
            }
        }

        if (action2 != null) {
            Object obj2;
            try {
                // An invoke error, a null return or a non-String result each become a Failure and
                // fall through to the table.
                Object result3 = action2.invoke(null, action);
                result3.getClass();
                obj2 = (String) result3;
            } catch (Throwable th3) {
                obj2 = new Failure(th3);
            }

            String result2 = (String) (obj2 instanceof Failure ? null : obj2);
            // A blank DEX answer is treated like a failure.
            if (result2 != null && !StringUtils.isBlank(result2)) {
                return result2;
            }
        }

        List actionTable2 = loadActionTable(context);
        // A negative or too-large index yields null and then the unavailable exception; for
        // example, action 13 with a 13-entry table throws.
        String result = (String) (action >= 0 && action < actionTable2.size() ? actionTable2.get(action) : null);
        if (result == null) {
            throw new ProtectionException("protected action unavailable", null);
        }
        return result;
    }

    /**
     * Decrypts the Base64-embedded table and converts the UTF-8 text into a list through the
     * ApiClient wrappers and the not-empty filter. Because it unseals, the first call must run off
     * the main thread.
     */
    public List loadActionTable(Context context) throws ProtectionException {
        List list = cachedActions;

        // Once cached, the table is returned without decrypting again.
        if (list != null) {
            return list;
        }

        ProtectionLoader decryptor = payloadDecryptor;
        Context applicationContext = context.getApplicationContext();
        applicationContext.getClass();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode("l9y/v8GA4spaq6AtEoA7qq2bbB6f4HeX0V4IYm5Y1YvWIDrLNIZyLc8MMZ/rTGAKmGlXn/KTcFbtl72Zpe0LpvQyQPLIDWsBP229VAHXPK9i4J0GSQOtUtacpto59iSLVW+TM1rSmdAThInsX4p+nonOvSw3a+1BMkb0fHIqeCuBLPxVNMSgk4fwA4E6c6l5kHFlsBiE2DkDDwWFslkTNK85dPVbuuubt7PRBp+kjHiThg==");
            bytes.getClass();
        } catch (IllegalArgumentException e) {
            throw new ProtectionException("invalid release seal encoding", e);
        }

        byte[] decryptPayload = decryptor.unsealPayload(applicationContext, bytes, "dpi-actions-v1", "com.cyvevel.autodpi|dpi-actions-v1");
        List obj;
        try {
            Charset charset = StandardCharsets.UTF_8;
            charset.getClass();
            String str2 = new String(decryptPayload, charset);
            ApiClient lines = new ApiClient(2, str2);
            ApiClient trimmedLines = new ApiClient(lines);
            Transformer filter = NotEmptyFunction.IS_NOT_EMPTY;
            obj = IterableUtil.toList(new DisplayDensityController(trimmedLines, filter, 2));
        } finally {
            // The plaintext bytes are zeroed even if the conversion throws.
            Arrays.fill(decryptPayload, 0, decryptPayload.length, (byte) 0);
        }

        List cached;
        synchronized (this) {
            // A list already cached by an earlier call is kept and returned instead of this one.
            if (cachedActions == null) {
                cachedActions = obj;
            }
            cached = cachedActions;
            cached.getClass();
        }
        return cached;
    }

    /**
     * Refuses the main thread and an unexpected package name, and verifies the signer once. It
     * then decodes the embedded key and the hex signer hash, passes them to decryptPayload, and
     * wraps any failure in ProtectionException.
     */
    public byte[] unsealPayload(Context context, byte[] bytes, String label, String aad) throws ProtectionException {
        if (AppUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new ProtectionException("payload loading requires a worker thread", null);
        }
        if (!AppUtils.areEqual(context.getPackageName(), "com.cyvevel.autodpi")) {
            throw new ProtectionException("unexpected application id", null);
        }
        if (!signerVerified) {
            synchronized (this) {
                checked: {
                    if (!signerVerified) {
                        List signers = AppUtils.getSignerHashes(context, false);
                        // Exactly one signer hash must be reported, and it must equal the embedded
                        // hex, ignoring case; zero signers or several signers give the signer
                        // mismatch error.
                        if (signers.size() == 1) {
                            int size = signers.size();
                            if (size == 0) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            if (size != 1) {
                                throw new IllegalArgumentException("List has more than one element.");
                            }
                            String str2 = (String) signers.get(0);
                            if (str2 == null ? false : str2.equalsIgnoreCase("B4632FFF23289FDFA2B4A644B4E9D8FC18F7B0A3ED49FAE1353EA5690CC3961B")) {
                                // Cached only on success, so a mismatch is checked again on the
                                // next call.
                                signerVerified = true;
                                break checked;
                            }
                        }
                        throw new ProtectionException("release signer mismatch", null);
                    }
                }
            }
        }

        byte[] bytes2;
        int i;
        try {
            bytes2 = Base64.getDecoder().decode("7H1TbghRzfZMQ6t4QdDCArFFxGUVBmX5LxKkotB2O1Q=");
            bytes2.getClass();
            i = 0;
        } catch (IllegalArgumentException e) {
            throw new ProtectionException("invalid release seal encoding", e);
        }

        // All 64 characters of the embedded hash must be hex digits before it is parsed.
        for (; i < 64; i++) {
            if ("0123456789abcdefABCDEF".indexOf("B4632FFF23289FDFA2B4A644B4E9D8FC18F7B0A3ED49FAE1353EA5690CC3961B".charAt(i), 0) < 0) {
                throw new ProtectionException("invalid release signer", null);
            }
        }

        // Each pair of hex characters becomes one byte, so 64 characters fill 32 bytes; for
        // example, a pair 7f gives 127, and ff parses to 255, which the byte cast turns into -1.
        byte[] bArr = new byte[32];
        for (int i1 = 0; i1 < 32; i1++) {
            int i2 = i1 * 2;
            String hexPair = "B4632FFF23289FDFA2B4A644B4E9D8FC18F7B0A3ED49FAE1353EA5690CC3961B".substring(i2, i2 + 2);
            AppUtils.checkRadix(16);
            bArr[i1] = (byte) Integer.parseInt(hexPair, 16);
        }

        try {
            return decryptPayload(bytes2, bArr, bytes, aad, label);
        } catch (Exception e) {
            throw new ProtectionException("protected payload verification failed", e);
        } finally {
            // Both decoded buffers are zeroed whether decryption succeeded or not.
            Arrays.fill(bArr, 0, 32, (byte) 0);
            Arrays.fill(bytes2, 0, bytes2.length, (byte) 0);
        }
    }

    /**
     * Double-checked caching: the first successful value is stored and returned from then on,
     * while a blank result throws and is not cached.
     */
    public String loadStartupCredential(Context context) throws ProtectionException {
        String s = startupCredential;
        if (s != null) {
            return s;
        }

        String current;
        synchronized (this) {
            current = startupCredential;
            if (current == null) {
                ProtectionLoader decryptor = payloadDecryptor;
                Context applicationContext = context.getApplicationContext();
                applicationContext.getClass();
                byte[] decode;
                try {
                    decode = Base64.getDecoder().decode("fG8aNJJ6NLHkNX0NpfmRN+VQ6ooVwkMhmSpxakl8tV6+A1gTd7US9gVzVLM3CgElnVjBzb0CCNCtLxacN8OOHf4PwbF1vYk=");
                    decode.getClass();
                } catch (IllegalArgumentException e) {
                    throw new ProtectionException("invalid release seal encoding", e);
                }

                // Its aad is the bare app id, not the label-suffixed form used for the other
                // payloads.
                byte[] decryptPayload = decryptor.unsealPayload(applicationContext, decode, "dpi-startup-v1", "com.cyvevel.autodpi");
                String str2;
                try {
                    Charset charset = StandardCharsets.UTF_8;
                    charset.getClass();
                    str2 = new String(decryptPayload, charset);
                } finally {
                    // The plaintext bytes are zeroed even when building the String fails.
                    Arrays.fill(decryptPayload, 0, decryptPayload.length, (byte) 0);
                }

                if (StringUtils.isBlank(str2)) {
                    throw new ProtectionException("empty startup credential", null);
                }
                startupCredential = str2;
                return str2;
            }
        }
        return current;
    }
}
