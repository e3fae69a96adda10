/*
 * Tests the helpers the jobs rely on: StringUtils.matches as a case-insensitive substring test
 * where an empty filter matches everything, Result.exceptionOrNull returning a cause only for
 * Failure, progressions and step ranges with negative steps, and DpiApp equality with null fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the rule filter, result unwrapping, ranges and DPI records. */
@RunWith(RobolectricTestRunner.class)
public class SupportLayerTest {
    @Test
    public void ruleFilterIsCaseInsensitiveContainsAndEmptyMatchesAll() {
        assertTrue(StringUtils.matches("Google Maps", "maps"));
        assertTrue(StringUtils.matches("com.example.app", ""));
        assertFalse(StringUtils.matches("Clock", "map"));
    }

    @Test
    public void resultUnwrapsOnlyFailures() {
        IllegalStateException cause = new IllegalStateException("x");
        assertSame(cause, Result.exceptionOrNull(new Failure(cause)));
        assertNull(Result.exceptionOrNull("value"));
        assertNull(Result.exceptionOrNull(null));
        // A wrapped plain value prints as Success(1).
        assertEquals("Success(1)", new Result(1).toString());
    }

    @Test
    public void descendingRangesStepsAndNullLabels() {
        // Counting down from 10 to 1 by -3 is not empty and starts at 10.
        IntProgression down = new IntProgression(10, 1, -3);
        assertFalse(down.isEmpty());
        assertEquals(10, ((IntProgressionIterator) down.iterator()).nextInt());
        // A negative step with start below end gives no elements.
        assertTrue(new IntProgression(1, 10, -1).isEmpty());
        // Equal bounds with different steps must not be equal.
        assertNotEquals(new IntProgression(1, 9, 2), new IntProgression(1, 9, 4));
        assertFalse(new IntStepRange(10, 1, -1).isEmpty());
        assertNotEquals(new IntStepRange(10, 1, -1), new IntStepRange(9, 1, -1));
        // A DpiApp with a null label and a null last field must still hash and compare, so the set
        // finds it.
        DpiApp unlabelled = new DpiApp("com.example.game", null, "ab12", 320, 0, null);
        assertTrue(new java.util.HashSet<>(java.util.List.of(unlabelled)).contains(unlabelled));
    }
}
