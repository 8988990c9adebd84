/*
 * Sends a code and an email address to the ValidateCode web service as GET query parameters, and
 * returns the common response. Connection failures are mapped to an error response with message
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

public class ValidateCodeRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = ValidateCodeRequest.class.getSimpleName();
	private static final String METHOD_NAME = "ValidateCode";
	/**
	 * The constructor always replaces these empty defaults with its arguments.
	 */
	private String code = "";
	private String email = "";
	
	public ValidateCodeRequest(String code, String email) {
		super(CommonResponse.class);
		this.code = code;
		this.email = email;
	}

	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl()+METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			// Both values are expanded from template variables and URL-encoded, producing a URL of
			// the form base + "ValidateCode?email=<email>&code=<code>".
			Map<String, String> vars = new HashMap<String, String>();
			vars.put("email", email);
			vars.put("code", code);
			response = getRestTemplate().getForObject(url+"?email={email}&code={code}", CommonResponse.class, vars);
		}
		catch(ResourceAccessException e) {
			// A connection failure returns error true with message "timeout". Other exceptions
			// propagate.
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		
		return response;
	}

	public String createCacheKey() {
        // The key holds both values. For code 1234 it begins with "validateCode.1234.email."
        // followed by the address.
        return "validateCode."+code + ".email."+email;
    }
	
}
