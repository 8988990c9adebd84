/*
 * Stand-in for the zvalidations form-validation library (ua.org.zasadnyy.zvalidations), which no
 * package registry serves. Only the members this app calls are here.
 */
package ua.org.zasadnyy.zvalidations.validations;

import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.ValidationResult;

public interface Validation {
    ValidationResult validate(Field field);
}
