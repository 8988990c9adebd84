/*
 * Lists the two application modes; it has no fields or methods.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum AppMode {
    DEFAULT,
    OEM;
}
