package it.zalvanex.bikeplus.model.enumeratives;

/**
 * Bike modes with the code the bike reports in DataModel.getMode() and receives as "BIKE_" + code.
 */
public enum BikePlusMode {
    BIKEPLUS_MODE_OFF(0),
    BIKEPLUS_MODE_BIKEPLUS(1),
    BIKEPLUS_MODE_PEDELEC(2),
    BIKEPLUS_MODE_HYBRID_3(3),
    BIKEPLUS_MODE_PEDELEC_4(4),
    BIKEPLUS_MODE_HYBRID_6(6),
    BIKEPLUS_MODE_HYBRID_7(7),
    BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN(8),
    BIKEPLUS_MODE_LOCKED(9);

    int value = 0;

    BikePlusMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives BIKEPLUS_MODE_OFF.
     */
    public static BikePlusMode getModeForValue(int value) {
        for (BikePlusMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return BIKEPLUS_MODE_OFF;
    }
}
