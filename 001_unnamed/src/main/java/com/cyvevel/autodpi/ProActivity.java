/*
 * Shows the Pro purchase page and starts order creation and entitlement refresh through
 * EncryptedLicenseStore.sync. An order is remembered in the DpiSettings preferences by its order
 * id, creation time and payment target. While that order is under 24 hours old, a new order is
 * refused and its payment target is shown again as a QR code. While orderInProgress is set, both
 * requestOrder and refreshEntitlement return without starting another sync. showPaymentPage
 * rebuilds the whole screen and replaces statusView on each call, and every resume triggers an
 * entitlement refresh.
 */
package com.cyvevel.autodpi;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import unnamed.AuthStepHandler;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.EncryptedLicenseStore;
import unnamed.Failure;
import unnamed.PaymentCallback;
import unnamed.ProAction;
import unnamed.SessionManager;
import unnamed.DpiSettings;
import unnamed.StringUtils;
import unnamed.ViewFactory;

public final class ProActivity extends BaseActivity {
    public static final int DEFAULT_MODE;
    public static final int DEFAULT_FLAGS = 0;

    static {
        DEFAULT_MODE = 0;
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BackgroundTask refreshRunnable = new BackgroundTask(4, this);
    public ViewFactory ui;
    public SessionManager auth;
    public EncryptedLicenseStore cloud;
    public DpiSettings settings;
    /**
     * This is the payment URL encoded into the QR code on the page; null means no QR code is
     * drawn.
     */
    public String paymentTarget;
    public TextView statusView;
    public boolean resumed;
    /**
     * Set when a sync starts; while it is true, requestOrder and refreshEntitlement return at
     * once.
     */
    public boolean orderInProgress;

    public final void requestOrder(String paymentMethod) {
        if (orderInProgress) return;
        if (!StringUtils.isBlank(settings.orderId())) {
            // A missing timestamp reads as 0, which makes age roughly the current epoch time, far
            // beyond 24 hours, so the block below does not apply.
            long orderCreatedAt = settings.prefs.getLong("order_created", 0L);
            long age = System.currentTimeMillis() - orderCreatedAt;
            // Only whether qrLifetime is null matters here. An order 10 minutes old has age
            // 600000, gets 60000 and blocks a new order. A negative age, as when the clock is set
            // back, or an age of 24 hours or more gives null and lets a new order start.
            Long qrLifetime = age >= 0 && age < 86400000L ? Long.valueOf(age < 300000L ? 15000L : 60000L) : null;
            // an order from the last 24 hours is still pending: ask for a refresh instead of a new order
            if (qrLifetime != null) {
                if (statusView != null) {
                    statusView.setText("已有待支付订单，请先刷新；更换支付方式请于订单结束后重试");
                }
                return;
            }
        }
        // The flag is set before the sync so that taps made while the request runs are ignored.
        orderInProgress = true;
        if (statusView != null) statusView.setText("正在申请支付订单…"); // requesting a payment order
        // The chosen payment method is passed to the AuthStepHandler, which receives the sync
        // result.
        cloud.sync(auth, new AuthStepHandler(this, paymentMethod, 7));
    }

    public final void startPurchase(String paymentMethod) {
        requestOrder(paymentMethod);
    }

    public final void refreshEntitlements() {
        refreshEntitlement();
    }

    public final void buildLayout() {
        showPaymentPage();
    }

    public final void refreshEntitlement() {
        if (orderInProgress) return;
        // Without a stored session there is nothing to refresh, so the page is only redrawn, which
        // offers the login button.
        if (auth.store.loadSession() == null) {
            showPaymentPage();
            return;
        }
        orderInProgress = true;
        if (statusView != null) statusView.setText("正在刷新账号权益…"); // refreshing entitlement
        // PaymentCallback receives the outcome of the entitlement sync.
        cloud.sync(auth, new PaymentCallback(this, 0));
    }

    public final void showPaymentPage() {
        LinearLayout page = ui.createTitle("AUTO_DPI Pro");
        ui.addLabel(page, "示例工作室 · QQ群 12345678");
        // isPro decides both the caption and whether the purchase or login buttons appear; an
        // active Pro shows neither.
        ui.addCaption(page, cloud.isPro() ? "Pro 已激活" : "一次购买 · ¥1");
        ui.addLabel(page, "免费版可设置当前系统 DPI 和两个应用规则。Pro 不限制应用规则数量。更多自动化功能持续开发中。");
        ui.addLabel(page, "开发不易，望支持。权益绑定示例工作室统一账号，不自动续费。");
        if (!cloud.isPro()) {
            if (auth.store.loadSession() == null) {
                page.addView(ui.createButton("统一账号一键登录", true, new ProAction(this, 0)));
            } else {
                page.addView(ui.createButton("支付宝 · ¥1", true, new ProAction(this, 1)));
                page.addView(ui.createButton("微信支付 · ¥1", false, new ProAction(this, 2)));
            }
        }
        if (paymentTarget != null) {
            // The side length in pixels is taken from dp(145) and is used for both the matrix and
            // the bitmap, so filling the bitmap takes qr × qr setPixel calls.
            int qr = ui.dp(145);
            // creating QR from payment URL
            Object result;
            try {
                BitMatrix matrix = new QRCodeWriter()
                    .encode(paymentTarget, BarcodeFormat.QR_CODE, qr, qr, Collections.singletonMap(EncodeHintType.MARGIN, 1));
                Bitmap b = Bitmap.createBitmap(qr, qr, Bitmap.Config.ARGB_8888);
                result = b;
                for (int y = 0; y < qr; y++) {
                    for (int x = 0; x < qr; x++) b.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            } catch (Throwable e) {
                // Any encoding or bitmap failure is wrapped, and the page is then built without
                // the QR image instead of failing.
                result = new Failure(e);
            }
            Bitmap bitmap = result instanceof Failure ? null : (Bitmap) result;
            if (bitmap != null) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(bitmap);
                image.setContentDescription("支付二维码");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qr, qr);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = ui.dp(8);
                page.addView(image, params);
            }
        }
        if (!StringUtils.isBlank(settings.orderId())) {
            ui.addLabel(page, "订单 " + settings.orderId() + "\n服务器持续核对 24 小时，支付后自动刷新权益。");
        }
        // statusView is replaced on every rebuild, so later status messages go to the view on the
        // current page.
        page.addView(statusView = ui.createTextView("", 10.5f, ui.textColor));
        page.addView(ui.createButton("刷新账号权益", false, new ProAction(this, 3)));
        page.addView(ui.createButton("返回", false, new ProAction(this, 4)));
        ViewFactory.buildScreen(ui, page);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new ViewFactory(this);
        auth = new SessionManager(this);
        cloud = new EncryptedLicenseStore(this);
        settings = new DpiSettings(this);
        // This uses the same 24-hour window as requestOrder; outside it, the stored payment target
        // is ignored and no QR code is shown.
        if (!StringUtils.isBlank(settings.orderId())) {
            long orderCreatedAt = settings.prefs.getLong("order_created", 0L);
            long age = System.currentTimeMillis() - orderCreatedAt;
            Long qrLifetime = age >= 0 && age < 86400000L ? Long.valueOf(age < 300000L ? 15000L : 60000L) : null;
            // show the stored payment QR while the order from the last 24 hours is pending
            if (qrLifetime != null) {
                SharedPreferences prefs = settings.prefs;
                String target = prefs.getString("payment_target", "");
                if (target == null) {
                    target = "";
                }
                // A blank stored target becomes null, so showPaymentPage skips the QR code.
                paymentTarget = !StringUtils.isBlank(target) ? target : null;
            }
        }
        showPaymentPage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Each return to the foreground re-syncs entitlements, unless a sync is already in
        // progress or there is no session.
        refreshEntitlement();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Drops every pending post on the handler, including refreshRunnable if it is queued.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        auth.release();
        super.onDestroy();
    }
}
