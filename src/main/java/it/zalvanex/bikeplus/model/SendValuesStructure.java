package it.zalvanex.bikeplus.model;

/**
 * Values to send to the bike: type is Commander.BIKEPLUS, PEDELEC or EOL.
 */
public class SendValuesStructure {
    private int type;
    private int[] values;

    public SendValuesStructure(int type, int[] values) {
        this.type = type;
        this.values = values;
    }

    public int getType() {
        return type;
    }

    public int[] getValues() {
        return values;
    }
}
