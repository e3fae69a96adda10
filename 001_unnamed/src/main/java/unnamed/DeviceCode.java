/*
 * Immutable value made of three strings and two counts in seconds, with field-by-field equality, a
 * hash that agrees with that equality, and a toString that lists every field.
 */
package unnamed;

public final class DeviceCode {
   public final String ticket;
   public final String userCode;
   public final String verificationUriComplete;
   public final int expiresInSeconds;
   public final int pollIntervalSeconds;

   public DeviceCode(String ticket, String userCode, String verificationUriComplete, int expiresInSeconds, int pollIntervalSeconds) {
      this.ticket = ticket;
      this.userCode = userCode;
      this.verificationUriComplete = verificationUriComplete;
      this.expiresInSeconds = expiresInSeconds;
      this.pollIntervalSeconds = pollIntervalSeconds;
   }

   @Override
   public boolean equals(Object other) {
      // The same reference returns true at once. Otherwise all five fields must match.
      if (this != other) {
         if (!(other instanceof DeviceCode)) {
            return false;
         }

         DeviceCode code = (DeviceCode)other;
         // The string fields are assumed non-null. A null one makes equals and hashCode throw
         // NullPointerException.
         if (!this.ticket.equals(code.ticket)) {
            return false;
         }

         if (!this.userCode.equals(code.userCode)) {
            return false;
         }

         if (!this.verificationUriComplete.equals(code.verificationUriComplete)) {
            return false;
         }

         if (this.expiresInSeconds != code.expiresInSeconds) {
            return false;
         }

         if (this.pollIntervalSeconds != code.pollIntervalSeconds) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Folds the fields in declaration order with multiplier 31, so codes that are equal under
      // equals get equal hashes.
      return (
            ((this.ticket.hashCode() * 31 + this.userCode.hashCode()) * 31 + this.verificationUriComplete.hashCode()) * 31
               + Integer.hashCode(this.expiresInSeconds)
         )
         * 31
         + Integer.hashCode(this.pollIntervalSeconds);
   }

   @Override
   public String toString() {
      return "DeviceCode(ticket="
         + this.ticket
         + ", userCode="
         + this.userCode
         + ", verificationUriComplete="
         + this.verificationUriComplete
         + ", expiresInSeconds="
         + this.expiresInSeconds
         + ", pollIntervalSeconds="
         + this.pollIntervalSeconds
         + ")";
   }
}
