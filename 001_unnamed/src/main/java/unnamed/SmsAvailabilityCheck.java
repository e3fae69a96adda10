/*
 * Handles an SMS availability response only for the current attempt of an active session. It
 * clears smsFlag, sets availableFlag from the "sms_available" field, and calls next only when that
 * value changes. It then schedules the next retry after 15000 ms, while stale responses schedule
 * nothing.
 */
package unnamed;

import android.os.Handler;

import org.json.JSONObject;

public final class SmsAvailabilityCheck implements Transformer {
   public final MutableFlag sessionState;
   public final int attempt;
   public final Counter config;
   public final MutableFlag smsFlag;
   public final MutableFlag availableFlag;
   public final Transformer next;
   public final Handler handler;
   public final PatternHolder retryDelay;

   public SmsAvailabilityCheck(MutableFlag isActive, int currentAttempt, Counter attemptHolder, MutableFlag refreshFlag, MutableFlag smsAvailableFlag, Transformer updateViewsCallback, Handler handler, PatternHolder targetFlag) {
      this.sessionState = isActive;
      this.attempt = currentAttempt;
      this.config = attemptHolder;
      this.smsFlag = refreshFlag;
      this.availableFlag = smsAvailableFlag;
      this.next = updateViewsCallback;
      this.handler = handler;
      this.retryDelay = targetFlag;
   }

   @Override
   public Object transform(Object response) {
      Result result = (Result)response;
      // Only the latest attempt of an active session may update the state
      if (this.sessionState.active && this.attempt == this.config.value) {
         this.smsFlag.active = false;
         Object raw = result.value;
         // A failed request counts as no JSON, which makes it unavailable.
         JSONObject json = (JSONObject)(raw instanceof Failure ? null : raw);
         boolean available;
         if (json != null && json.optBoolean("sms_available", false)) {
            available = true;
         } else {
            available = false;
         }

         // Example: if the flag was false and stays false, next is not called.
         if (this.availableFlag.active != available) {
            this.availableFlag.active = available;
            this.next.transform(available);
         }

         AppUtils.scheduleRetry(this.handler, this.retryDelay, this.sessionState, 15000L);
      }

      return UnitValue.INSTANCE;
   }
}
