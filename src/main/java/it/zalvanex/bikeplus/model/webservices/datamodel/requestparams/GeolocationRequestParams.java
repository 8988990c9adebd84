/*
 * A plain bean with defaults. sendGPSinfo fills every field before sending it in an
 * AddBikeGeolocationRequest.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

/**
 * A bike's position, sent with the reason (GeolocationType) and the date of the report.
 */
public class GeolocationRequestParams {
	private String MAC = "";
	/**
	 * Degrees as taken from the Location. The value stays 0 only if it is never set.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Type code passed through unchanged from the caller of sendGPSinfo.
	 */
	private int type = 0;
	/**
	 * Text from the connector's now(), in yyyy-MM-dd HH:mm:ss form.
	 */
	private String date = "";

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String mAC) {
		MAC = mAC;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

}
