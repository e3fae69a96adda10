/*
 * Re-filters the app list on every text change by passing the container, the full item list and
 * the current text to MainActivity.renderAppList. The other two TextWatcher callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.MainActivity;

import java.util.List;

public final class FilterTextWatcher implements TextWatcher {
    public final LinearLayout container;
    public final List items;
    public final MainActivity activity;

    public FilterTextWatcher(LinearLayout linearLayout, List list, MainActivity mainActivity) {
        this.container = linearLayout;
        this.items = list;
        this.activity = mainActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int Intrinsics2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int Intrinsics2) {
        // String.valueOf turns a null sequence into the text "null" rather than throwing.
        MainActivity.renderAppList(this.container, this.items, this.activity, String.valueOf(charSequence));
    }
}
