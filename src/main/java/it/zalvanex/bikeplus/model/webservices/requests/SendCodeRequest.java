/*
 * Calls the SendCode web service with a GET carrying the email address from the request params,
 * and returns the common response. Connection failures become an error response with message
 * "timeout".
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.SendCodeRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.ResourceAccessException;

public class SendCodeRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = SendCodeRequest.class.getSimpleName();
	private static final String METHOD_NAME = "SendCode";
	/**
	 * Both loadDataFromNetwork and createCacheKey call getMail on this object, so it must be
	 * non-null once the request is in use.
	 */
	private SendCodeRequestParams params = null;

	
	public SendCodeRequest(SendCodeRequestParams params) {
		super(CommonResponse.class);
		this.params = params;
	}
	
	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl() + METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			// The email is passed as a template variable, so characters such as @ or + are
			// URL-encoded when {email} is expanded.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put("email", params.getMail());
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			response = getRestTemplate().getForObject(url+"?email={email}", CommonResponse.class, vars);		
		}
		catch(ResourceAccessException e) {
			// I/O failures are reported as error true with message "timeout" instead of being
			// thrown.
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		
		return response;		
	}

	public String createCacheKey() {
        // The key is the fixed prefix followed by the email, so sends to the same address share a
        // key.
        return "sendCode."+params.getMail();
    }
}
