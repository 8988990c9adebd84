/*
 * Gives each fault the app can show two things: a live check against the shared DataModel state
 * and an icon category. checkIfIsActive reads the DataModel singleton each time it is called, so
 * its answer follows whatever fault flags and temperature that singleton holds at that moment.
 * getFaultIcon is a fixed mapping that does not depend on any state. The enum stores no fields of
 * its own, so each constant's behaviour comes only from the switch branches below.
 */
package it.zalvanex.bikeplus.model.enumeratives;

import android.content.Context;

import it.zalvanex.bikeplus.model.DataModel;

/**
 * Declaration order sets ordinal() and the order of values(). Each constant needs a branch in both
 * switches below, or it falls through to the defaults.
 */
public enum FaultType {

    BMS_FAULT, DRIVER_POWER_FAULT, STATIC_CURRENT_FAULT, DYNAMIC_CURRENT_FAULT,
    SLOPE_SENSOR_FAULT, CALIBRATION_PROCEDURE_FAULT, CALIBRATED_BIKE_FAULT, EOL_FAULT,
    OVER_SPEED_FAULT, AUTHENTICATION_FAULT, BIKE_ON_THE_GROUND, ACTIVATION_PROCEDURE_FAULT,
    HALL_1_FUNCTIONALITY_FAULT, HALL_2_FUNCTIONALITY_FAULT, HALL_ALIGNEMENT_FAULT,
    HUB_UPSIDE_DOWN, OVER_TEMPERATURE_FAULT,
    TEMPERATURE_IS_BETWEEN_65_85, BMS_TIMEOUT_FAULT, CELL_VOLTAGE_FAULT, OVER_VOLTAGE_FAULT,
    UNDER_VOLTAGE_FAULT;

    /**
     * Returns whether this fault is currently raised. Most constants read one boolean flag, either
     * from getFaults1() or from getFaults2(), at a fixed index. The two temperature constants
     * compare getTemperature() against thresholds instead.
     */
    public boolean checkIfIsActive() {
        boolean result = false;

        // The indices are not contiguous and the two arrays are mixed; for example, BMS_FAULT
        // reads getFaults1()[1] while DRIVER_POWER_FAULT reads getFaults2()[5]. Moving a constant
        // to another flag means changing both the array and the index here.
        switch (this) {
            case BMS_FAULT:
                if (DataModel.instance().getFaults1()[1]) {
                    result = true;
                }
                break;
            case DRIVER_POWER_FAULT:
                if (DataModel.instance().getFaults2()[5]) {
                    result = true;
                }
                break;
            case STATIC_CURRENT_FAULT:
                if (DataModel.instance().getFaults1()[13]) {
                    result = true;
                }
                break;
            case DYNAMIC_CURRENT_FAULT:
                if (DataModel.instance().getFaults1()[14]) {
                    result = true;
                }
                break;
            case SLOPE_SENSOR_FAULT:
                if (DataModel.instance().getFaults2()[11]) {
                    result = true;
                }
                break;
            case CALIBRATION_PROCEDURE_FAULT:
                if (DataModel.instance().getFaults1()[12]) {
                    result = true;
                }
                break;
            case CALIBRATED_BIKE_FAULT:
                if (DataModel.instance().getFaults1()[15]) {
                    result = true;
                }
                break;
            case EOL_FAULT:
                if (DataModel.instance().getFaults1()[6]) {
                    result = true;
                }
                break;
            case OVER_SPEED_FAULT:
                if (DataModel.instance().getFaults1()[8]) {
                    result = true;
                }
                break;
            case AUTHENTICATION_FAULT:
                if (DataModel.instance().getFaults2()[10]) {
                    result = true;
                }
                break;
            case BIKE_ON_THE_GROUND:
                if (DataModel.instance().getFaults2()[9]) {
                    result = true;
                }
                break;
            case ACTIVATION_PROCEDURE_FAULT:
                if (DataModel.instance().getFaults2()[8]) {
                    result = true;
                }
                break;
            case HALL_1_FUNCTIONALITY_FAULT:
                if (DataModel.instance().getFaults1()[10]) {
                    result = true;
                }
                break;
            case HALL_2_FUNCTIONALITY_FAULT:
                if (DataModel.instance().getFaults1()[11]) {
                    result = true;
                }
                break;
            case HALL_ALIGNEMENT_FAULT:
                if (DataModel.instance().getFaults2()[4]) {
                    result = true;
                }
                break;
            case HUB_UPSIDE_DOWN:
                if (DataModel.instance().getFaults1()[9]) {
                    result = true;
                }
                break;
            case OVER_TEMPERATURE_FAULT:
                // The threshold is inclusive. A reading of exactly 85.0 counts as over
                // temperature, and so does 90.0.
                if (DataModel.instance().getTemperature() >= 85.0) {
                    result = true;
                }
                break;
            case TEMPERATURE_IS_BETWEEN_65_85:
                // The range is inclusive at both ends, so it overlaps the check above at 85.0. A
                // reading of 70.0 makes only this constant active, 85.0 makes both this and
                // OVER_TEMPERATURE_FAULT active, and 64.9 makes neither active.
                if (DataModel.instance().getTemperature() >= 65.0 && DataModel.instance().getTemperature() <= 85.0) {
                    result = true;
                }
                break;
            case BMS_TIMEOUT_FAULT:
                if (DataModel.instance().getFaults1()[4]) {
                    result = true;
                }
                break;
            case CELL_VOLTAGE_FAULT:
                if (DataModel.instance().getFaults2()[7]) {
                    result = true;
                }
                break;
            case OVER_VOLTAGE_FAULT:
                if (DataModel.instance().getFaults1()[2]) {
                    result = true;
                }
                break;
            case UNDER_VOLTAGE_FAULT:
                if (DataModel.instance().getFaults1()[3]) {
                    result = true;
                }
                break;
            // Every constant has its own case above, so this branch is reached only by a constant
            // added without one, which then reports false.
            default:
                break;
        }

        return result;
    }

    /**
     * Groups the faults into shared icon categories; for example, all three hall faults map to
     * PEDALING_SENSOR_FAULT. The result is the same for every call because it uses no state.
     */
    public FaultIcon getFaultIcon() {
        // This starting value is the fallback for any constant that lacks a case below.
        FaultIcon result = FaultIcon.GENERIC_WARNING;
        switch (this) {
            case BMS_FAULT:
            case DRIVER_POWER_FAULT:
            case STATIC_CURRENT_FAULT:
            case DYNAMIC_CURRENT_FAULT:
                result = FaultIcon.POWERTRAIN;
                break;
            case SLOPE_SENSOR_FAULT:
                result = FaultIcon.SLOPE_FAULT;
                break;
            case CALIBRATION_PROCEDURE_FAULT:
            case CALIBRATED_BIKE_FAULT:
                result = FaultIcon.SLOPE_WARNING;
                break;
            case EOL_FAULT:
            case OVER_SPEED_FAULT:
            case AUTHENTICATION_FAULT:
            case BIKE_ON_THE_GROUND:
            case ACTIVATION_PROCEDURE_FAULT:
                // These cases assign the same value as the starting value; they only make the
                // grouping explicit.
                result = FaultIcon.GENERIC_WARNING;
                break;
            case HALL_1_FUNCTIONALITY_FAULT:
            case HALL_2_FUNCTIONALITY_FAULT:
            case HALL_ALIGNEMENT_FAULT:
                result = FaultIcon.PEDALING_SENSOR_FAULT;
                break;
            case HUB_UPSIDE_DOWN:
                result = FaultIcon.MOUNTING_FAULT;
                break;
            case OVER_TEMPERATURE_FAULT:
                result = FaultIcon.TEMPERATURE_FAULT;
                break;
            case TEMPERATURE_IS_BETWEEN_65_85:
                result = FaultIcon.TEMPERATURE_WARNING;
                break;
            case BMS_TIMEOUT_FAULT:
                result = FaultIcon.CONNECTIVITY_FAULT;
                break;
            case CELL_VOLTAGE_FAULT:
                result = FaultIcon.BATTERY_FAULT;
                break;
            case OVER_VOLTAGE_FAULT:
            case UNDER_VOLTAGE_FAULT:
                result = FaultIcon.BATTERY_WARNING;
                break;
            default:
                break;
        }
        return result;
    }

    public String getFaultMessage(Context context) {
        String result = "";
        switch (this) {
            default:
                break;
        }
        return result;
    }

}
