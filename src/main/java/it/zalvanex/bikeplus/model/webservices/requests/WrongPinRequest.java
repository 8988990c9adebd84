/*
 * Reports to the WrongPin web service with a GET that carries a bike's MAC and a date string from
 * the request params, and returns the common response. Connection failures become an error
 * response with message "timeout" instead of an exception.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.WrongPinRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.ResourceAccessException;

public class WrongPinRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = WrongPinRequest.class.getSimpleName();
	private static final String METHOD_NAME = "WrongPin";
	private WrongPinRequestParams params;

	public WrongPinRequest(WrongPinRequestParams params) {
		super(CommonResponse.class);
		this.params = params;
	}

	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl()+METHOD_NAME;
			// Both values are expanded from the template variables and URL-encoded by
			// RestTemplate. The date is sent exactly as getDate formats it.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put("mac", params.getMAC());
			vars.put("date", params.getDate());
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			Log.d(TAG, "url for webservice: " + url);
			response = getRestTemplate().getForObject(url+"?mac={mac}&date={date}", CommonResponse.class, vars);
		}
		catch(ResourceAccessException e) {
			// Only I/O-level failures reach this branch. HTTP error statuses and other exceptions
			// propagate.
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		
		return response;
	}
	
	public String createCacheKey() {
        // Only the MAC goes into the key, so reports for the same bike on different dates share
        // it.
        return "wrongPin."+params.getMAC();
    }
}
