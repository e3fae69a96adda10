/*
 * Checks that DpiSettings returns only the first saved rule per package and only densities within
 * the allowed range, and that a malformed stored entry yields an empty list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored rules: range, first rule per package, and a broken entry. */
@RunWith(RobolectricTestRunner.class)
public class DpiSettingsTest {
    @Test
    public void storedRulesKeepFirstPerPackageWithinRange() {
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication());
        DpiSettings settings = new DpiSettings(context);
        // physical 320 allows 160..480
        settings.saveRules(new ArrayList<>(Arrays.asList(
                new DpiRule(200, "a.app", "A", true),
                new DpiRule(300, "a.app", "A again", true),
                new DpiRule(600, "b.app", "B", false),
                new DpiRule(160, "c.app", "C", false))));
        List rules = settings.getRules();
        // a.app's second rule is dropped as a duplicate and b.app's 600 is above 480. That leaves
        // A at 200 and C at 160, the lower bound itself, so the range is inclusive there.
        assertEquals(Arrays.asList(new DpiRule(200, "a.app", "A", true), new DpiRule(160, "c.app", "C", false)), rules);
        // Writes an entry with only a package field straight into the stored rules, and getRules
        // returns an empty list.
        context.getSharedPreferences("dpi_settings", 0).edit().putString("rules", "[{\"package\":\"x\"}]").commit();
        assertTrue(settings.getRules().isEmpty());
    }
}
