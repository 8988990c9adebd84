/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations.validations;

import android.content.Context;

import it.zalvanex.bikeplus.R;
import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.ValidationResult;

/**
 * Fails on a field holding nothing but blanks.
 */
public class NotEmpty implements Validation {
    private final Context context;

    private NotEmpty(Context context) {
        this.context = context;
    }

    public static Validation build(Context context) {
        return new NotEmpty(context);
    }

    public ValidationResult validate(Field field) {
        if (field.getTextView().getText().toString().trim().isEmpty()) {
            return ValidationResult.buildFailed(field.getTextView(), context.getString(R.string.zvalidations_empty));
        }
        return ValidationResult.buildSuccess(field.getTextView());
    }
}
