/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations;

import android.widget.EditText;

public class ValidationResult {
    private final EditText textView;
    private final boolean valid;
    private final String message;

    private ValidationResult(EditText textView, boolean valid, String message) {
        this.textView = textView;
        this.valid = valid;
        this.message = message;
    }

    public static ValidationResult buildSuccess(EditText textView) {
        return new ValidationResult(textView, true, null);
    }

    public static ValidationResult buildFailed(EditText textView, String message) {
        return new ValidationResult(textView, false, message);
    }

    public EditText getTextView() {
        return textView;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
