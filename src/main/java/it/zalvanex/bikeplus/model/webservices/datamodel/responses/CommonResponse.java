package it.zalvanex.bikeplus.model.webservices.datamodel.responses;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The answer of the web service methods that return no data of their own.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class CommonResponse {

	@JsonProperty("Error")
	private boolean error;

	@JsonProperty("ErrorMessage")
	private String errorMessage;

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

}
