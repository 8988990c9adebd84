/*
 * Copies a bike's MAC, Email, PIN and BikeName into a request object. The overridden firmware
 * accessors keep the version in this class's own field, which stays null until it is set.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

import it.zalvanex.bikeplus.model.Bikes;

public class BikesRequestParams extends Bikes {

	private String FWVersion = null;
	
	public BikesRequestParams(Bikes bike) {
		super();		
		MAC = bike.MAC;
		Email = bike.Email;
		PIN = bike.PIN;
		BikeName = bike.BikeName;
	}
	
	/**
	 * Copies the bike first, then records the given firmware version.
	 */
	public BikesRequestParams(Bikes bike, String fwversion) {
		this(bike);
		setFWVersion(fwversion);
	}

	@Override
	public String getFWVersion() {
		return FWVersion;
	}

	@Override
	public void setFWVersion(String fWVersion) {
		FWVersion = fWVersion;
	}

}
