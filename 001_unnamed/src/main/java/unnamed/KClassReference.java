/*
 * Represents StringUtils as a class reference: any two instances are equal, all hash like
 * StringUtils.class, and toString adds a note that Kotlin reflection is not available.
 */
package unnamed;

// Class reference to StringUtils.
public final class KClassReference {
   @Override
   public final boolean equals(Object o) {
      return o instanceof KClassReference && StringUtils.class.equals(StringUtils.class);
   }

   @Override
   public final int hashCode() {
      return StringUtils.class.hashCode();
   }

   @Override
   public final String toString() {
      return StringUtils.class.toString() + " (Kotlin reflection is not available)";
   }
}
