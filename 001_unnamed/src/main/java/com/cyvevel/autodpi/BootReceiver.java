/*
 * When any broadcast arrives, asks AutomationService to refresh only if consent is stored and
 * either rules are enabled or a pending order or future preview remains.
 */
package com.cyvevel.autodpi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.StringUtils;
import unnamed.AppUtils;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        SharedPreferences prefs = context.getSharedPreferences("dpi_settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean("consent", false)) {
            if (prefs.getBoolean("enabled", false)) {
                AppUtils.sendServiceCommand(context, "refresh");
                return;
            }
            String pendingOrder = prefs.getString("pending_order", "");
            // A null pending order counts as empty; any preview_until above 0 is enough to trigger
            // the refresh.
            if (!StringUtils.isEmptyText(pendingOrder != null ? pendingOrder : "") || prefs.getLong("preview_until", 0L) > 0) {
                AppUtils.sendServiceCommand(context, "refresh");
            }
        }
    }
}
