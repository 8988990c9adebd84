/*
 * Parses hex as a two's-complement signed number, four bits per digit, so "FF" gives -1.
 */
package it.zalvanex.bikeplus.util;

public class MathUtils {
	
	public static int convertNegativeNumber(String data){
		int res = Integer.parseInt(data,16);
		if (Integer.parseInt(data.substring(0,1),16) >=8){
			res = -(int) (Math.pow(2, (data.length()*4)) - res);
		}
		return res;
	}

}
