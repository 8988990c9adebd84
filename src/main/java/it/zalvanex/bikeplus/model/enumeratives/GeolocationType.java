/*
 * Enumerates three geolocation cases, each paired with a fixed int code from 0 to 2 that getValue
 * returns.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum GeolocationType {
	AFTER_SUCCESSFULL_REGISTRATION(0), AFTER_WRONG_PIN_NOTIFICATION(1), AFTER_STOLEN_NOTIFICATION(2);

	int value = 0;

	GeolocationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
