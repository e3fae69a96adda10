/*
 * Base activity that forces its own screen density and runs full-screen behind black system bars.
 * A long press of Back returns to MainActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.cyvevel.autodpi.MainActivity;

public abstract class FullscreenActivity extends Activity {

    @Override
    public final void attachBaseContext(Context base) {
        Context context=base;
        DisplayMetrics metrics=base.getResources().getDisplayMetrics();
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // The density is chosen so that the shorter screen side spans about 233 dp (px * 160 /
        // dpi), then clamped to 160..480. For example, 480 px gives 76800 / 233 = 329, while 1080
        // px gives 741, which is clamped to 480.
        config.densityDpi = AppUtils.coerceIn(160*Math.min(metrics.widthPixels,metrics.heightPixels)/233,160,480);
        // The new context carries this configuration, so this activity's resources resolve against
        // the forced density instead of the device's.
        context=context.createConfigurationContext(config);

        super.attachBaseContext(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Sets the legacy immersive-sticky flags. The insets controller below hides the bars again
        // whenever getInsetsController returns one.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowInsetsController controller=getWindow().getInsetsController();
        if(controller!=null)
        {
            controller.hide(WindowInsets.Type.systemBars());
        }


    }
    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            // CLEAR_TOP finishes any activities above an existing MainActivity in the task instead
            // of stacking a new one. Returning true consumes the long press.
            Intent intent=new Intent(FullscreenActivity.this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
