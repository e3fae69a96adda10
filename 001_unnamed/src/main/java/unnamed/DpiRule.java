/*
 * Holds one per-app density rule: the package it applies to, a display label, the dpi to use and
 * whether the rule is on. Two rules are equal only when all four fields match.
 */
package unnamed;

public final class DpiRule {
   public final String packageName;
   public final String label;
   public final int dpi;
   public final boolean enabled;

   public DpiRule(int dpi, String packageName, String label, boolean enabled) {
      this.packageName = packageName;
      this.label = label;
      this.dpi = dpi;
      this.enabled = enabled;
   }

   @Override
   public final boolean equals(Object o) {
      if (this != o) {
         if (o instanceof DpiRule) {
            DpiRule other = (DpiRule) o;
            // The label is compared through AppUtils.areEqual, while the package name is compared
            // with equals on this rule's own value.
            if (packageName.equals(other.packageName) && AppUtils.areEqual(label, other.label) && dpi == other.dpi && enabled == other.enabled) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      // Combines the four fields with the usual multiply-by-31 chain, in the same order that
      // equals checks them, so equal rules hash alike.
      int result = packageName.hashCode() * 31;
      result = (label.hashCode() + result) * 31;
      result = (Integer.hashCode(dpi) + result) * 31;
      return Boolean.hashCode(enabled) + result;
   }

   @Override
   public final String toString() {
      return "DpiRule(packageName=" + this.packageName + ", label=" + this.label + ", dpi=" + this.dpi + ", enabled=" + this.enabled + ")";
   }
}
