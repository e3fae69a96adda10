package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.MainActivity;

import java.util.List;

/**
 * Sets up the app-list search later than the screen is built. If the activity is alive and not
 * showing the home view, it attaches a filter watcher to the search field. It also renders the
 * list once with the field's current text, so text typed before this ran is applied.
 */
public final class SearchInitializer implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ List items;
    public final /* synthetic */ LinearLayout container;
    public final /* synthetic */ EditText searchField;

    public SearchInitializer(MainActivity activity, EditText editText, LinearLayout linearLayout, List list) {
        this.activity = activity;
        this.searchField = editText;
        this.container = linearLayout;
        this.items = list;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A destroyed activity or a visible home view ends the run with no watcher added and no
        // rendering.
        if (!activity.isDestroyed() && !activity.homeVisible) {
            LinearLayout container = this.container;
            List items = this.items;
            FilterTextWatcher watcher = new FilterTextWatcher(container, items, activity);

            EditText editText = this.searchField;
            editText.addTextChangedListener(watcher);
            MainActivity.renderAppList(container, items, activity, editText.getText().toString());
        }
    }
}
