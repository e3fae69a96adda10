/*
 * Clears the text of a related field whenever the watched text changes, with the kind given at
 * construction choosing how the target view is reached. Only onTextChanged acts. Kind 0 treats the
 * view as a PhoneLoginView and empties its code input. Any other kind casts the view to EditText
 * and empties it directly.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public final class EditTextWatcher implements TextWatcher {
    public final int kind;
    public final View view;

    public EditTextWatcher(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    private final void onEditableChanged(Editable editable) {
    }

    private final void onEditableSettled(Editable editable) {
    }

    private final void onSequenceChanged(CharSequence charSequence, int start, int before, int count) {
    }

    private final void onSequenceSettled(CharSequence charSequence, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        int kind = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int kind = this.kind;
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        int kind = this.kind;
        View view = this.view;
        // The cast depends on kind, so a view that does not match its kind throws
        // ClassCastException on the first text change.
        switch (kind) {
            case 0:
                ((PhoneLoginView) view).codeInput.getText().clear();
                return;
            default:
                ((EditText) view).getText().clear();
                return;
        }
    }
}
