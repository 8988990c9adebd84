/*
 * Maps the JSON reply of the bike-status web service onto plain fields: a top-level error flag and
 * message, plus a nested object with two boolean status flags. Jackson fills each field through
 * its JsonProperty name, and callers read the values through the getters.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.responses;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties are not ignored, so a reply carrying an extra field fails to deserialize
 * instead of having that field dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class BikeStatusResponse {

	@JsonProperty("Error")
	private boolean error;

	@JsonProperty("ErrorMessage")
	private String errorMessage;

	@JsonProperty("BikeStatus")
	private BikeStatusValue bikeStatus;

	/**
	 * As a non-static inner class, every instance belongs to an enclosing BikeStatusResponse.
	 */
	public class BikeStatusValue {

		@JsonProperty("Recall")
		private boolean Recall;

		@JsonProperty("Stolen")
		private boolean Stolen;
		
		public boolean isRecall() {
			return Recall;
		}

		public void setRecall(boolean recall) {
			Recall = recall;
		}

		public boolean isStolen() {
			return Stolen;
		}

		public void setStolen(boolean stolen) {
			Stolen = stolen;
		}

	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public BikeStatusValue getBikeStatus() {
		return bikeStatus;
	}

	public void setBikeStatus(BikeStatusValue bikeStatus) {
		this.bikeStatus = bikeStatus;
	}

}
