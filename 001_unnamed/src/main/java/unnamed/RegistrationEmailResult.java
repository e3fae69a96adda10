/*
 * Immutable value returned by a registration email request: a masked email address and a retry
 * delay in seconds. Equality and hash cover both fields.
 */
package unnamed;

public final class RegistrationEmailResult {
   public final String maskedEmail;
   public final int retryAfterSeconds;

   public RegistrationEmailResult(String maskedEmail, int retryAfterSeconds) {
      this.maskedEmail = maskedEmail;
      this.retryAfterSeconds = retryAfterSeconds;
   }

   public String toString() {
      return "OwwRegistrationEmailResult(maskedEmail=" + this.maskedEmail + ", retryAfterSeconds=" + this.retryAfterSeconds + ")";
   }

   public int hashCode() {
      // maskedEmail must be non-null, because hashCode and equals both call methods on it
      // directly.
      int result = this.maskedEmail.hashCode();
      // The result equals maskedEmail.hashCode() * 31 + retryAfterSeconds.
      result = result * 31 + Integer.hashCode(this.retryAfterSeconds);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RegistrationEmailResult)) {
         return false;
      } else if (!this.maskedEmail.equals(((RegistrationEmailResult) other).maskedEmail)) {
         return false;
      } else {
         return this.retryAfterSeconds == ((RegistrationEmailResult) other).retryAfterSeconds;
      }
   }
}
