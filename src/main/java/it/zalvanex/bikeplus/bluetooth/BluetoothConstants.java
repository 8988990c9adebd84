package it.zalvanex.bikeplus.bluetooth;

/**
 * Shared action names, extra keys, status codes and error codes for the Bluetooth layer.
 */
public final class BluetoothConstants {

	/**
	 * Action and extra values are matched as plain strings, so a renamed value must change on both
	 * sides.
	 */
	public static final String	ACTION_BLUETOOTH_ON = "BLUETOOTH_ON";//Bluetooth acceso! 
	public static final String	ACTION_BLUETOOTH_OFF = "BLUETOOTH_OFF";//Bluetooth spento!
	public static final String	ACTION_BLUETOOTH_ABSENT = "BLUETOOTH_ABSENT";//Dispositivo Bluetooth non disponibile
	public static final String	ACTION_DEVICE_FOUND = "DEVICE_FOUND";//Dispositivo trovato
	public static final String	ACTION_SERVICE_CONNECTED = "SERVICE_CONNECTED";//connessione avvenuta
	public static final String	ACTION_SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";//servizio disconnesso
	public static final String	ACTION_MSG_SENT = "MSG_SENT";//il messaggio e' stato inviato correttamente
	public static final String	ACTION_MSG_SENT_ERROR = "MSG_SENT_ERROR";//la trasmissione del messaggio non e' avvenuta correttamente
	public static final String	ACTION_DEVICE_CONNECTED = "DEVICE_CONNECTED";
	public static final String	ACTION_DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED";
	public static final String	ACTION_DEVICE_DISCONNECT_UNABLE = "DEVICE_DISCONNECT_UNABLE";
	public static final String	ACTION_DEVICE_NOT_CONNECTED = "DEVICE_NOT_CONNECTED";
	public static final String	ACTION_TRANSFER_DATA_START = "TRANSFER_DATA_START";
	public static final String	ACTION_TRANSFER_DATA_STOP = "TRANSFER_DATA_STOP";
	public static final String	START_READ_XML = "SRX";	//Inizio lettura xml da bluetooth
	public static final String	END_READ_XML = "ERX";	//fine lettura xml da bluetooth
	/**
	 * Placeholder shown when no value is available.
	 */
	public static final String	NO_VALUE = "-";
	public static final String	ACTION_LOG_DATA_START = "LOG_DATA_START";
	public static final String	ACTION_LOG_DATA_STOP = "LOG_DATA_STOP";
	public static final String	ACTION_MEDIA_MOUNTED = "MEDIA_MOUNTED";
	public static final String	ACTION_MEDIA_UNMOUNTED = "MEDIA_UNMOUNTED";
	public final static String	ACTION_BEGIN_SCAN = "BEGIN_SCAN";
	public final static String	ACTION_END_SCAN = "END_SCAN";
	public final static String	EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
	public final static String	EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
	public final static String	EXTRA_DEVICE_BONDED = "EXTRA_DEVICE_BONDED";
	//Stati connessione
	public static final int STATUS_CONNECTED = 21; //Device connesso!
	/**
	 * Connection states use 21–27.
	 */
	public static final int STATUS_TRANSFER_DATA = 22; //Trasferimento dati in corso
	public static final int STATUS_NOT_CONNECTED = 23; //Device non connesso
	public static final int STATUS_BLUETOOTH_OFF = 24; //Bluetooth non attivo!
	public static final int STATUS_BLUETOOTH_ABSENT = 25; //Dispositivo Bluetooth non supportato
	public static final int STATUS_SCANNING_ON = 26; //Scansione in atto
	public static final int STATUS_CONNECTING_ON = 27; //Connessione in atto

	//Codici d'errore
	public static final int ERROR_TRANSMISSION = 25; //Durante la transmissione si e' riscontrato un errore
	/**
	 * Error codes use 25–31, overlapping the status codes: 25, 26 and 27 also mean
	 * BLUETOOTH_ABSENT, SCANNING_ON and CONNECTING_ON. A bare int cannot tell the two sets apart.
	 */
	public static final int ERROR_SD = 26; //Problema scrittura SD
	public static final int ERROR_CONNECTION = 27; //Impossibile connettersi al dispositivo
	public static final int NO_ERROR = 28; //Nessun errore
	public static final int ERROR_REQUEST = 29; //Errore richiesta inviata al servizio
	public static final int DISCOVERY_STOP_ERROR = 30; //Errore richiesta di stop della scansione
	public static final int DISCOVERY_STOPPED = 31; // Scansione fermata per selezione del device

	//Chiavi degli elementi per l'invio
	public static final String S_BLUETOOTH = "BT";
	/**
	 * Two-letter keys identifying each section of the data being sent.
	 */
	public static final String S_GENERAL = "GE";
	public static final String S_VISUAL = "VI";
	public static final String S_SETTING = "SE";
	public static final String S_ALARM = "AL";
	public static final String S_RULE = "RU";
}
