/*
 * Selectable displayed values, with getNext alternating the shown value.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum BikePlusValues {
    MOTOR_POWER,
    STATE_OF_CHARGE,
    CYCLIST_POWER,
    TEMPERATURE,
    TOTAL_KM,
    SLOPE;

    public BikePlusValues getNext() {
        BikePlusValues nextValue = MOTOR_POWER;

        // Only MOTOR_POWER and SLOPE alternate; any other value maps to MOTOR_POWER.
        switch(this) {
            case MOTOR_POWER:
                nextValue = SLOPE;
                break;
            case SLOPE:
                nextValue = MOTOR_POWER;
                break;
        }
        return nextValue;
    }
}
