/*
 * Serves as an activity started for a result by another package. On a fresh start it hands the
 * calling package to a DpiAccountTask on a single background thread, and it reports errors to the
 * caller through finishWithError. waitingFor is saved across recreation, so a restored instance
 * does not start a second task while a child activity's result is still due. onActivityResult
 * clears it and, for request 301, runs the task again with its flag set to false. checkGuestDpi
 * separately validates a guest package by its signature and manifest metadata and yields that
 * package's DPI.
 */
package com.cyvevel.autodpi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApkImporter;
import unnamed.AppUtils;
import unnamed.NumberParser;
import unnamed.DpiAccountTask;
import unnamed.DpiApp;
import unnamed.SessionManager;
import unnamed.SignatureUtils;
import unnamed.StringUtils;

public final class DpiAccountActivity extends Activity {
    public static String pendingAccount;
    public static long lastAuthTime;
    /**
     * This is a single thread, so tasks submitted from onCreate and onActivityResult run one after
     * another, never at the same time; shutdownNow in onDestroy interrupts whichever task is
     * running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Zero means no child result is awaited. The value is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    public int waitingFor;
    public SessionManager auth;

    public final void finishWithError(String message) {
        // The caller receives RESULT_CANCELED with the message under the account_error extra.
        setResult(RESULT_CANCELED, new Intent().putExtra("account_error", message));
        finish();
    }

    public final Integer checkGuestDpi(String guest) {
        try {
            // Only these two prefixes are accepted, and any other package name yields null. Web
            // guests are checked against a fixed signer hash and local ones against the hash
            // stored in the dpi-signer preferences, so a local guest is rejected while no hash has
            // been stored.
            boolean web = guest.startsWith("com.cyvevel.autodpi.dpi.web.p");
            if (!web && !guest.startsWith("com.cyvevel.autodpi.dpi.local.p")) {
                return null;
            }
            String expected = web
                ? "0e7ae5115c45b2ea157a0fa888914296ef0c755dd3ad46dff18602f71a4ae701"
                : getSharedPreferences("dpi-signer", MODE_PRIVATE)
                    .getString("hash", null);
            if (expected == null
                || !AppUtils.areEqual(SignatureUtils.packageSignatureHash(getPackageManager(), guest), expected)) {
                return null;
            }
            Bundle meta = getPackageManager()
                .getApplicationInfo(guest, PackageManager.GET_META_DATA).metaData;
            String target;
            String hash;
            // Both the target package, which must pass isValidPackageName, and its sha256 entry
            // are required even for web guests, though only the local branch compares the hash.
            if (meta == null
                || (target = meta.getString("com.cyvevel.autodpi.guest")) == null
                || !SignatureUtils.isValidPackageName(target)
                || (hash = meta.getString("com.cyvevel.autodpi.guest.sha256")) == null) {
                return null;
            }
            int dpi;
            if (web) {
                String density = meta.getString("com.cyvevel.autodpi.guest.density");
                if (density == null) {
                    return null;
                }
                // The dpi: prefix is stripped before parsing, so a value of dpi:320 parses to 320;
                // text that is not a number gives null.
                Integer parsed = NumberParser.parseIntOrNull(StringUtils.removePrefix(density, "dpi:"));
                if (parsed == null) {
                    return null;
                }
                dpi = parsed;
                // The guest's own package name must equal the salted hash of target:dpi, which
                // ties the name to both values; changing either metadata entry breaks the match.
                if (!guest.equals(SignatureUtils.saltedHash("com.cyvevel.autodpi.dpi.web.p", target + ":" + dpi))) {
                    return null;
                }
            } else {
                // A local guest must match the record ApkImporter keeps for it in both target and
                // hash, and its DPI comes from that record, not from the metadata.
                DpiApp record = new ApkImporter(this).loadRecord(guest);
                if (record == null || !record.target.equals(target) || !record.sha256.equals(hash)) {
                    return null;
                }
                dpi = record.dpi;
            }
            // The range is inclusive, so 320 is returned while 100 or 700 give null.
            return 120 <= dpi && dpi <= 640 ? dpi : null;
        } catch (Throwable t) {
            // Checked exceptions, such as NameNotFoundException from getApplicationInfo, propagate
            // unchecked rather than becoming null.
            throw rethrow(t);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new SessionManager(Objects.requireNonNull(getApplicationContext()));
        waitingFor = savedInstanceState == null ? 0
            : savedInstanceState.getInt("waiting_for");
        // A non-zero value restored from saved state means a child activity's result is still due,
        // so no new task starts here and onActivityResult continues the flow.
        if (waitingFor != 0) {
            return;
        }
        String caller = getCallingPackage();
        // getCallingPackage is null when the activity was not started for a result, so there is no
        // one to answer and the activity just closes.
        if (caller == null) {
            finish();
            return;
        }
        executor.execute(new DpiAccountTask(this, caller, true, 0));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("waiting_for", waitingFor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        auth.release();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // This is cleared for every request code, so a later recreation runs the initial task
        // again instead of waiting.
        waitingFor = 0;
        if (request != 301) {
            return;
        }
        String caller = getCallingPackage();
        if (caller == null) {
            finish();
            return;
        }
        executor.execute(new DpiAccountTask(this, caller, false, 0));
    }

    // Throws any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
