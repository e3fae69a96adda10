/*
 * Deferred setup of a search box over a list of items shown in a LinearLayout. When run, it does
 * nothing if the activity is destroyed or showingMain is set. Otherwise it attaches a
 * SearchTextWatcher for later edits and calls populateRules once with the current text, so the
 * container matches any text typed before the watcher existed.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.MainActivity;

import java.util.List;

public final class SearchSetupRunnable implements Runnable {
    public final MainActivity activity;
    public final LinearLayout container;
    public final List items;
    public final EditText searchInput;

    public SearchSetupRunnable(MainActivity mainActivity, EditText editText, LinearLayout linearLayout, List list) {
        this.activity = mainActivity;
        this.searchInput = editText;
        this.container = linearLayout;
        this.items = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isDestroyed() || mainActivity.showingMain) {
            return;
        }
        LinearLayout linearLayout = this.container;
        List list = this.items;
        this.searchInput.addTextChangedListener(new SearchTextWatcher(linearLayout, list, mainActivity));
        MainActivity.populateRules(linearLayout, list, mainActivity, this.searchInput.getText().toString());
    }
}
