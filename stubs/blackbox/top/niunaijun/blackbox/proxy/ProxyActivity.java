package top.niunaijun.blackbox.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in (see BlackBoxCore) for the engine's proxy activity, which hosts the guest's main
 * activity. The guest's dex cannot run on this JVM, so it shows the guest's package and the
 * density its resources have.
 */
public class ProxyActivity extends Activity {
    public static final String EXTRA_PACKAGE = "_B_|_target_";

    // The guest's activity gets resources of its own, as it would in the guest process.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base.createConfigurationContext(base.getResources().getConfiguration()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra(EXTRA_PACKAGE) + " · " + getResources().getConfiguration().densityDpi + " dpi");
        setContentView(view);
    }
}
