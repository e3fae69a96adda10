/*
 * Immutable value holding one device-login poll answer: a status string, the remaining expiry and
 * the poll interval in seconds, and a session that may be null. equals, hashCode and toString each
 * cover all four fields.
 */
package unnamed;

public final class DevicePollResult {
   public final String status;
   public final int expiresInSeconds;
   public final int pollIntervalSeconds;
   public final AuthSession session;

   public DevicePollResult(String status, int expiresInSeconds, int pollIntervalSeconds, AuthSession session) {
      this.status = status;
      this.expiresInSeconds = expiresInSeconds;
      this.pollIntervalSeconds = pollIntervalSeconds;
      this.session = session;
   }

   public String toString() {
      // The string embeds the session's own toString output.
      return "OwwDevicePollResult(status=" + this.status + ", expiresInSeconds=" + this.expiresInSeconds + ", "
          + "pollIntervalSeconds=" + this.pollIntervalSeconds + ", session=" + this.session + ")";
   }

   public int hashCode() {
      // status is dereferenced directly here and in equals, so it must not be null.
      int result = this.status.hashCode();
      result = result * 31 + Integer.hashCode(this.expiresInSeconds);
      result = result * 31 + Integer.hashCode(this.pollIntervalSeconds);
      // The 31-multiplier fold runs in field order, and a null session contributes 0.
      result = result * 31 + (this.session == null ? 0 : this.session.hashCode());
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DevicePollResult)) {
         return false;
      } else if (!this.status.equals(((DevicePollResult) other).status)) {
         return false;
      } else if (this.expiresInSeconds != ((DevicePollResult) other).expiresInSeconds) {
         return false;
      } else if (this.pollIntervalSeconds != ((DevicePollResult) other).pollIntervalSeconds) {
         return false;
      } else {
         // The fields are compared in declaration order. session, which hashCode treats as
         // possibly null, is compared last through AppUtils.areEqual rather than equals.
         return AppUtils.areEqual(this.session, ((DevicePollResult) other).session);
      }
   }
}
