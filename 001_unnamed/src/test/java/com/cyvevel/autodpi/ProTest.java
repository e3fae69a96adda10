/*
 * Tests the Pro page: its price and sign-in button, ordering through BillingService with a QR
 * payment target, refusal of a second order, and Pro activation once the test marks the order
 * paid. billing() writes action names and a startup credential into ProtectionLoader's static
 * fields and must run before the page or service first needs them. The pending order id is kept in
 * DpiSettings, so both the open page and the refresh service action can complete it.
 */
package com.cyvevel.autodpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvevel.autodpi.auth.AuthActivity;

import stubs.BillingService;
import unnamed.DpiSettings;
import unnamed.EncryptedLicenseStore;
import unnamed.ProtectionLoader;

/** Issue 7, Pro: state, order and QR, polling until the billing stand-in is paid by the test. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /** Behind the sealed protection: the test's own action names and startup credential, handed to the stand-in. */
    static BillingService billing() throws Exception {
        // Sixteen names take the place of ProtectionLoader's cached action list, and
        // BillingService is built to answer the names at indices 10 and 11.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 16; i++) names.add("test-action-" + i);
        ProtectionLoader.cachedActions = names;
        ProtectionLoader.startupCredential = "test-startup-key";
        return new BillingService("test-action-10", "test-action-11").serve();
    }

    static ProActivity open() {
        return Device.open(ProActivity.class, new Intent(Device.app, ProActivity.class));
    }

    @After
    public void tearDown() {
        Device.tearDown();
    }

    @Test
    public void showsStateAndSignIn() throws Exception {
        Device.setUp(440, true);
        ProActivity p = open();
        // Before membership the page shows the one-time price of ¥1.
        assertTrue(Device.texts(p).contains("一次购买 · ¥1"));
        Device.click(p, "统一账号一键登录");
        assertEquals(AuthActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // After Device.ready(true), a fresh page shows Pro as active and no Alipay button.
        Device.ready(true);
        ProActivity member = open();
        assertTrue(Device.texts(member).contains("Pro 已激活") && !Device.texts(member).contains("支付宝 · ¥1"));
    }

    @Test
    public void orderShowsQrThenPaymentActivatesPro() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        Device.ready(false);
        BillingService billing = billing();
        ProActivity p = open();
        // Waits until the page has no order in flight, so that the click below is the one that
        // creates AD1.
        Device.await(() -> !p.orderInProgress);
        Device.click(p, "支付宝 · ¥1");
        // The order id is stored as pending, and paymentTarget holds the Alipay link that the QR
        // code is drawn from.
        Device.await(() -> s.getPendingOrder().equals("AD1") && p.paymentTarget != null);
        assertEquals("alipay", billing.orderMethod.get("AD1"));
        assertEquals("https://pay.example/alipay/AD1", s.prefs.getString("payment_target", ""));
        assertTrue(Device.texts(p).contains("订单 AD1\n服务器持续核对 24 小时，支付后自动刷新权益。"));
        assertTrue(hasQr(p.getWindow().getDecorView()));
        // A second payment method while AD1 is pending is refused, and billing still holds a
        // single order token.
        Device.click(p, "微信支付 · ¥1");
        assertEquals("已有待支付订单，请先刷新；更换支付方式请于订单结束后重试", p.statusView.getText().toString());
        assertEquals(1, billing.orderToken.size());
        Device.await(() -> p.statusView.getText().toString().equals("等待支付平台确认"));
        // The page keeps polling, showing that it is waiting for confirmation, until pay marks AD1
        // as paid.
        billing.pay("AD1");
        Device.await(() -> p.statusView.getText().toString().equals("Pro 已激活"));
        // Activation is written to EncryptedLicenseStore and clears the pending order.
        assertTrue(new EncryptedLicenseStore(Device.app).isPro() && s.getPendingOrder().isEmpty());
        MainActivity main = DpiJobsTest.open();
        assertTrue(Device.texts(main).contains("Pro 已开通"));
        // Pro lifts the two-rule limit: with two rules stored, adding opens the picker in place
        // and starts no activity.
        DpiJobsTest.rules(s, new unnamed.DpiRule(300, "com.a", "A", true), new unnamed.DpiRule(320, "com.b", "B", true));
        Device.click(main, "+ 选择应用");
        assertTrue(Device.texts(main).contains("选择应用") && shadowOf(main).getNextStartedActivity() == null);
    }

    @Test
    public void serviceKeepsCheckingAPendingOrder() throws Exception {
        DpiSettings s = Device.setUp(440, true);
        Device.ready(false);
        BillingService billing = billing();
        // Stages a pending AD1, created just now for user 7, with its access token, and pays it
        // before anything polls. The refresh action, with no page open, must then activate Pro and
        // clear the order.
        s.setPendingOrder("AD1");
        s.prefs.edit().putLong("order_created", System.currentTimeMillis()).putLong("order_user", 7L).commit();
        billing.orderToken.put("AD1", "access");
        billing.pay("AD1");
        Device.service("refresh");
        Device.await(() -> new EncryptedLicenseStore(Device.app).isPro());
        assertTrue(s.getPendingOrder().isEmpty());
    }

    /**
     * Depth-first search that stops at the first ImageView described as the payment QR code.
     */
    static boolean hasQr(android.view.View v) {
        if (v instanceof ImageView && "支付二维码".contentEquals(v.getContentDescription())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (hasQr(((android.view.ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }
}
