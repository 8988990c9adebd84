/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations.validations;

import android.content.Context;
import android.util.Patterns;

import it.zalvanex.bikeplus.R;
import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.ValidationResult;

/**
 * Fails on a field that doesn't hold an e-mail address.
 */
public class IsEmail implements Validation {
    private final Context context;

    private IsEmail(Context context) {
        this.context = context;
    }

    public static Validation build(Context context) {
        return new IsEmail(context);
    }

    public ValidationResult validate(Field field) {
        if (!Patterns.EMAIL_ADDRESS.matcher(field.getTextView().getText().toString().trim()).matches()) {
            return ValidationResult.buildFailed(field.getTextView(), context.getString(R.string.zvalidations_not_email));
        }
        return ValidationResult.buildSuccess(field.getTextView());
    }
}
