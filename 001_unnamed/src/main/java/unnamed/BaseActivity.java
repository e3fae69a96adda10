/*
 * Base class for activities that changes the screen density before the context is attached, turns
 * the bars black and hides them on creation, and opens MainActivity on a long press of key code 4.
 * Subclasses that override onCreate must call super to keep the bar handling.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.cyvevel.autodpi.MainActivity;

public abstract class BaseActivity extends Activity {
   @Override
   public final void attachBaseContext(Context base) {
      base.getClass();
      // Works on a copy so that the base context's own resources keep their configuration.
      Configuration configuration = new Configuration(base.getResources().getConfiguration());
      DisplayMetrics displayMetrics = base.getResources().getDisplayMetrics();
      // Derive a density from the shorter screen edge, kept within 160..480 dpi
      configuration.densityDpi = AppUtils.coerceIn(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 160 / 233, 160, 480);
      super.attachBaseContext(base.createConfigurationContext(configuration));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().setStatusBarColor(Color.BLACK);
      this.getWindow().setNavigationBarColor(Color.BLACK);
      this.getWindow().getDecorView().setSystemUiVisibility(5894);
      // WindowInsetsController exists only from API 30, so older versions rely on the visibility
      // flags set just above.
      if (Build.VERSION.SDK_INT >= 30) {
         WindowInsetsController controller = this.getWindow().getDecorView().getWindowInsetsController();
         // The decor view may not have a controller yet, so the null case skips hiding.
         if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
         }
      }
   }

   @Override
   public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if (keyCode == 4) {
         // Returning true consumes the long press, so the default handling does not run.
         this.startActivity(new Intent(this, MainActivity.class).addFlags(0x4000000));
         return true;
      } else {
         return super.onKeyLongPress(keyCode, event);
      }
   }
}
