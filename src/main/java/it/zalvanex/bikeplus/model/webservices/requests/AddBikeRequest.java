/*
 * Registers a bike with the AddBike web service. It POSTs the bike together with a firmware
 * version string and returns the common response, converting connection failures into an error
 * response.
 */
package it.zalvanex.bikeplus.model.webservices.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import it.zalvanex.bikeplus.model.Bikes;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.WebServicesConnector;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.BikesRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;

import org.springframework.web.client.ResourceAccessException;

public class AddBikeRequest extends SpringAndroidSpiceRequest<CommonResponse> {
	private static final String TAG = AddBikeRequest.class.getSimpleName();
	private static final String METHOD_NAME = "AddBike";
	private Bikes bike;
	
	public AddBikeRequest(Bikes bike) {
		super(CommonResponse.class);
		this.bike = bike;
	}

	@Override
	public CommonResponse loadDataFromNetwork() throws Exception {
		CommonResponse response = null;
		try
		{
			String url = WebServicesConnector.getAPIUrl() + METHOD_NAME;
			Log.d(TAG, "url for webservice: " + url);
			WebServicesConnector.manageTimeOuts(getRestTemplate());
			// The firmware version is read from the DataModel singleton when the request runs, not
			// when it is built. It is multiplied by ten, formatted with no decimals and prefixed
			// with "00": a version of 1.2 gives 12 and then "0012", and 2.5 gives "0025".
			BikesRequestParams params = new BikesRequestParams(bike, "00" + String.format("%.0f", DataModel.instance().getFirmwareVersion()*10f));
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
        // The key combines MAC and PIN, so the same bike with a different PIN gets its own key.
        return "addbike."+bike.MAC+"."+bike.PIN;
    }
}
