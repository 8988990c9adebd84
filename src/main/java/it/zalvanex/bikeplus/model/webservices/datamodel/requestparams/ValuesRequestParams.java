/*
 * Holds three string lists (values, date-times and firmware versions) plus a MAC, with plain
 * accessors and a readable text form from toString.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

import java.util.ArrayList;
import java.util.Iterator;

public class ValuesRequestParams {

	/**
	 * These fields are protected so that subclasses can reach them directly.
	 */
	protected ArrayList<String> Values = null;
	protected ArrayList<String> DateTimes = null;
	protected String MAC = null;
	protected ArrayList<String> FWVersion = null;

	public ArrayList<String> getValues() {
		return Values;
	}

	public void setValues(ArrayList<String> values) {
		Values = values;
	}

	public ArrayList<String> getDateTimes() {
		return DateTimes;
	}

	public void setDateTimes(ArrayList<String> dateTimes) {
		DateTimes = dateTimes;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public ArrayList<String> getFWVersion() {
		return FWVersion;
	}

	public void setFWVersion(ArrayList<String> value) {
		FWVersion = value;
	}

	@Override
	public String toString() {
		// Values, DateTimes and FWVersion must all be non-null before this is called, since each
		// one is iterated. Every item is quoted and followed by a comma, so a Values list of
		// ["1","2"] prints as "1","2", on one line.
		String text = "ValuesRequestParams: " + "\n" + "{" + "\n" + "  Values: [" + "\n";

		Iterator<String> it = Values.iterator();
		while (it.hasNext()) {
			text += "\"" + it.next() + "\",";
		}

		text += "\n" + "]," + "\n" + "Datetimes: [" + "\n";

		it = DateTimes.iterator();
		while (it.hasNext()) {
			text += "\"" + it.next() + "\",";
		}

		// The MAC is joined as a string, so a null MAC prints as the text null.
		text += "\n" + "]," + "\n" + "MAC: \"" + MAC + "\"" + "\n";
		text += "FWVersion: [" + "\n";
		it = FWVersion.iterator();
		while (it.hasNext()) {
			text += "\"" + it.next() + "\",";
		}

		text += "\n" + "]";

		return text;
	}

}
