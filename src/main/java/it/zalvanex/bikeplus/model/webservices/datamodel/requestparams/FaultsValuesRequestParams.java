/*
 * Adds a second string list to the values request and appends it to the parent's text form.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

import java.util.ArrayList;
import java.util.Iterator;

public class FaultsValuesRequestParams extends ValuesRequestParams {

	private ArrayList<String> Values2 = null;

	public ArrayList<String> getValues2() {
		return Values2;
	}

	public void setValues2(ArrayList<String> values) {
		Values2 = values;
	}

	@Override
	public String toString() {
		// The parent's text comes first, and Values2 is printed under the same "Values" label, so
		// the output has two sections named Values.
		String text = super.toString() + "\n" + "  Values: [" + "\n";

		Iterator<String> it = Values2.iterator();
		while (it.hasNext()) {
			text += "\"" + it.next() + "\",";
		}

		text += "\n" + "]";

		return text;
	}

}
