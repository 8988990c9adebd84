package it.zalvanex.bikeplus.bluetooth.protocol;

import android.util.Log;

import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.util.CRCUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Commander {
	private static final String		TAG	= "COMMANDER";

	/**
	 * Waiting between calibration request and back to service mode: 35
	 * seconds.
	 */
	public static final int			CALIBRATION_SLEEP	= 35;

	public static final int			FACTORY_RESET_SLEEP	= 20;

	public static final int			SAVE_VALUES_SLEEP		= 2;

	/**
	 * Contains the BT messages to send
	 */
	private static List<byte[]>		dataQueue					= null;

	/**
	 * The timer to send commands with a delay
	 */
	private static Timer				sendCommandWithDelay		= null;

	/**
	 * The queue priority (to manage if the message will be pushed in the
	 * beginning (or end) of the queue)
	 */
	public enum QueuePriority {
		NORMAL, HIGH;
	}

	/**
	 * The minimum sleep time in milliseconds between two commands sent from
	 * the queue
	 */
	private static final int			MINIMUM_SLEEP_TIME_BETWEEN_TWO_COMMANDS	= 150;

	public static final int	BIKEPLUS = 0;
	public static final int PEDELEC = 1;
	public static final int EOL = 2;

	private static int lastMinutesToLock = -1;

	public static String MAC_ADDRESS = "";
	public static String NAME = "";

	public static Timer enableCommunicationTimer = null;

	public static synchronized void clearQueue(){
		if(dataQueue != null){
			dataQueue.clear();
		}
	}


	private static final int DELAY_TO_CHECK_ENABLE_COMMUNICATION = 2000;

	public static void enableCommunication(Boolean enable){
		clearQueue();
		if(enable){
			//fare poll fino a quando non arriva risposta dalla bici (al massimo 3 tentativi)
			ArrayList<String> lista = new ArrayList<String>();
			lista.add("SERV_9");
			lista.add("_ENABLE_COMMUN");
			sendCommandsWithPriority(lista, QueuePriority.HIGH);

			DataModel.someDataArrived = false;

			//avvio timer che tenta l'abilitazione della comunicazione
			cancelEnableCommunication();
			enableCommunicationTimer = new Timer();
			enableCommunicationTimer.schedule(new TimerTask() {
				private int tentatives = 0;
				@Override
				public void run() {
					Log.d("enableCommunication", "1");
					if(!DataModel.someDataArrived && tentatives < 3){
						Log.d("enableCommunication", "3 someDataArrived: " + DataModel.someDataArrived + ",tentatives: " + tentatives);
						//riprovo se tornare ad inviare il comando
						tentatives++;

						clearQueue();

						ArrayList<String> lista = new ArrayList<String>();
						lista.add("SERV_9");
						lista.add("_ENABLE_COMMUN");
						sendCommandsWithPriority(lista, QueuePriority.HIGH);

					}else{
						Log.d("enableCommunication", "2 someDataArrived: " + DataModel.someDataArrived + ",tentatives: " + tentatives);
						//arrivato risposta dalla bici o ho finito di tentare di abilitare la comunicazione
						this.cancel();
					}
				}
			}, DELAY_TO_CHECK_ENABLE_COMMUNICATION,DELAY_TO_CHECK_ENABLE_COMMUNICATION);
		}else{
			cancelEnableCommunication();
			sendCommandWithPriority("_DISABLE_COMMUN", QueuePriority.HIGH);
		}
	}

	public static void cancelEnableCommunication(){
		if(enableCommunicationTimer!=null){
			enableCommunicationTimer.cancel();
			enableCommunicationTimer = null;
		}
	}


	public static void enterNormalMode() {
		sendCommandWithPriority("SERV_0", QueuePriority.HIGH);
	}

	/**
	 * Request for entering in the "Service Mode"
	 */
	public static void enterService() {
		sendCommandWithPriority("SERV_1", QueuePriority.HIGH);
	}

	/**
	 * Request for entering in the "Change Param" mode
	 */
	public static void enterChangeParam() {
		sendCommandWithPriority("SERV_2", QueuePriority.HIGH);
	}

	public static void enterCalibration() {
		sendCommandWithPriority("SERV_3", QueuePriority.HIGH);
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				//dopo un certo tempo deve uscire dalla calibrazione e andare in service con un comando
				sendCommandWithPriority("SERV_1", QueuePriority.HIGH);
			}
		}, CALIBRATION_SLEEP * 1000);
	}

	public static void bikeMode(){
		sendCommandWithPriority("BIKE_0", QueuePriority.HIGH);
	}

	public static void bikePlusMode(){
		sendCommandWithPriority("BIKE_1", QueuePriority.HIGH);
	}

	public static void pedelecMode(){
		sendCommandWithPriority("BIKE_2", QueuePriority.HIGH);
	}


	public static void changeBikeMode(int mode){
		sendCommandWithPriority("BIKE_" + mode, QueuePriority.HIGH);

		if(AppModel.DEBUG_GUI){
			if(DemoModeService.instance().demoThread()!=null){
				DemoModeService.instance().demoThread().setBikeMode(mode);
			}
		}
	}

	public static void disableBike(){
		changeBikeMode(0);
	}


	public static void resetKm(){
		sendCommandWithPriority("RESET_KM", QueuePriority.HIGH);
	}


	public static void factoryReset() {
		AppModel.instance().setMustSendSayAppIsAlive(false);
		sendCommandWithPriority("BT_NAME", QueuePriority.HIGH);
	}

	public static void sayAppAlive() {
		sendCommand("SERV_9");
	}

	public static void sendAck() {
		sendCommand("");
	}

	/**
	 * The function to call to send values to set
	 * 
	 * @param type
	 *            the type to send
	 * @param values
	 *            the values to send
	 */
	public static void sendValuesEffective(int type, int[] values) {
		String toSend = encapsulateValues(type, values);
		ArrayList<String> commands = new ArrayList<String>();

		commands.add(toSend);	
		commands.add("SERV_2");
		sendCommandsWithPriority(commands, QueuePriority.HIGH);

		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				//dopo un certo tempo deve uscire dal setting e andare in service e poi in normal mode
				ArrayList<String> commands = new ArrayList<String>();
				commands.add("SERV_1");
				commands.add("SERV_0");
				sendCommandsWithPriority(commands, QueuePriority.HIGH);
			}
		}, SAVE_VALUES_SLEEP * 1000);
	}

	public static void requestBikeLock(int minutes){

		String min = "" + minutes;

		if(minutes < 1000){
			min = "0" + minutes;
		}

		if(minutes < 100){
			min = "00" + minutes;
		}

		if(minutes < 10){
			min = "000" + minutes;
		}

		String command = "SERV_4_" + min;
		lastMinutesToLock = minutes;

		Log.d(TAG, "request Bike Lock command: " + command);

		sendCommandWithPriority(command, QueuePriority.HIGH);
	}

	//TRY TO LOCK THE BIKE

	public static void lockBike(){
		sendCommandWithPriority("SERV_5", QueuePriority.HIGH);
	}


	public static void unlockBike(){
		sendCommandWithPriority("SERV_6", QueuePriority.HIGH);
	}






	public static void exitServiceFromLock() {
		sendCommandWithPriority("SERV_A", QueuePriority.HIGH);
	}

	public static void registerPin(String pin){
		String pinhex = "";
		for(int i = 0 ; i < (4-pin.length()); i++){
			pinhex += "0";
		}
		pinhex += pin;

		pin = pinhex;
		sendCommandWithPriority("SERV_8" + pin, QueuePriority.HIGH);
	}//SERV_8<pin di 4 cifre>

	public static void sendPinForAuthentication(String pin){
		String pinhex = "";
		for(int i = 0 ; i < (4-pin.length()); i++){
			pinhex += "0";
		}
		pinhex += pin;
		

		pin = pinhex;
		sendCommandWithPriority("SERV_7" + pin, QueuePriority.HIGH);
	}



	public static void registerBikeName(String bikeName){
		String command = "SERV_B" + bikeName + ";";
		sendCommandWithPriority(command, QueuePriority.HIGH);
	}

	public static void tellsTheBikeThatIsServerRegistered(){
		sendCommandWithPriority("SERV_C", QueuePriority.HIGH);
	}


	//PRIVATE METHODS

	/**
	 * A method that generates a string with the values contained in the input array
	 * 
	 * @param type the type of request
	 * @param values the array of values
	 * @return the string with values encapsulated
	 */
	private static String encapsulateValues(int type, int[] values) {
		String init = "";
		int indexMax = 10;
		
		switch (type) {	
		case BIKEPLUS:	//BIKEPLUS
			init = "";
			indexMax = 10;
			break;
		case PEDELEC:
			init = "";
			indexMax = 10;
			break;
		case EOL:
			init = "";
			indexMax = 5;
			break;
		}

		String msg = "";
		
		for(int i=0; i<indexMax; i++){
			if(i<values.length){
				msg += String.format("", values[i]);	
			}else{
				msg+="000";
			}			
		}

		return init+msg;
	}
	
	/**
	 * Send the command specified (with normal priority)
	 * 
	 * @param command the command to send
	 */
	private static void sendCommand(String command){
		sendCommandWithPriority(command, QueuePriority.NORMAL);
	}
	
	/**
	 * Send the command specified with the specified priority
	 * 
	 * @param command the command to send
	 * @param priority the priority
	 */
	private static void sendCommandWithPriority(String command, QueuePriority priority){
		List<String> tmplist = new ArrayList<String>();
		tmplist.add(command);
		sendCommandsWithPriority(tmplist, priority);
	}
	
	/**
	 * Send the list of command specified with the specified priority
	 * 
	 * @param commands the commands to send
	 * @param priority the priority to use
	 */
	private static synchronized void sendCommandsWithPriority(List<String>commands, QueuePriority priority){

		//inverto la lista dei comandi per eseguire prima quello in posizione 0
		Collections.reverse(commands);

		for (Iterator<String> iterator = commands.iterator(); iterator.hasNext();) {
			String command = iterator.next();

			Log.d("PREP_CMD", "[1] Command to send (msg): '" + command + "'");
			
			byte[] tosend = createCommand(command);
			Log.d("PREP_CMD", "[2] Complete string to send (init+msg+crc+end): '" + new String(tosend) + "'");
			
			//padding
			tosend=padding(tosend,43);
			Log.d("PREP_CMD", "[3] Complete string to send with padding(init+msg+crc+end+padding): '" + new String(tosend) + "'");
			
			//inserisco i dati in coda nella posizione indicata in modo
			//da controllare meglio l'ordine d'invio
			if (dataQueue == null) {
				dataQueue = new ArrayList<byte[]>();
			}

			switch (priority) {
			case NORMAL:
				dataQueue.add(tosend);
				break;
			case HIGH:
				dataQueue.add(0, tosend);
				break;
			default:
				;
			break;
			}
		}


		//viene avviato il timer per l'invio dei dati e il tutto è comandato dal timer
		if (sendCommandWithDelay == null) {
			sendCommandWithDelay = new Timer();

			Log.d("BT_QUEUE", "NEW TIMER CREATION");


			sendCommandWithDelay.schedule(new TimerTask() {
				@Override
				public void run() {
					sendCommandFromQueue();
				}
			}, 0, MINIMUM_SLEEP_TIME_BETWEEN_TWO_COMMANDS);
		}

	}



	/**
	 * Send the first command contained in {@link #dataQueue}
	 */
	private static synchronized void sendCommandFromQueue() {
		if (dataQueue != null && dataQueue.size() > 0) {
			try {

				Log.d("BT_QUEUE", "--- Actual queue start");
				for (int i = 0; i < dataQueue.size(); i++) {
					Log.d("BT_QUEUE", "--- queue[" + i + "]: " + new String(dataQueue.get(i)));
				}
				Log.d("BT_QUEUE", "--- end");



				byte[] commandToSend = dataQueue.get(0);
				Log.d("BT_QUEUE", ">> [] send bytes to bt: " + new String(commandToSend));

				if (AppModel.mService != null) {
					AppModel.mService.sendBT(commandToSend);
				}

				if (dataQueue.size() > 0) {
					dataQueue.remove(0);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Format String into byte array, adding the init and end protocol
	 * strings and the CRC
	 * 
	 * @param msg
	 * @return
	 */

	private static byte[] createCommand(String msg) {
		
		String init = "";
		String end = "";
		String tosend = init + msg + CRCUtils.getCRC(init+msg, (init+msg).length()) + end;

		return tosend.getBytes();
	}

	/**
	 * Padding array of bytes to the lenght specified
	 * 
	 * @param in
	 *            input array
	 * @param padding
	 *            integer of the length
	 * @param pad
	 *            byte used for pad
	 * @return
	 */
	private static byte[] padding(byte[] in, int padding, byte pad) {
		byte[] ret = new byte[padding];
		for (int i = 0; i < padding; ++i) {
			if (i < in.length) ret[i] = in[i];
			else
				ret[i] = pad;
		}
		return ret;
	}

	/**
	 * Padding array of bytes to the lenght specified, with pad 0x00
	 * 
	 * @param in
	 * @param padding
	 * @return
	 */
	private static byte[] padding(byte[] in, int padding) {
		return padding(in, padding, (byte) 0x00);
	}

	public static int getLastValueOfMinutesToLock(){
		return lastMinutesToLock;
	}


}
