/*
 * Runs a first launch from consent to the main page, prints the page texts before and after
 * agreeing for the test log, and checks that the main page shows its controls, with both toggles
 * being Switch widgets.
 */
package com.cyvevel.autodpi;

import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3's start: MainActivity opens as the launcher opens it; "同意并继续" leads to the main page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Device.tearDown();
    }

    @Test
    public void opensConsentThenMainPage() throws Exception {
        Device.setUp(440, false);
        MainActivity a = DpiJobsTest.open();
        System.out.println("== MainActivity (first start)\n" + String.join("\n", Device.texts(a)));
        Device.click(a, "同意并继续");
        // The density text is awaited because the main page fills it in after it appears.
        Device.await(() -> Device.texts(a).contains("440 DPI"));
        System.out.println("== after 同意并继续\n" + String.join("\n", Device.texts(a)));
        assertTrue(Device.texts(a).containsAll(Arrays.asList("单应用 DPI", "当前 / 默认 DPI", "自动切换", "输入法恢复默认 DPI", "+ 选择应用")));
        assertTrue(Device.view(a, "自动切换") instanceof Switch && Device.view(a, "输入法恢复默认 DPI") instanceof Switch);
    }
}
