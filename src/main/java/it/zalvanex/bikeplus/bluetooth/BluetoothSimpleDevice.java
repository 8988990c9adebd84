/*
 * Plain data holder for a Bluetooth device's name, MAC address and whether it is in range, all
 * public fields set by the constructor.
 */
package it.zalvanex.bikeplus.bluetooth;

public class BluetoothSimpleDevice {

    public String name = "";
    public String macAddress = "";

    public BluetoothSimpleDevice(String name, String macAddress, boolean isVisibleInBluetoothRange) {
        this.name = name;
        this.macAddress = macAddress;
        this.isVisibleInBluetoothRange = isVisibleInBluetoothRange;
    }

    public boolean isVisibleInBluetoothRange = false;
}
