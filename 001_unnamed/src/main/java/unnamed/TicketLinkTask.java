/*
 * Carries a ticket for AuthActivity in one of two jobs chosen by type. Type 0 submits the ticket
 * to the session repository, but only while the activity is still resumed on screen 4 and still
 * waiting on that same ticket. Other types offer the ticket in turn to six fixed sibling packages
 * through their account providers and stop at the first that accepts. The outcome is then posted
 * back to the UI thread in a MutableFlag.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.Iterator;

public final class TicketLinkTask implements Runnable {
    public final int type;
    public final AuthActivity activity;
    public final String ticket;

    public TicketLinkTask(AuthActivity activity, String ticket, int type) {
        this.type = type;
        this.activity = activity;
        this.ticket = ticket;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AuthActivity authActivity = this.activity;
        String str = this.ticket;
        switch (this.type) {
            case 0:
                // This guards against a stale post: if the activity paused, changed screens or now
                // holds a different pending ticket, the task does nothing.
                if (authActivity.resumed && authActivity.screen == 4 && AppUtils.areEqual(authActivity.pendingTicket, str)) {
                    SessionManager sessionManager = authActivity.repository;
                    if (sessionManager == null) {
                        AppUtils.throwUninitialized("repository");
                        throw null;
                    }
                    sessionManager.enqueue(new AuthStepHandler(authActivity, str, 1), new MultiTask(sessionManager, str, 1));
                    return;
                }
                return;
            default:
                MutableFlag mutableFlag = new MutableFlag();
                Iterator it = ListUtil.listOf(new String[]{"com.exampledev.doudizhu", "com.exampledev.browser", "com.exampledev.sync", "com.exampledev.timetable", "com.exampledev.hideapp", "com.exampledev.oww.star"}).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String targetPackage = (String) it.next();
                    // The app's own package is skipped, so the ticket is never offered back to
                    // itself.
                    if (!AppUtils.areEqual(targetPackage, authActivity.getPackageName())) {
                        // Any exception from one package is ignored, so a failing or misbehaving
                        // provider does not stop the remaining packages from being tried.
                        try {
                            // Only that package's own provider, signed like this app, gets the
                            // ticket.
                            PackageManager pm = authActivity.getPackageManager();
                            ProviderInfo provider = pm.resolveContentProvider(targetPackage + ".account", 0);
                            // When no provider has the "<package>.account" authority,
                            // resolveContentProvider returns null, so absent packages are skipped.
                            if (provider == null || !targetPackage.equals(provider.packageName) || pm.checkSignatures(authActivity.getPackageName(), targetPackage) != PackageManager.SIGNATURE_MATCH) {
                                continue;
                            }
                            ContentResolver contentResolver = authActivity.getContentResolver();
                            Uri parse = Uri.parse("content://" + targetPackage + ".account");
                            String packageName = authActivity.getPackageName();
                            Bundle bundle = new Bundle();
                            bundle.putString("ticket", str);
                            // The link call passes this app's package as the argument and the
                            // ticket in the extras. A null reply or accepted=false moves on to the
                            // next package.
                            Bundle call = contentResolver.call(parse, "link", packageName, bundle);
                            if (call != null) {
                                if (call.getBoolean("accepted")) {
                                    mutableFlag.active = true;
                                    break;
                                }
                            } else {
                                continue;
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                // This runs whether or not any package accepted; active stays false when none did.
                authActivity.runOnUiThread(new TaskRunnable(authActivity, str, mutableFlag, 2));
                return;
        }
    }
}
