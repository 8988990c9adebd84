/*
 * Sends calibration values to the AddCalibrations web service with a POST and returns the common
 * response. Connection failures come back as an error response with message "timeout" instead of
 * an exception.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.ValuesRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import org.springframework.web.client.ResourceAccessException;

public class AddCalibrationsRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = AddCalibrationsRequest.class.getSimpleName();
	private static final String METHOD_NAME = "AddCalibrations";
	private ValuesRequestParams params;
	
	public AddCalibrationsRequest(ValuesRequestParams params) {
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
			// Timeouts are applied before the POST so that a stalled connection ends in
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
        // The random suffix gives each call a fresh key, so two calibration requests practically
        // never share one, even with identical values.
        return "addCalibrations."+Math.random();
    }
}
