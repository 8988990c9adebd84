/*
 * Declares the calls a bound client makes on BluetoothService: adapter power, scanning, paired
 * devices, connecting, data transfer, status and sending; MyServiceBinder implements it.
 */
package it.zalvanex.bikeplus.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface BluetoothServiceInterface {

    public int btConnect();
    public int btDisconnect();

    public int startDiscovery();
    public int stopDiscovery();

    public Set<BluetoothDevice> getPairedDevices();

    public int connectDevice();
    public void connectDevice(String address, String name);
    public int disconnectDevice();

    public int startTransmission();
    public int getServiceStatus();
    public void resetServiceStatus();

    public int sendMessage(String message);
    public int sendBT(byte[] message);

    /**
     * The service's binder always returns null here.
     */
    public byte[] readStream();


}
