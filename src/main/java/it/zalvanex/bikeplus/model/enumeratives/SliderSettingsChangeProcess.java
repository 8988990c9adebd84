/*
 * States of a settings save: none, the bike mode, or its parameters.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum SliderSettingsChangeProcess {
    UNKNOWN_STATUS,
    SAVING_BIKE_MODE,
    SAVING_BIKE_PARAMETERS;
}
