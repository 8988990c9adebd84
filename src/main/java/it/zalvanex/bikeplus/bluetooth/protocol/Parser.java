/*
 * Decodes a hex-encoded status frame from the bike. parseMessages accepts only strings of at least
 * 57 characters whose CRC check passes. splitString then cuts fixed-width fields at set offsets,
 * scales them to units, expands the two fault words into boolean arrays and pushes everything to
 * DataModel. The public fields keep the last decoded values between calls.
 */
package it.zalvanex.bikeplus.bluetooth.protocol;

import android.util.Log;

import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.util.CRCUtils;
import it.zalvanex.bikeplus.util.MathUtils;

public class Parser {
	
	private static final String TAG = "Parser";
	
	/**
	 * Minimum frame length; the CRC check is given this minus 4, that is 53 characters.
	 */
	public static final int COMMUNICATION_PROTOCOL_STRING_LENGTH = 57;

	public int  soc					 = 0;
	public float slope			 	 = 0;
	public float bikespeed			 = 0;
	public float partialkm			 = 0;
	public float firmwareVersion     = 0;
	public int  motopower			 = 0;
	public int  temperature		     = 0;
	public float totalkm   		     = 0;
	public int  mode                 = 0;
	public int  commandfeedback1     = 0;
	public int  commandfeedback2     = 0;
	public int  commandfeedback3     = 0;			     
	public boolean[] faults1		 = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
	public boolean[] faults2		 = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};

	
	public void parseMessages(String messaggio) {
		//controllo lunghezza messaggio
		if(messaggio.length()>=COMMUNICATION_PROTOCOL_STRING_LENGTH){
			
			//controllo crc del messaggio con crc
            boolean crcres = CRCUtils.checkCRC(messaggio, COMMUNICATION_PROTOCOL_STRING_LENGTH-4);
            
            if (crcres) {
                Log.d(TAG, "CRC Corretto");
                // A malformed hex field throws inside splitString and the exception is only
                // printed, so fields parsed before it are already overwritten but
                // DataModel.setData is never reached for that frame.
                try {
                	//divido messaggio ed estraggo dati
                	splitString(messaggio);
                }catch(Exception er) {
					er.printStackTrace();
				}            
            } else {
                Log.d(TAG, "CRC ERRATO");
            }
		}
	}

	private void splitString(String messaggio) {

		//FORMATO: in esadecimale
		//{Init protocol byte} {SOC%} {SLOPE} {SPEED_Km/h} {Distance_pD} {firmwareVersion} {Peak_Power_of_BikePlus_W} {Heatsink_temp} {Total_Distance_Km} {MODE} {Command_Feedback2Byte} {FAULT 0} {Command_Feedback3Byte} {Command_Feedback4Byte} {CRC} {End protocol byte}
		//messaggio = {init protocol byte}{soc}{slope}{speed}{partialkm}{firmwareVersion}{motopower}{temperature}{totalkm}{mode}{commandfeedback1}{fault}{commandfeedback2}{commandfeedback3}{crc} {end protocol byte}
		String str_soc = messaggio.substring(2, 5);
		// Offsets are fixed: characters 0–1 are skipped, soc takes 3 characters, and the following
		// fields run on without gaps up to character 52.
		String str_slope = messaggio.substring(5, 9);
		String str_bike_speed = messaggio.substring(9, 13);
		String str_partial_km = messaggio.substring(13, 17);
		String str_firmware_version = messaggio.substring(17, 21);
		String str_motor_power = messaggio.substring(21, 25);
		String str_temperature = messaggio.substring(25, 28);
		String str_totalkm = messaggio.substring(28, 33);
		String str_mode = messaggio.substring(33, 34);
		String str_commandfeedback = messaggio.substring(34, 37);
		String str_fault = messaggio.substring(37, 45);
		String str_commandfeedback2 = messaggio.substring(45, 49);
		String str_commandfeedback3 = messaggio.substring(49, 52);
		
		this.soc = Integer.parseInt(str_soc, 16);
		// Slope, motor power and temperature go through MathUtils.convertNegativeNumber instead of
		// a plain hex parse; slope is then divided by 10.
		this.slope = (float)MathUtils.convertNegativeNumber(str_slope)/10f;	//in %
		// Example: a speed field of 09C4 is 2500, giving 25.00 km/h; partial km and firmware are
		// in tenths, so 000F gives 1.5.
		this.bikespeed  = (float)Integer.parseInt(str_bike_speed, 16)/100f;	//km/h			    
		this.partialkm = (float)Integer.parseInt(str_partial_km, 16)/10f; 		//km
		this.firmwareVersion = (float)Integer.parseInt(str_firmware_version, 16)/10f;
		this.motopower = MathUtils.convertNegativeNumber(str_motor_power);	//watt
		this.temperature = MathUtils.convertNegativeNumber(str_temperature);	//gradi
		this.totalkm = Integer.parseInt(str_totalkm, 16);	//km;		
		this.mode = Integer.parseInt(str_mode, 16);
		this.commandfeedback1 = Integer.parseInt(str_commandfeedback, 16);
		this.commandfeedback2 = Integer.parseInt(str_commandfeedback2, 16);
		this.commandfeedback3 = Integer.parseInt(str_commandfeedback3, 16);
		
		//Faults 1: 16 bits
		int faults = Integer.parseInt(str_fault.substring(0, 4), 16);
		// Example: a first fault word of 0005 sets faults1[0] and faults1[2] and clears the other
		// 14, since bit i is tested on its own for index i.
		for (int i = 0; i < 16; i++) {
			faults1[i] = ((faults >> i) & 1) == 1; 
		}
		
		//Faults 2: 12 bits
		faults = Integer.parseInt(str_fault.substring(4, 8), 16);
		// Only the low 12 bits of the second fault word are read; bits 12 to 15 are ignored.
		for (int i = 0; i < 12; i++) {
			faults2[i] = ((faults >> i) & 1) == 1; 
		}
		
		//Save data in the model!
		DataModel.instance().setData(this.soc, this.slope, this.bikespeed, partialkm, firmwareVersion, motopower,  temperature, totalkm, mode, commandfeedback1, faults1, faults2, commandfeedback2, commandfeedback3, str_fault);
	}
	
}
