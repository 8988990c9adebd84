/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form. isValid() runs each field's validations in order; a field's first failure
 * shows its message on the field.
 */
public class Form {
    private final List<Field> fields = new ArrayList<Field>();

    public Form(Context context) {
    }

    public void addField(Field field) {
        fields.add(field);
    }

    public boolean isValid() {
        boolean valid = true;
        for (Field field : fields) {
            ValidationResult result = field.validate();
            result.getTextView().setError(result.isValid() ? null : result.getMessage());
            valid &= result.isValid();
        }
        return valid;
    }
}
