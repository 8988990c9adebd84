/*
 * Calls the ForgotPIN web service with a GET whose only parameter is the bike's MAC address, and
 * returns the common response. Connection failures become an error response with message
 * "timeout".
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.ResourceAccessException;

public class ForgotPinRequest  extends SpringAndroidSpiceRequest<CommonResponse>{
	private static final String TAG = ForgotPinRequest.class.getSimpleName();
	private static final String METHOD_NAME = "ForgotPIN";
	private String macAddress;
	
	
	public ForgotPinRequest(String macAddress) {
		super(CommonResponse.class);
		this.macAddress = macAddress;
	}
	
	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl()+METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			// The MAC travels as a URI template variable, so RestTemplate expands {mac} and
			// URL-encodes the value.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put("mac", macAddress);
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			response = getRestTemplate().getForObject(url+"?mac={mac}", CommonResponse.class, vars);
		}
		catch(ResourceAccessException e) {
			// Only ResourceAccessException is caught. Any other exception leaves the method.
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		
		return response;
	}

	public String createCacheKey() {
        // The key depends only on the MAC, so repeated requests for one bike share it.
        return "forgotPIN."+macAddress;
    }
}
