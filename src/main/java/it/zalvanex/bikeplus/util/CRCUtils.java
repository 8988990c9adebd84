/*
 * Checksum helpers: getCRC XORs the leading bytes of a string together, and checkCRC compares that
 * result with one character stored in the same message.
 */
package it.zalvanex.bikeplus.util;

public class CRCUtils {


	public static boolean checkCRC(String messaggio, int index){
		Boolean correct=false;
		// Only bytes 0 to index-2 are folded in, and index+1 must not exceed the message length.
		String crc=getCRC(messaggio,index-1);
		String crcRec=messaggio.substring(index, index+1);
		if(crcRec.equals(crc))
			correct=true;
		
		return correct;
	}

	public static String getCRC(String tocontrol, int size){
		byte[] recByte = tocontrol.getBytes();		
		byte crc = 0; 
		for(int i=0 ; i<size ; i++)
		{
			crc = (byte) (recByte[i] ^ crc);
		}
		String crcCalc = String.format("", crc);
		return crcCalc; 
	}

}
