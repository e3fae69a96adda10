/*
 * Text watcher that rebuilds the rule list on every edit. Each change to the search field calls
 * MainActivity.populateRules with the container, the whole item list, the activity and the current
 * text as the filter. The before and after hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.MainActivity;

import java.util.List;

public final class SearchTextWatcher implements TextWatcher {
    public final LinearLayout container;
    public final List items;
    public final MainActivity activity;

    public SearchTextWatcher(LinearLayout linearLayout, List list, MainActivity mainActivity) {
        this.container = linearLayout;
        this.items = list;
        this.activity = mainActivity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // String.valueOf turns a null sequence into "null" instead of throwing.
        MainActivity.populateRules(this.container, this.items, this.activity, String.valueOf(charSequence));
    }
}
