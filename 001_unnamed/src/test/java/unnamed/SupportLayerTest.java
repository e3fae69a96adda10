package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the rule filter and result unwrapping. */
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
        assertSame(cause, Result2.exceptionOrNull(new Failure(cause)));
        assertNull(Result2.exceptionOrNull("value"));
        assertNull(Result2.exceptionOrNull(null));
        assertEquals("Success(1)", new Result2(1).toString());
    }
}
