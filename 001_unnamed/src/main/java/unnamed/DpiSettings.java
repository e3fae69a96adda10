/*
 * Reads and writes the density settings in one private SharedPreferences file: consent, default
 * and physical dpi, the last error, a pending order, a preview deadline and a JSON list of per-app
 * rules. Many getters forward to a single underlying reader, so each key is read in one place.
 * Rules are stored by saveRules as a JSON array of objects with package, label, dpi and enabled
 * keys. getRules reads that array back, drops rules outside the allowed range and keeps one rule
 * per package.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DpiSettings {
   public final SharedPreferences prefs;

   // Both constructors open the one settings file, dpi_settings.
   public DpiSettings(Context context) {
      prefs = context.getSharedPreferences("dpi_settings", Context.MODE_PRIVATE);
   }

   public DpiSettings(ContextWrapper wrapper) {
      prefs = wrapper.getSharedPreferences("dpi_settings", Context.MODE_PRIVATE);
   }

   /**
    * Consent defaults to false, so a fresh install reads as not consented. isSetupDone,
    * isActivated and isConsentGranted all return this same flag.
    */
   public boolean hasConsent() {
      return prefs.getBoolean("consent", false);
   }

   public boolean isSetupDone() {
      return hasConsent();
   }

   public boolean isActivated() {
      return hasConsent();
   }

   public int getDefaultDensity() {
      return getDefaultDpi();
   }

   public boolean isConsentGranted() {
      return hasConsent();
   }

   public int defaultDpi() {
      return getDefaultDpi();
   }

   public int originalDpi() {
      return getPhysicalDpi();
   }

   public List rules() {
      return getRules();
   }

   public String orderId() {
      return getPendingOrder();
   }

   public String getLastError() {
      // A missing key yields the empty default, and the null check turns a stored null into an
      // empty string as well.
      String error = prefs.getString("error", "");
      return error == null ? "" : error;
   }

   public void setLastError(String error) {
      setError(error);
   }

   public void setRefreshRequest(long until) {
      setPreviewUntil(until);
   }

   /**
    * Returns 0 when no default has been stored.
    */
   public int getDefaultDpi() {
      return prefs.getInt("default_dpi", 0);
   }

   public String getPendingOrder() {
      String order = prefs.getString("pending_order", "");
      if (order == null) {
         return "";
      }
      return order;
   }

   /**
    * Falls back to 320 when nothing is stored. getRules derives the allowed rule range from this
    * value.
    */
   public int getPhysicalDpi() {
      return prefs.getInt("physical_dpi", 320);
   }

   // Stored rules within the allowed dpi range, one per package; empty on any error.
   public List getRules() {
      Object result;
      try {
         String json = prefs.getString("rules", "[]");
         // Malformed JSON throws here, and the catch below turns that into an empty result.
         JSONArray array = new JSONArray(json);
         int length = array.length();
         int i = 0;
         IntProgression indices;
         if (length <= Integer.MIN_VALUE) {
            indices = IntProgression.EMPTY;
         } else {
            indices = new IntProgression(0, length - 1, 1);
         }
         int capacity = CollectionUtils.collectionSizeOrDefault(indices);
         ArrayList objects = new ArrayList<>(capacity);
         Iterator iterator = indices.iterator();
         while (((IntProgressionIterator) iterator).hasNext()) {
            objects.add(array.getJSONObject(((IntProgressionIterator) iterator).nextInt()));
         }
         int rulesCapacity = CollectionUtils.collectionSizeOrDefault(objects);
         ArrayList rules = new ArrayList<>(rulesCapacity);
         int size = objects.size();
         int j = 0;
         while (j < size) {
            Object item = objects.get(j);
            j++;
            JSONObject object = (JSONObject) item;
            String packageName = object.getString("package");
            String label = object.getString("label");
            int dpi = object.getInt("dpi");
            // A rule saved without an enabled key counts as enabled. A missing package, label or
            // dpi makes getString or getInt throw, which empties the whole result, not just that
            // rule.
            boolean enabled = object.optBoolean("enabled", true);
            rules.add(new DpiRule(dpi, packageName, label, enabled));
         }
         ArrayList inRange = new ArrayList<>();
         int rulesSize = rules.size();
         int k = 0;
         while (k < rulesSize) {
            Object item = rules.get(k);
            k++;
            int dpi = ((DpiRule) item).dpi;
            int physicalDpi = getPhysicalDpi();
            // The range is inclusive at both ends. With the default physical dpi of 320, it runs
            // from max(120, 160) = 160 up to min(640, 480) = 480, so a rule at 500 is dropped and
            // one at 160 is kept.
            int minDpi = Math.max(120, physicalDpi / 2);
            if (dpi <= Math.min(640, physicalDpi * 3 / 2) && minDpi <= dpi) {
               inRange.add(item);
            }
         }
         HashSet seenPackages = new HashSet<>();
         ArrayList unique = new ArrayList<>();
         result = unique;
         int inRangeSize = inRange.size();
         while (i < inRangeSize) {
            Object item = inRange.get(i);
            i++;
            // HashSet.add returns false for a package already seen, so the first in-range rule for
            // each package wins and later ones are skipped.
            if (seenPackages.add(((DpiRule) item).packageName)) {
               unique.add(item);
            }
         }
      } catch (Throwable e) {
         // Any exception becomes a Failure marker, so the method returns an empty list instead of
         // throwing.
         result = new Failure(e);
      }
      return (List) (result instanceof Failure ? java.util.Collections.EMPTY_LIST : result);
   }

   /**
    * Replaces the stored list with the given rules as they are. Range and duplicate checks happen
    * only when getRules reads them back. commit writes synchronously before returning.
    */
   public void saveRules(ArrayList rules) {
      try {
         JSONArray array = new JSONArray();
         int size = rules.size();
         int i = 0;
         while (i < size) {
            Object item = rules.get(i);
            i++;
            DpiRule rule = (DpiRule) item;
            array.put(new JSONObject().put("package", rule.packageName).put("label", rule.label).put("dpi", rule.dpi).put("enabled", rule.enabled));
         }
         prefs.edit().putString("rules", array.toString()).commit();
      } catch (Throwable thrown) {
         // Failures, including the checked JSONException from building the objects, reach the
         // caller unchanged.
         throw sneakyThrow(thrown);
      }
   }

   public void setEnabled(boolean enabled) {
      prefs.edit().putBoolean("enabled", enabled).commit();
   }

   public void setError(String error) {
      // Unlike the other setters, this uses apply, so the error is saved in the background and the
      // call does not wait for the disk.
      prefs.edit().putString("error", error).apply();
   }

   public void setPendingOrder(String order) {
      prefs.edit().putString("pending_order", order).commit();
   }

   public void setPreviewUntil(long until) {
      prefs.edit().putLong("preview_until", until).commit();
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
