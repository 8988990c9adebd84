/*
 * Queries the BikeStatus web service with a GET for one bike, identified by its MAC. It returns
 * the recall and stolen flags inside a BikeStatusResponse. A connection failure instead produces a
 * response with error true, message "timeout" and no status object.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.BikeStatusResponse;

import org.springframework.web.client.ResourceAccessException;

public class BikeStatusRequest extends SpringAndroidSpiceRequest<BikeStatusResponse> {
	private static final String TAG = BikeStatusRequest.class.getSimpleName();
	private static final String METHOD_NAME = "BikeStatus";
	private Bikes bike;
	
	public BikeStatusRequest(Bikes bike) {
		super(BikeStatusResponse.class);
		this.bike = bike;
	}

	@Override
	public BikeStatusResponse loadDataFromNetwork() throws Exception {
		BikeStatusResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl()+METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			// The MAC is concatenated straight into the query string, giving base +
			// "BikeStatus?mac=" + MAC, rather than being passed as a template variable.
			response = getRestTemplate().getForObject(url + "?mac="+bike.MAC, BikeStatusResponse.class);
		}
		catch(ResourceAccessException e) {
			// On this path getBikeStatus returns null, so callers must check isError before
			// reading the status.
			response = new BikeStatusResponse();
			response.setError(true);
			response.setErrorMessage("timeout");
		}
		return response;
	}

	public String createCacheKey() {
        // The key includes the PIN, even though only the MAC is sent.
        return "getBikeStatus."+bike.MAC+"."+bike.PIN;
    }
}
