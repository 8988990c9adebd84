/*
 * Posts a bike's geolocation parameters to the AddBikeGeolocation web service as a RoboSpice
 * request and returns the parsed common response. A connection failure is turned into an error
 * response instead of being thrown, and the cache key comes from the bike's MAC.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.GeolocationRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import org.springframework.web.client.ResourceAccessException;

public class AddBikeGeolocationRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = AddBikeGeolocationRequest.class.getSimpleName();
	private static final String METHOD_NAME = "AddBikeGeolocation";
	private GeolocationRequestParams geoParams;
	
	public AddBikeGeolocationRequest(GeolocationRequestParams params) {
		super(CommonResponse.class);
		geoParams = params;
	}

	/**
	 * Timeouts are set on the request's RestTemplate before the POST. RestTemplate raises
	 * ResourceAccessException on I/O failures such as a timeout; that case yields error true with
	 * message "timeout", while other exceptions, such as HTTP error statuses, propagate to
	 * RoboSpice.
	 */
	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl() + METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			WebServicesConnector.manageTimeOuts(getRestTemplate());	
			response = getRestTemplate().postForObject(url, geoParams, CommonResponse.class);
		}
		catch(ResourceAccessException e) {
			response = new CommonResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		return response;
	}

	/**
	 * Requests for the same MAC share this key.
	 */
	public String createCacheKey() {
        return "addBikeGeolocation."+geoParams.getMAC();
    }
}
