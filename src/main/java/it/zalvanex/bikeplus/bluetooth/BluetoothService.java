/*
 * Runs a foreground Android service that owns the Bluetooth adapter, scans for devices, opens an
 * RFCOMM link to one chosen device, feeds its '$'-framed messages to a Parser and writes outgoing
 * bytes. Clients bind and call MyServiceBinder, whose connection calls check the shared
 * serviceStatus code and return status or error codes. The usual order is connectDevice() to pick
 * a device, then connectDevice(address, name) to start ConnectThread, then startTransmission()
 * once the status is CONNECTION_ON, which starts DataTransferThread; only after that does sendBT
 * reach the socket. serviceStatus is written by the binder, by discoveryReceiver and by both
 * worker threads, and progress reaches the app through broadcasts with plain action strings such
 * as DEVICE_CONNECTED and TRANSFER_DATA_START.
 */
package it.zalvanex.bikeplus.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import it.zalvanex.bikeplus.bluetooth.devicechoice.DeviceListActivity;
import it.zalvanex.bikeplus.bluetooth.protocol.Parser;
import it.zalvanex.bikeplus.model.AppModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothService extends Service {

    /**
     * Debug switch: when true, the connect and transfer threads write their extra Log.d lines.
     */
    private boolean D = true;
    private String TAG = "BluetoothService";

    public static final int CAN_MODE = 32;
    public static final int UART_MODE = 33;

    public static final String CAN_UI = "Can_data";
    public static final String UART_UI = "Uart_data";
    public static final String HANDLER_DATA = "Handler_data";

    /** The screens register for this service's broadcasts with this permission, so other apps can't send them. */
    public static final String BROADCAST_PERMISSION = "it.zalvanex.bikeplus.permission.SERVICE_BROADCAST";

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int REQUEST_LOG_ON = 0;
    public static final int REQUEST_LOG_OFF = 1;
    /**
     * Request code handed to startActivityForResult when connectDevice() opens DeviceListActivity;
     * the launching activity's onActivityResult gets it back.
     */
    final int CONNECTION_REQUEST = 1;

    /**
     * Internal values of serviceStatus, separate from the BluetoothConstants STATUS_ codes that
     * getServiceStatus maps them to; BLUETOOTH_ABSENT is produced only by checkBTexists and is
     * reported as not connected.
     */
    private static final int TRANSFER_DATA = 5;
    private static final int CONNECTING_ON = 8;
    private static final int CONNECTION_ON = 4;
    private static final int BLUETOOTH_ON = 1;
    private static final int BLUETOOTH_OFF = 2;
    private static final int BLUETOOTH_ABSENT = 3;
    private static final int SCANNING_ON = 6;

    //functional variables
    protected int serviceStatus;
    /**
     * Default adapter fetched by checkBTexists and null on a device without Bluetooth; the binder
     * methods use it directly, so they expect an adapter to have been found.
     */
    private BluetoothAdapter mBTAdapter;

    /**
     * Remote device of the latest connectDevice(address, name); ConnectThread builds its socket
     * from it and discoveryReceiver compares ACL disconnects against it.
     */
    BluetoothDevice mDevice;
    /**
     * Name and address of the device being connected, copied into the DEVICE_CONNECTED and
     * DEVICE_DISCONNECTED broadcasts.
     */
    private String deviceName;
    private String deviceAddress;
    private Connection mConnection;
    /**
     * Activity used to launch the enable-Bluetooth request and DeviceListActivity; kept in a
     * static field and set through setMainActivity, which has to run before btConnect or
     * connectDevice().
     */
    private static Activity MAIN_ACTIVITY;
    /**
     * Shared slot for the outgoing broadcast Intent, reassigned before each send by the service,
     * the connect thread and the transfer thread.
     */
    private Intent intent;
    /**
     * One binder instance, returned to every client from onBind.
     */
    private MyServiceBinder mServiceBinder = new MyServiceBinder();



    /**
     * Client API handed out by onBind; its methods read and change the service's fields directly.
     */
    public class MyServiceBinder extends Binder implements BluetoothServiceInterface {
        /**
         * Asks for Bluetooth only when the adapter is fully off: it starts the
         * ACTION_REQUEST_ENABLE screen from MAIN_ACTIVITY and returns NO_ERROR at once, before the
         * user answers; any other adapter state, including turning on or off, gives ERROR_REQUEST.
         */
        public int btConnect() {
            int output;
            if (mBTAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                MAIN_ACTIVITY.startActivity(enableBtIntent);
                output = BluetoothConstants.NO_ERROR;
            } else {
                output = BluetoothConstants.ERROR_REQUEST;
            }
            return output;
        }

        /**
         * Turns the adapter off without asking the user, and only when it is fully on;
         * discoveryReceiver then sets BLUETOOTH_OFF when STATE_OFF arrives.
         */
        public int btDisconnect() {
            int output;
            if (mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {
                mBTAdapter.disable();    //direct shutdown
                output = BluetoothConstants.NO_ERROR;
            } else {
                output = BluetoothConstants.ERROR_REQUEST;
            }
            return output;
        }

        /**
         * Starts a scan unless one is running; found devices come back as DEVICE_FOUND broadcasts
         * from discoveryReceiver, and serviceStatus becomes SCANNING_ON here whatever it was.
         */
        public int startDiscovery() {
            int output;
            if (mBTAdapter.isDiscovering()) {
                output = BluetoothConstants.ERROR_REQUEST;
            } else {
                mBTAdapter.startDiscovery();
                serviceStatus = SCANNING_ON;
                output = BluetoothConstants.NO_ERROR;
            }
            return output;
        }

        /**
         * A successful cancel leaves serviceStatus alone, since the DISCOVERY_FINISHED broadcast
         * that follows resets it in discoveryReceiver; a refused cancel sets SCANNING_ON and
         * returns DISCOVERY_STOP_ERROR, and no running scan gives ERROR_REQUEST.
         */
        public int stopDiscovery() {
            int output;
            if (mBTAdapter.isDiscovering()) {
                if (!mBTAdapter.cancelDiscovery()) {
                    // Bluetooth non attivo
                    serviceStatus = SCANNING_ON;
                    output = BluetoothConstants.DISCOVERY_STOP_ERROR;
                } else {
                    output = BluetoothConstants.NO_ERROR;
                }
            } else {
                // Discovery già spento
                output = BluetoothConstants.ERROR_REQUEST;
            }
            return output;
        }

        /**
         * Returns the adapter's bonded devices with no serviceStatus check.
         */
        public Set<BluetoothDevice> getPairedDevices() {
            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
            return pairedDevices;
        }

        /**
         * Chooses the first connection step from serviceStatus. Example: BLUETOOTH_ON opens
         * DeviceListActivity for result and returns NO_ERROR, BLUETOOTH_OFF gives
         * ERROR_CONNECTION, CONNECTION_ON or TRANSFER_DATA give ERROR_TRANSMISSION, and
         * SCANNING_ON, CONNECTING_ON or BLUETOOTH_ABSENT match no branch and return NO_ERROR
         * without doing anything.
         */
        public int connectDevice(){
            int output = BluetoothConstants.NO_ERROR;
            Log.d(TAG, "Service status: " + serviceStatus);

            if (serviceStatus == BLUETOOTH_OFF) {
                output = BluetoothConstants.ERROR_CONNECTION;
            }

            //if bluetooth is on we start up the DeviceListActivity to choose the device to connect
            if (serviceStatus == BLUETOOTH_ON) {
                Intent activityDeviceIntent = new Intent(MAIN_ACTIVITY, DeviceListActivity.class);
                MAIN_ACTIVITY.startActivityForResult(activityDeviceIntent, CONNECTION_REQUEST);
                output = BluetoothConstants.NO_ERROR;
            }

            if (serviceStatus == CONNECTION_ON || serviceStatus == TRANSFER_DATA) {
                output = BluetoothConstants.ERROR_TRANSMISSION;
            }

            return output;
        }

        /**
         * Starts connecting on a worker thread; the outcome arrives later as a DEVICE_CONNECTED or
         * DEVICE_NOT_CONNECTED broadcast from ConnectThread.
         */
        public void connectDevice(String address, String name) {
            serviceStatus = CONNECTING_ON;
            //prima di connetere al device interrompiamo la ricerca
            stopDiscovery();

            // mDevice has to be set before startConnection, because the ConnectThread constructor
            // creates its socket from it.
            mDevice = mBTAdapter.getRemoteDevice(address);

            // startConnection first runs stopConnection; if an earlier ConnectThread is still
            // referenced, as it is after any successful connect, its cancel sets serviceStatus to
            // BLUETOOTH_ON and broadcasts DEVICE_DISCONNECTED, replacing the CONNECTING_ON set
            // above.
            mConnection.startConnection();

            // Stored after the thread has started; the thread reads them only after at least one
            // 1500 ms sleep, when it reports success.
            deviceName = name;
            deviceAddress = address;
        }

        /**
         * CONNECTING_ON, CONNECTION_ON and TRANSFER_DATA stop the connection and return NO_ERROR;
         * BLUETOOTH_ON still stops any leftover threads but returns ERROR_CONNECTION,
         * BLUETOOTH_OFF does nothing and returns ERROR_CONNECTION, and SCANNING_ON or
         * BLUETOOTH_ABSENT match no case and return NO_ERROR.
         */
        public int disconnectDevice() {
            int output = BluetoothConstants.NO_ERROR;
            Log.d("cancel_connection", "service status disconnect device " + serviceStatus);
            switch (serviceStatus) {
                case CONNECTING_ON:
                    //disconnect from command
                    output = BluetoothConstants.NO_ERROR;
                    if (mConnection != null) {
                        mConnection.stopConnection();
                    }
                    break;

                case CONNECTION_ON:
                    //disconnect from command

                    if (mConnection != null) {
                        mConnection.stopConnection();
                    }

                    output = BluetoothConstants.NO_ERROR;

                    break;


                case TRANSFER_DATA:
                    if (mConnection != null) {
                        mConnection.stopConnection();
                    }

                    output = BluetoothConstants.NO_ERROR;

                    break;

                case BLUETOOTH_OFF:
                    output = BluetoothConstants.ERROR_CONNECTION;
                    break;

                case BLUETOOTH_ON:
                    if (mConnection != null) {
                        mConnection.stopConnection();
                    }
                    output = BluetoothConstants.ERROR_CONNECTION;
                    break;

            }

            return output;
        }

        /**
         * Only CONNECTION_ON starts the reading thread, whose constructor sets TRANSFER_DATA at
         * once, so a second call returns ERROR_TRANSMISSION. That success path and any status not
         * named here return the initial 0 rather than an explicit BluetoothConstants code.
         */
        public int startTransmission() {
            int output = 0;

            if (serviceStatus == BLUETOOTH_ON || serviceStatus == BLUETOOTH_OFF)
                output = BluetoothConstants.ERROR_CONNECTION;

            if (serviceStatus == TRANSFER_DATA)
                output = BluetoothConstants.ERROR_TRANSMISSION;

            if (serviceStatus == CONNECTION_ON)
                mConnection.startDataTransfer();

            return output;

        }

        /**
         * Maps the internal code to its public STATUS_ constant; BLUETOOTH_ABSENT or any unlisted
         * value keeps the STATUS_NOT_CONNECTED default.
         */
        public int getServiceStatus(){
            int output = BluetoothConstants.STATUS_NOT_CONNECTED;
            if (serviceStatus == CONNECTION_ON)
                output = BluetoothConstants.STATUS_CONNECTED;

            if (serviceStatus == TRANSFER_DATA)
                output = BluetoothConstants.STATUS_TRANSFER_DATA;

            if (serviceStatus == BLUETOOTH_ON)
                output = BluetoothConstants.STATUS_NOT_CONNECTED;

            if (serviceStatus == BLUETOOTH_OFF)
                output = BluetoothConstants.STATUS_BLUETOOTH_OFF;

            if (serviceStatus == SCANNING_ON)
                output = BluetoothConstants.STATUS_SCANNING_ON;

            if (serviceStatus == CONNECTING_ON)
                output = BluetoothConstants.STATUS_CONNECTING_ON;

            return output;
        }

        /**
         * Re-reads the adapter through checkBTexists. Example: with Bluetooth enabled,
         * CONNECTION_ON is kept, while TRANSFER_DATA, SCANNING_ON or CONNECTING_ON become
         * BLUETOOTH_ON.
         */
        public void resetServiceStatus(){
            serviceStatus = checkBTexists();
        }

        /**
         * BLUETOOTH_ON and BLUETOOTH_OFF give ERROR_CONNECTION, and CONNECTION_ON gives
         * ERROR_TRANSMISSION because the socket streams are opened only by DataTransferThread
         * after startTransmission. Any other state passes the bytes to Connection.sendBT, which
         * drops them if no transfer thread exists, yet NO_ERROR is still returned.
         */
        public int sendMessage(String message) {
            int output;
            if (serviceStatus != BLUETOOTH_ON && serviceStatus != BLUETOOTH_OFF) {
                if (serviceStatus == CONNECTION_ON) {
                    output = BluetoothConstants.ERROR_TRANSMISSION;
                } else {
                    // Get the message bytes and tell the connection to write
                    byte[] messageByte = message.getBytes();
                    mConnection.sendBT(messageByte);
                    output = BluetoothConstants.NO_ERROR;
                }
            } else {
                output = BluetoothConstants.ERROR_CONNECTION;
            }
            return output;
        }

        /**
         * Same state rules as sendMessage, for raw bytes; the write happens on the calling thread
         * and its real outcome arrives as a MSG_SENT or MSG_SENT_ERROR broadcast, while NO_ERROR
         * only means the bytes were handed on.
         */
        public int sendBT(byte[] messageByte){
            int output;
            if (serviceStatus != BLUETOOTH_ON && serviceStatus != BLUETOOTH_OFF) {
                if (serviceStatus == CONNECTION_ON) {
                    output = BluetoothConstants.ERROR_TRANSMISSION;
                } else {
                    Log.d(TAG,"effective send: " + new String(messageByte));
                    mConnection.sendBT(messageByte);
                    output = BluetoothConstants.NO_ERROR;
                }
            } else {
                output = BluetoothConstants.ERROR_CONNECTION;
            }
            return output;
        }

        /**
         * Always returns null; incoming data goes to Parser inside DataTransferThread instead.
         */
        public byte[] readStream() {
            return null;
        }
    }


    /**
     * Sets up the adapter state and receivers, then keeps the service in the foreground with a
     * notification the user can't clear; startForeground needs a non-zero id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initializeService();
        Notification note = new Notification();
        note.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(42, note);
    }
    public BluetoothService() {

    }

    /**
     * unregisterReceiver removes every filter registered for discoveryReceiver, and the connection
     * threads are stopped before mConnection is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        intent = new Intent("SERVICE_DISCONNECTED");
        sendBroadcast(intent);
        unregisterReceiver(discoveryReceiver);
        if (mConnection != null) {
            mConnection.stopConnection();
            mConnection = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Must run before btConnect or connectDevice(), which launch activities from the stored
     * reference.
     */
    public static void setMainActivity(Activity mActivity) {
        MAIN_ACTIVITY = mActivity;
    }

    /**
     * Order matters: serviceStatus gets a value before checkBTexists reads it, mConnection exists
     * before onBind can hand out the binder, and SERVICE_CONNECTED is sent only after all seven
     * actions are registered.
     */
    private void initializeService() {

        // checkBTexists compares the current status with CONNECTION_ON, so it is given a defined
        // value first.
        serviceStatus = BLUETOOTH_OFF;
        //here we check Bluetooth chip presence and state
        serviceStatus = checkBTexists();

        //here we initialize the inner connection class
        mConnection = new Connection();

        //here we register the receiver for the bluetooth broadcasts
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same discoveryReceiver is registered once per action; onReceive tells them apart by
        // the Intent action.
        registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has started
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when BT adaper changes
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);



        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        registerReceiver(discoveryReceiver, filter);

        //bluetooth connected status
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(discoveryReceiver, filter);


        intent = new Intent("SERVICE_CONNECTED");
        sendBroadcast(intent);
    }

    /**
     * Refreshes mBTAdapter and returns the status for its state. Example: no adapter gives
     * BLUETOOTH_ABSENT plus a BLUETOOTH_ABSENT broadcast, a disabled one gives BLUETOOTH_OFF, and
     * an enabled one gives BLUETOOTH_ON unless serviceStatus is CONNECTION_ON, where the initial
     * CONNECTION_ON is returned unchanged.
     */
    private int checkBTexists() {
        int status = CONNECTION_ON;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBTAdapter == null) {
            // Bluetooth non esiste
            intent = new Intent("BLUETOOTH_ABSENT");
            sendBroadcast(intent);
            status = BLUETOOTH_ABSENT;

        } else if (!mBTAdapter.isEnabled()) {
            // Bluetooth spento
            status = BLUETOOTH_OFF;
        } else {
            //Bluetooth on, a running connection keeps its status
            if (serviceStatus != CONNECTION_ON) {
                status = BLUETOOTH_ON;
            }
        }
        return status;
    }

    /**
     * Owns the socket, its streams and the two worker threads; the binder and discoveryReceiver
     * drive it, while the threads update serviceStatus and broadcast progress.
     */
    private class Connection {
        String TAG = "BluetoothService";

        /**
         * Replaced on each retry in ConnectThread.run and closed by either thread's cancel.
         */
        private BluetoothSocket mSocket = null;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;
        /**
         * Volatile because the connect thread checks it between retries: cancel sets it to null
         * and startConnection replaces it, and either change makes a running attempt give up at
         * its next check.
         */
        private volatile ConnectThread mConnectThread = null;
        private DataTransferThread mDataTransferThread = null;

        /**
         * Cancels anything still running before a new attempt; the new thread's constructor
         * creates the socket synchronously from mDevice.
         */
        private void startConnection() {
            stopConnection();
            mConnectThread = new ConnectThread();
            mConnectThread.start();
        }

        //if disconnection for some reason is called, mConnectThread and mDataTransferThread
        //will be cancelled in order to close the connection
        private void stopConnection() {
            // DataTransferThread.cancel closes the streams and socket but leaves serviceStatus
            // alone; the ConnectThread.cancel that follows closes the socket again, resets
            // serviceStatus to BLUETOOTH_ON and broadcasts DEVICE_DISCONNECTED.
            if (mDataTransferThread != null)
                mDataTransferThread.cancel();
            if (mConnectThread != null)
                mConnectThread.cancel();
        }

        /**
         * Called from startTransmission in CONNECTION_ON; the constructor switches serviceStatus
         * to TRANSFER_DATA before the thread starts.
         */
        private void startDataTransfer() {
            mDataTransferThread = new DataTransferThread();
            mDataTransferThread.start();
        }

        /**
         * Drops the bytes without notice if no transfer thread exists or the array is null or
         * empty.
         */
        private void sendBT(byte[] value) {
            if (mDataTransferThread != null && value != null && value.length > 0) {
                mDataTransferThread.send(value);
            }
        }


        /**
         * Initiating the connection with the bluetooth device through an RFCOMM socket on port 1.
         */
        private class ConnectThread extends Thread {

            /**
             *Create a BluetoothSocket for the given BluetoothDevice, mSocket will be the socket on the port 1
             */
            private ConnectThread() {
                // On any reflection failure the error is only logged and mSocket becomes null.
                BluetoothSocket tmp = null;

                //utilizziamo la reflection per la creazione del socket sulla porta desiderata

                try {
                    // createRfcommSocket(int) is not part of the public BluetoothDevice API, so it
                    // is reached by reflection; it opens the socket on fixed RFCOMM channel 1.
                    Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    tmp = (BluetoothSocket) m.invoke(mDevice, 1); //port 1

                } catch (Exception e) {
                    if (D) Log.d(TAG, "create() failed", e);
                }

                mSocket = tmp;
            }

            public void run() {
                // connectOk stays true on success and becomes false only when all three connect
                // attempts fail.
                boolean connectOk = true;
                // an already open socket is closed first, failures here are ignored
                try {

                    if (mSocket.isConnected()) {
                        mSocket.close();
                    }
                } catch (NoSuchMethodError e) {
                } catch (Exception e) {
                }

                try {
                    // Up to three attempts are made: this one, then two more, each on a fresh
                    // socket after 1500 ms, unless the connection was cancelled meanwhile.
                    mSocket.connect();
                } catch (IOException e) {
                    try {

                        //lancio errore, procedo con la creazione nuovamente del socket(non posso utilizzare il metodo connect su un socket usato altrimenti ci sono errori)

                        mSocket.close();
                        Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        mSocket = (BluetoothSocket) m.invoke(mDevice, 1); //port 1

                        //prima di farmi un'altra volta la connessione faccio un po' dormire il tutto...
                        try {
                            sleep(1500);
                        } catch (InterruptedException ex) {
                        }


                        // mConnectThread differs from this after cancel or after startConnection
                        // replaced this thread; the throw lands in the next handler, which still
                        // sleeps another 1500 ms before its own check fails and connectOk becomes
                        // false.
                        if (mConnectThread != this) throw new IOException("connection cancelled");
                        mSocket.connect();
                    } catch (Exception e1) {
                        //secondo e ultimo tentativo con un nuovo socket
                        try {
                            mSocket.close();
                            Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                            mSocket = (BluetoothSocket) m.invoke(mDevice, 1); //port 1

                            try {
                                sleep(1500);
                            } catch (InterruptedException ex) {
                            }

                            if (mConnectThread != this) throw new IOException("connection cancelled");
                            mSocket.connect();

                        } catch (Exception er3) {
                            connectOk = false;
                            Log.e(TAG, "Errore durante la creazione di RfCommSocket", er3);
                        }


                    }
                }


                // This pause runs on every path, so the result is reported at least 1500 ms after
                // the last attempt; example: a failed first connect and a successful retry cost
                // 3000 ms of sleeps plus connect time.
                try {
                    sleep(1500);
                } catch (InterruptedException e) {
                }

                // Success needs isConnected as well as connectOk. No data flows yet;
                // startTransmission has to start DataTransferThread.
                if (!connectOk || !mSocket.isConnected()) {
                    // Failure only broadcasts and clears the AppModel flag; serviceStatus is not
                    // changed here.
                    intent = new Intent("DEVICE_NOT_CONNECTED");
                    sendBroadcast(intent);
                    AppModel.instance().setBTState(false);
                } else {
                    Log.d("cancel_connection", "CONNECTION WILL BE CALLED");
                    Log.d("cancel_connection", "socked connected: " + mSocket.isConnected());
                    Log.d("cancel_connection", "service status: " + serviceStatus);

                    //aggiorno lo stato del servizio
                    serviceStatus = CONNECTION_ON;


                    //INVIO IL NOME DEL DISPOSITIVO CONNESSO
                    intent = new Intent("DEVICE_CONNECTED");
                    intent.putExtra("EXTRA_DEVICE_ADDRESS", deviceAddress);
                    intent.putExtra("EXTRA_DEVICE_NAME", deviceName);
                    sendBroadcast(intent);
                    AppModel.instance().setBTState(true);
                }
            }

            /**
             * Closing the socket also aborts a connect call blocked in run with an IOException; if
             * the close fails, DEVICE_DISCONNECT_UNABLE is broadcast and mConnectThread and
             * serviceStatus stay as they were.
             */
            private void cancel() {
                Log.d("cancel_connection", "CANCEL CALLED");
                try {
                    mSocket.close();
                } catch (IOException e) {
                    intent = new Intent("DEVICE_DISCONNECT_UNABLE");
                    sendBroadcast(intent);
                    return;
                }
                // Clearing the field is what run's retry checks treat as cancellation.
                mConnectThread = null;
                serviceStatus = BLUETOOTH_ON;
                intent = new Intent("DEVICE_DISCONNECTED");
                intent.putExtra("EXTRA_DEVICE_NAME", deviceName);
                sendBroadcast(intent);
                AppModel.instance().setBTState(false);
            }

        }

        /**
         * After the connection is established, the thread opens the socket streams and passes the incoming data to the parser
         */
        private class DataTransferThread extends Thread {
            /**
             * Set on the thread that calls startDataTransfer, so the status changes before run
             * begins.
             */
            private DataTransferThread() {
                serviceStatus = TRANSFER_DATA;

            }

            /**
             * If the streams can't be obtained, the thread ends with serviceStatus still
             * TRANSFER_DATA and no broadcast beyond TRANSFER_DATA_START.
             */
            public void run() {


                if (D) Log.d(TAG + "CAN", "1-DatatransferThread: started");

                InputStream tmpIn = null;
                OutputStream tmpOut = null;

                //STARTED BT DATA TRANSFER

                intent = new Intent("TRANSFER_DATA_START");
                sendBroadcast(intent);


                try {
                    if (D)
                        Log.d(TAG + "CAN", "2-DatatransferThread: opening socket");

                    tmpIn = mSocket.getInputStream();
                    tmpOut = mSocket.getOutputStream();
                } catch (IOException e) {
                    if (D)
                        Log.d(TAG + "CAN", "3-DatatransferThread: Exception opening socket");
                    return;

                }

                // Kept in fields so send, which runs on callers' threads, and cancel can use them.
                mmInStream = tmpIn;
                mmOutStream = tmpOut;

                // Each read takes at most 1024 bytes; a message split across reads is joined
                // through coda.
                byte[] buffer = new byte[1024];

                int bytes;
                String data;
                // coda holds an incomplete message from the previous read; stringheDaScartare
                // counts skipped messages.
                String coda = "";
                Parser par = new Parser();
                int stringheDaScartare = 0;

                // tutto è basato su questo ciclo
                while (true) {
                    try {
                        // read blocks until bytes arrive; closing the stream in cancel makes it
                        // throw IOException, which ends the loop.
                        bytes = mmInStream.read(buffer);
                        // data stores the buffer in a string
                        data = new String(buffer, 0, bytes);
                        data = coda + data;
                        Log.d(TAG, "coda: " + coda);
                        coda = "";
                        // Text before the first '$' is dropped, and a read with no '$' at all is
                        // discarded, along with any coda it was joined to, since coda was already
                        // cleared.
                        if (data.indexOf('$') >= 0) {
                            data = data.substring(data.indexOf('$'));

                            // each message is 57 characters long and starts with '$';
                            // the first three messages are discarded, an incomplete one is kept for the next read
                            while (data.indexOf('$') >= 0) {
                                // Example with 57-character messages: 130 characters after
                                // trimming give two messages, and the remaining 16 are kept in
                                // coda only if they contain a '$'; otherwise the inner loop ends
                                // and they are dropped.
                                if (data.length() >= Parser.COMMUNICATION_PROTOCOL_STRING_LENGTH) {
                                    // substring(indexOf('$'), 57) ends at index 57 of the current
                                    // data, so a chunk that doesn't begin with '$' yields fewer
                                    // than 57 characters.
                                    String dataSingle = data.substring(data.indexOf('$'), Parser.COMMUNICATION_PROTOCOL_STRING_LENGTH);
                                    data = data.substring(Parser.COMMUNICATION_PROTOCOL_STRING_LENGTH);
                                    if (stringheDaScartare > 2) {
                                        Log.d(TAG, "Stringa da parsare: " + dataSingle);
                                        par.parseMessages(dataSingle);
                                    } else {
                                        Log.d(TAG, "Stringa scartata (" + stringheDaScartare + "/2): " + dataSingle);
                                        stringheDaScartare++;
                                    }
                                } else {
                                    coda = data;
                                    data = "";
                                }
                            }
                        }

                        if (D) Log.d("BT Service", "bytes count: " + Integer.toString(bytes));
                    } catch (IOException e) {
                        break;
                    } catch (Exception e2) {
                        // Any other exception, such as one thrown inside Parser, is printed and
                        // the loop keeps reading.
                        e2.printStackTrace();
                    }
                }
            }

            /**
             * Closes input, output and socket in that order; closing the input ends run's blocked
             * read. If a close fails, the later ones are skipped, DEVICE_DISCONNECT_UNABLE is
             * broadcast and mDataTransferThread stays set.
             */
            private void cancel() {
                try {
                    mmInStream.close();
                    mmOutStream.close();
                    mSocket.close();
                } catch (IOException e) {
                    intent = new Intent("DEVICE_DISCONNECT_UNABLE");
                    sendBroadcast(intent);
                    return;
                }
                // Once cleared, Connection.sendBT ignores further writes.
                mDataTransferThread = null;
            }

            /**
             * Runs on the caller's thread, not this one, writing and flushing straight to the
             * socket output stream.
             */
            private void send(byte[] buffer) {
                try {

                    mmOutStream.write(buffer);
                    mmOutStream.flush();
                    intent = new Intent("MSG_SENT");
                    sendBroadcast(intent);
                } catch (IOException e) {
                    intent = new Intent("MSG_SENT_ERROR");
                    sendBroadcast(intent);
                }
            }


        }


    }

    //BLUETOOTH RECEIVER
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // Turns system Bluetooth broadcasts into the app's own action strings and keeps
        // serviceStatus in step with the adapter and scans.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Intent myIntent = new Intent("DEVICE_FOUND");
                myIntent.putExtra("EXTRA_DEVICE_NAME", device.getName());
                myIntent.putExtra("EXTRA_DEVICE_ADDRESS", device.getAddress());
                myIntent.putExtra("EXTRA_DEVICE_BONDED", (device.getBondState() == BluetoothDevice.BOND_BONDED));
                sendBroadcast(myIntent);

                // When discovery starts
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Overwrites serviceStatus, connecting included, but not a connection that is up
                // (any app may start a scan).
                if (serviceStatus != CONNECTION_ON && serviceStatus != TRANSFER_DATA)
                    serviceStatus = SCANNING_ON;
                Intent myIntent = new Intent("BEGIN_SCAN");
                sendBroadcast(myIntent);

                // When discovery finishes
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Sets BLUETOOTH_ON, unless a connection is up.
                if (serviceStatus != CONNECTION_ON && serviceStatus != TRANSFER_DATA)
                    serviceStatus = BLUETOOTH_ON;
                Intent myIntent = new Intent("END_SCAN");
                sendBroadcast(myIntent);

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to 0, which matches neither STATE_OFF nor STATE_ON, and
                // the turning-on and turning-off states are ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                // STATE_OFF replaces any status, a live connection included, without stopping the
                // connection threads.
                if (state == BluetoothAdapter.STATE_OFF) {
                    serviceStatus = BLUETOOTH_OFF;
                    Intent myIntent = new Intent("BLUETOOTH_OFF");
                    sendBroadcast(myIntent);

                }
                if (state == BluetoothAdapter.STATE_ON) {
                    serviceStatus = BLUETOOTH_ON;
                    Intent myIntent = new Intent("BLUETOOTH_ON");
                    sendBroadcast(myIntent);
                }

            }


            // Matches only the ACL link of the device last connected (mDevice), and calls
            // disconnectDevice on AppModel.mService.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && mDevice != null && mDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                AppModel.instance().setBTState(false);
                AppModel.mService.disconnectDevice();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            }
        }
    };
}
