/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ua.org.zasadnyy.zvalidations.validations.Validation;

/**
 * An EditText with the validations it must pass, in the order they were added.
 */
public class Field {
    private final EditText textView;
    private final List<Validation> validations = new ArrayList<Validation>();

    private Field(EditText textView) {
        this.textView = textView;
    }

    public static Field using(EditText textView) {
        return new Field(textView);
    }

    public Field validate(Validation validation) {
        validations.add(validation);
        return this;
    }

    public EditText getTextView() {
        return textView;
    }

    /**
     * The first failure, or success when every validation passes.
     */
    ValidationResult validate() {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(this);
            if (!result.isValid()) {
                return result;
            }
        }
        return ValidationResult.buildSuccess(textView);
    }
}
