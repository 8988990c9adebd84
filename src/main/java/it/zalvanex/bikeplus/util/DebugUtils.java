/*
 * Builds a readable list of active faults, pairing each set flag's index with its name from a
 * fixed table.
 */
package it.zalvanex.bikeplus.util;

public class DebugUtils {
	
	private static final String[] fault = {
		"",
		"ELEANCOHERENCE_ID",//1
		"BMSDIAG_ID",//2
		"OVERVOLTAGE_ID",//3
		"UNDERVOLTAGE_ID",//4
		"BMSABSENT_ID",//5
		"BOOSTMISUSE_ID",//6
		"BIKEMODETRANS_ID",//7
		"EOLCALIB_ID",
		"OVERTEMP_ID"
	};
	
	public static String getDebugMessage(boolean[] faults){
		
		String ret="";
		for(int i=0;i<faults.length;i++){
			if(faults[i]){
				// The fault table is indexed directly, so faults may hold at most ten entries.
				ret+="   "+i+" "+fault[i]+"";
			}
		}
		if(ret.equals(""))
			ret="No fault";
		return ret;
	}

}
