/*
 * Carries a MAC and a date string, both starting out as empty strings, with plain accessors.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

public class WrongPinRequestParams {
	private String MAC = "";
	private String date = "";

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
