/*
 * Two-step task for DpiAccountActivity. Kind 0 runs checkGuestDpi on a package name, then posts a
 * kind 1 task to the UI thread carrying the result, or null if the check threw. Kind 1 does
 * nothing if the activity is finishing or destroyed. Otherwise, a null value finishes the activity
 * with an error, and an integer value is handed to the activity's SessionManager inside an
 * AccessCheckContinuation.
 */
package unnamed;

import com.cyvevel.autodpi.DpiAccountActivity;

public final class DpiAccountTask implements Runnable {
   public final int kind;
   public final DpiAccountActivity activity;
   public final Object payload;
   public final boolean launchApp;

   public DpiAccountTask(DpiAccountActivity activity, Object payload, boolean launchApp, int type) {
      this.kind = type;
      this.activity = activity;
      this.payload = payload;
      this.launchApp = launchApp;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            String packageName = (String)this.payload;
            String pendingAccount = DpiAccountActivity.pendingAccount;
            Object dpiResult;
            try {
               dpiResult = this.activity.checkGuestDpi(packageName);
            } catch (Throwable e) {
               // Any Throwable from the check is captured, so a failure reaches kind 1 as null
               // rather than propagating.
               dpiResult = new Failure(e);
            }

            Integer version = (Integer)(!(dpiResult instanceof Failure) ? dpiResult : null);

            this.activity.runOnUiThread(new DpiAccountTask(this.activity, version, this.launchApp, 1));
            return;
         }
         default: {
            Integer targetVersion = (Integer)this.payload;
            String account = DpiAccountActivity.pendingAccount;
            // Skips all UI work when the screen is already closing.
            if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
               if (targetVersion == null) {
                  this.activity.finishWithError("此 DPI 版应用已移除，或发布签名无法验证");
               } else {
                  int dpi = targetVersion;
                  SessionManager auth = this.activity.auth;
                  if (auth == null) {
                     AppUtils.throwUninitialized("auth");
                     throw null;
                  }

                  AccessCheckContinuation next = new AccessCheckContinuation(this.launchApp, this.activity, dpi);
                  // The continuation carries the launchApp flag and the checked value, and the
                  // request action wraps the same SessionManager.
                  auth.enqueue(next, new AuthRequestAction(auth, 3));
               }
            }
         }
      }
   }
}
