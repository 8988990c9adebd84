/*
 * Uploads fault values to the AddFaults web service with a POST and returns the common response.
 * When the connection fails, a response flagged as an error with message "timeout" is returned
 * instead of an exception.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.FaultsValuesRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import org.springframework.web.client.ResourceAccessException;

public class AddFaultsRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = AddFaultsRequest.class.getSimpleName();
	private static final String METHOD_NAME = "AddFaults";
	private FaultsValuesRequestParams params;
	
	public AddFaultsRequest(FaultsValuesRequestParams params) {
		super(CommonResponse.class);
		this.params = params;
	}

	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = String.format(WebServicesConnector.getAPIUrl() + METHOD_NAME);
			Log.d(TAG, "url for webservice: " + url);
			// Timeouts must be set before the POST for a hung call to surface as
			// ResourceAccessException.
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			response = getRestTemplate().postForObject(url, params, CommonResponse.class);
		}
		catch(ResourceAccessException e) {
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		return response;
	}

	public String createCacheKey() {
        // A random number is appended, so repeated calls, even for the same values, produce
        // different keys.
        return "addFaults."+Math.random();
    }
}
