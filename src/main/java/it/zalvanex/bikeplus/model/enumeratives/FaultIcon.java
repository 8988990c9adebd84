/*
 * Maps each fault icon to its drawable, from a drawable id back to an icon, to the FaultType
 * values it groups, and to a localized title and message. Title and message depend on which of
 * those types report themselves active through checkIfIsActive at call time, so the same icon can
 * yield different text. Each method starts from an initial value that icons without a case, such
 * as UNKNOWN, keep.
 */
package it.zalvanex.bikeplus.model.enumeratives;

import android.content.Context;

import it.zalvanex.bikeplus.R;

// icone dei fault, ognuna associata a uno o piu' FaultType
public enum FaultIcon {
    /**
     * Has no case in any switch, so it gets each method's initial value: drawable 0, a single null
     * fault type, the warning title and an empty message.
     */
    UNKNOWN,
    POWERTRAIN,
    SLOPE_FAULT,
    SLOPE_WARNING,
    GENERIC_WARNING,
    PEDALING_SENSOR_FAULT,
    MOUNTING_FAULT,
    TEMPERATURE_FAULT,
    TEMPERATURE_WARNING,
    CONNECTIVITY_FAULT,
    BATTERY_FAULT,
    BATTERY_WARNING;

    /**
     * Starts at 0, so UNKNOWN yields 0, which getFaultIconFromResourceId maps back to UNKNOWN
     * because no drawable id matches it.
     */
    public int getResourceIdForFaultIcon() {
        int resId = 0;

        switch(this) {
            case POWERTRAIN:
                resId = R.drawable.homepage_warning_powertrain;
                break;
            case SLOPE_FAULT:
                resId = R.drawable.homepage_warning_slope_sensor;
                break;
            case SLOPE_WARNING:
                resId = R.drawable.homepage_warning_slope_sensor_yellow;
                break;
            case GENERIC_WARNING:
                resId = R.drawable.homepage_warning_warn_yellow;
                break;
            case PEDALING_SENSOR_FAULT:
                resId = R.drawable.homepage_warning_pedaling_sensor;
                break;
            case MOUNTING_FAULT:
                resId = R.drawable.homepage_warning_mounting;
                break;
            case TEMPERATURE_FAULT:
                resId = R.drawable.homepage_warning_temperature_red;
                break;
            case TEMPERATURE_WARNING:
                resId = R.drawable.homepage_warning_temperature_orange;
                break;
            case CONNECTIVITY_FAULT:
                resId = R.drawable.homepage_warning_connectivity;
                break;
            case BATTERY_FAULT:
                resId = R.drawable.homepage_warning_battery;
                break;
            case BATTERY_WARNING:
                resId = R.drawable.homepage_warning_battery_yellow;
                break;
        }

        return resId;
    }


    /**
     * Inverse of getResourceIdForFaultIcon for the eleven icons that have a drawable; any other id
     * returns UNKNOWN. Switch case labels must be compile-time constants, so this relies on the
     * R.drawable fields being final.
     */
    public static FaultIcon getFaultIconFromResourceId(int resourceId) {

        FaultIcon faultIcon = UNKNOWN;

        switch(resourceId) {
            case R.drawable.homepage_warning_powertrain:
                faultIcon = POWERTRAIN;
                break;
            case R.drawable.homepage_warning_slope_sensor:
                faultIcon = SLOPE_FAULT;
                break;
            case R.drawable.homepage_warning_slope_sensor_yellow:
                faultIcon = SLOPE_WARNING;
                break;
            case R.drawable.homepage_warning_warn_yellow:
                faultIcon = GENERIC_WARNING;
                break;
            case R.drawable.homepage_warning_pedaling_sensor:
                faultIcon = PEDALING_SENSOR_FAULT;
                break;
            case R.drawable.homepage_warning_mounting:
                faultIcon = MOUNTING_FAULT;
                break;
            case R.drawable.homepage_warning_temperature_red:
                faultIcon = TEMPERATURE_FAULT;
                break;
            case R.drawable.homepage_warning_temperature_orange:
                faultIcon = TEMPERATURE_WARNING;
                break;
            case R.drawable.homepage_warning_connectivity:
                faultIcon = CONNECTIVITY_FAULT;
                break;
            case R.drawable.homepage_warning_battery:
                faultIcon = BATTERY_FAULT;
                break;
            case R.drawable.homepage_warning_battery_yellow:
                faultIcon = BATTERY_WARNING;
                break;
        }

        return faultIcon;
    }


    /**
     * Builds a new array on each call, listing the types in the same order getMessage checks them;
     * no type listed here belongs to two icons.
     */
    public FaultType[] getFaultTypesForFaultIcon() {
        // Result for UNKNOWN: a one-element array whose only entry is null, so callers that
        // iterate it meet a null element rather than an empty array.
        FaultType[] faultTypes = new FaultType[1];

        // Each case sizes its array to exactly its group, from 5 entries for GENERIC_WARNING down
        // to 1.
        switch(this) {
            case POWERTRAIN:
                faultTypes = new FaultType[4];
                faultTypes[0] = FaultType.BMS_FAULT;
                faultTypes[1] = FaultType.DRIVER_POWER_FAULT;
                faultTypes[2] = FaultType.STATIC_CURRENT_FAULT;
                faultTypes[3] = FaultType.DYNAMIC_CURRENT_FAULT;
                break;
            case SLOPE_FAULT:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.SLOPE_SENSOR_FAULT;
                break;
            case SLOPE_WARNING:
                faultTypes = new FaultType[2];
                faultTypes[0] = FaultType.CALIBRATION_PROCEDURE_FAULT;
                faultTypes[1] = FaultType.CALIBRATED_BIKE_FAULT;
                break;
            case GENERIC_WARNING:
                faultTypes = new FaultType[5];
                faultTypes[0] = FaultType.EOL_FAULT;
                faultTypes[1] = FaultType.OVER_SPEED_FAULT;
                faultTypes[2] = FaultType.AUTHENTICATION_FAULT;
                faultTypes[3] = FaultType.BIKE_ON_THE_GROUND;
                faultTypes[4] = FaultType.ACTIVATION_PROCEDURE_FAULT;
                break;
            case PEDALING_SENSOR_FAULT:
                faultTypes = new FaultType[3];
                faultTypes[0] = FaultType.HALL_1_FUNCTIONALITY_FAULT;
                faultTypes[1] = FaultType.HALL_2_FUNCTIONALITY_FAULT;
                faultTypes[2] = FaultType.HALL_ALIGNEMENT_FAULT;
                break;
            case MOUNTING_FAULT:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.HUB_UPSIDE_DOWN;
                break;
            case TEMPERATURE_FAULT:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.OVER_TEMPERATURE_FAULT;
                break;
            case TEMPERATURE_WARNING:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.TEMPERATURE_IS_BETWEEN_65_85;
                break;
            case CONNECTIVITY_FAULT:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.BMS_TIMEOUT_FAULT;
                break;
            case BATTERY_FAULT:
                faultTypes = new FaultType[1];
                faultTypes[0] = FaultType.CELL_VOLTAGE_FAULT;
                break;
            case BATTERY_WARNING:
                faultTypes = new FaultType[2];
                faultTypes[0] = FaultType.OVER_VOLTAGE_FAULT;
                faultTypes[1] = FaultType.UNDER_VOLTAGE_FAULT;
                break;
        }

        return faultTypes;
    }

    /**
     * Defaults to the warning title; the five icons listed below with the faults title always get
     * it, GENERIC_WARNING gets it only while EOL_FAULT is active, and every other icon keeps the
     * warning title.
     */
    public String getTitle(Context context) {
        String resString = context.getString(R.string.faults_title_warning);
        switch(this) {
            case POWERTRAIN:
                resString = context.getString(R.string.faults_title_faults);
                break;
            case SLOPE_FAULT:
                resString = context.getString(R.string.faults_title_faults);
                break;
            case GENERIC_WARNING:
            // EOL_FAULT alone decides this title, whatever other generic faults are active.
            if (FaultType.EOL_FAULT.checkIfIsActive())
                resString = context.getString(R.string.faults_title_faults);
            break;
            case PEDALING_SENSOR_FAULT:
                resString = context.getString(R.string.faults_title_faults);
                break;
            case CONNECTIVITY_FAULT:
                resString = context.getString(R.string.faults_title_faults);
                break;
            case BATTERY_FAULT:
                resString = context.getString(R.string.faults_title_faults);
                break;
        }
        return resString;
    }

    /**
     * SLOPE_WARNING, GENERIC_WARNING and BATTERY_WARNING build one line per active type, adding a
     * newline only when text already precedes it; the other icons return a fixed string without
     * checking fault state, and UNKNOWN returns an empty string.
     */
    public String getMessage(Context context) {
        String resString = "";
        switch(this) {
            case POWERTRAIN:
                resString = context.getString(R.string.faults_message_contact_support);
                break;
            case SLOPE_FAULT:
                resString = context.getString(R.string.faults_message_contact_support);
                break;
            case SLOPE_WARNING:
                resString = "";
                // If neither calibration type is active the message stays empty.
                if (FaultType.CALIBRATION_PROCEDURE_FAULT.checkIfIsActive())
                    resString = context.getString(R.string.faults_message_calibration_procedure_fault);
                if (FaultType.CALIBRATED_BIKE_FAULT.checkIfIsActive()) {
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_calibrated_bike_fault);
                }
                break;
            case GENERIC_WARNING:
                resString = "";
                // With OVER_SPEED_FAULT and BIKE_ON_THE_GROUND active and EOL_FAULT inactive, the
                // first line gets no leading newline, so the result is the recharging-disabled
                // text, one newline, then the bike-on-ground text.
                if (FaultType.EOL_FAULT.checkIfIsActive())
                    resString = context.getString(R.string.faults_message_eol_fault);
                // Uses the same recharging-disabled string that OVER_VOLTAGE_FAULT uses under
                // BATTERY_WARNING.
                if (FaultType.OVER_SPEED_FAULT.checkIfIsActive()) {
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_recharging_disabled);
                }
                if (FaultType.AUTHENTICATION_FAULT.checkIfIsActive()){
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_authentication_fault);
                }
                if (FaultType.BIKE_ON_THE_GROUND.checkIfIsActive()){
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_bike_on_ground);
                }
                if (FaultType.ACTIVATION_PROCEDURE_FAULT.checkIfIsActive()){
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_activation_procedure_fault);
                }

                break;
            case PEDALING_SENSOR_FAULT:
                resString = context.getString(R.string.faults_message_contact_support);
                break;
            case MOUNTING_FAULT:
                resString = context.getString(R.string.faults_message_hub_upside_down);
                break;
            case TEMPERATURE_FAULT:
                resString = context.getString(R.string.faults_message_over_temperature_fault);
                break;
            case TEMPERATURE_WARNING:
                resString = context.getString(R.string.faults_message_temperature_warning);
                break;
            case CONNECTIVITY_FAULT:
                resString = context.getString(R.string.faults_message_contact_support);
                break;
            case BATTERY_FAULT:
                resString = context.getString(R.string.faults_message_contact_support);
                break;
            case BATTERY_WARNING:
                resString = "";
                // The two checks are independent, so with both voltage faults active the message
                // holds both lines, recharging first.
                if (FaultType.OVER_VOLTAGE_FAULT.checkIfIsActive())
                    resString = context.getString(R.string.faults_message_recharging_disabled);

                if (FaultType.UNDER_VOLTAGE_FAULT.checkIfIsActive()) {
                    if (!resString.isEmpty())
                        resString += "\n";
                    resString += context.getString(R.string.faults_message_electric_assistance_disabled);
                }
                break;
        }
        return resString;
    }
}
