/*
 * Sends bike data to a REST server through request objects that run on the application's
 * SpiceManager, and reports each outcome through small callbacks. A response counts as success
 * only when it is non-null and not flagged as an error. Faults, kilometres and calibrations first
 * go into an in-memory queue, keyed by kind and then by MAC. sendQueued moves a MAC's whole queue
 * into one request and, on failure, puts the entries back in front so that synchValues() can retry
 * them. The queue methods lock the single instance, and the requeue callback locks the same
 * monitor.
 */
package it.zalvanex.bikeplus.model;

import android.content.Context;
import android.location.Location;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.FaultsValuesRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.GeolocationRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.SendCodeRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.ValuesRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.requestparams.WrongPinRequestParams;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.BikeStatusResponse;
import it.zalvanex.bikeplus.model.webservices.datamodel.responses.CommonResponse;
import it.zalvanex.bikeplus.model.webservices.requests.AddBikeGeolocationRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddBikeRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddCalibrationsRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddFaultsRequest;
import it.zalvanex.bikeplus.model.webservices.requests.AddKilometerRequest;
import it.zalvanex.bikeplus.model.webservices.requests.BikeStatusRequest;
import it.zalvanex.bikeplus.model.webservices.requests.ForgotPinRequest;
import it.zalvanex.bikeplus.model.webservices.requests.SendCodeRequest;
import it.zalvanex.bikeplus.model.webservices.requests.ValidateCodeRequest;
import it.zalvanex.bikeplus.model.webservices.requests.WrongPinRequest;
import it.zalvanex.bikeplus.util.Utils;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calls of the web service, each through its request class on the application's spice manager.
 * Faults, kilometres and calibrations wait in a queue per bike until the server has taken them.
 */
public class WebServicesConnector {

    /**
     * Outcome of a plain call. Callers may pass null, and execute then drops the result.
     */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /**
     * onSuccess carries the recall and stolen flags from the server's bike status.
     */
    public interface CheckBikeStatusCallback {
        void onSuccess(boolean recall, boolean stolen);

        void onFailure();
    }

    /**
     * The server's host: the system property bikeplus.server.host, this machine by default.
     */
    private static final String SERVER_HOST_PROPERTY = "bikeplus.server.host";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Indices into queues. The constructor makes one map for each index from 0 through
     * CALIBRATIONS, so a new kind must take the next index and become the last one.
     */
    private static final int FAULTS = 0;
    private static final int KILOMETERS = 1;
    private static final int CALIBRATIONS = 2;

    private static WebServicesConnector _instance = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static WebServicesConnector sharedWebServicesConnector() {
        if (_instance == null)
            _instance = new WebServicesConnector();
        return _instance;
    }

    /**
     * Values not yet taken by the server, by kind and then by bike MAC. Each entry holds the value,
     * its date, its firmware version and, for faults, the total km.
     */
    private final List<Map<String, List<String[]>>> queues = new ArrayList<Map<String, List<String[]>>>();

    /**
     * Fills queues so that queues.get(kind) is never null for the three kinds.
     */
    private WebServicesConnector() {
        for (int i = 0; i <= CALIBRATIONS; i++) {
            queues.add(new HashMap<String, List<String[]>>());
        }
    }

    public static String getAppUrl() {
        return System.getProperty(SERVER_HOST_PROPERTY, "localhost");
    }

    public static String getAPIUrl() {
        // Plain http with a trailing slash, so request paths can be appended directly.
        return "http://" + getAppUrl() + "/api/";
    }

    /**
     * Gives the template a fresh request factory that gives up after 10 s to connect and 10 s to
     * read.
     */
    public static void manageTimeOuts(RestTemplate restTemplate) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(TIMEOUT_MILLIS);
        factory.setReadTimeout(TIMEOUT_MILLIS);
        restTemplate.setRequestFactory(factory);
    }

    public void saveBike(Bikes bike, Callback callback) {
        AddBikeRequest request = new AddBikeRequest(bike);
        execute(request, request.createCacheKey(), callback);
    }

    public void checkBikeStatus(Bikes bike, final CheckBikeStatusCallback callback) {
        BikeStatusRequest request = new BikeStatusRequest(bike);
        // Uses its own listener because success needs the status object. A null response, an error
        // flag or a missing status all count as failure.
        BikePlusApplication.getSpiceManager().execute(request, request.createCacheKey(), DurationInMillis.ALWAYS_EXPIRED, new RequestListener<BikeStatusResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                callback.onFailure();
            }

            @Override
            public void onRequestSuccess(BikeStatusResponse response) {
                if (response == null || response.isError() || response.getBikeStatus() == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(response.getBikeStatus().isRecall(), response.getBikeStatus().isStolen());
                }
            }
        });
    }

    public void forgotPin(String mac, Callback callback) {
        ForgotPinRequest request = new ForgotPinRequest(mac);
        execute(request, request.createCacheKey(), callback);
    }

    /**
     * Reports the wrong PIN with the current time. The callback is null, so the result is not
     * awaited and nothing is retried.
     */
    public void wrongPin(String mac) {
        WrongPinRequestParams params = new WrongPinRequestParams();
        params.setMAC(mac);
        params.setDate(now());
        WrongPinRequest request = new WrongPinRequest(params);
        execute(request, request.createCacheKey(), null);
    }

    /**
     * Sends the last known fix; without one the callback, if any, fails at once.
     */
    public void sendGPSinfo(Context context, String mac, int geolocationType, Callback callback) {
        Location location = new Utils().getLocation(context);
        if (location == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        GeolocationRequestParams params = new GeolocationRequestParams();
        params.setMAC(mac);
        params.setLatitude(location.getLatitude());
        params.setLongitude(location.getLongitude());
        params.setType(geolocationType);
        // The date is the moment of sending, not the time of the location fix.
        params.setDate(now());
        AddBikeGeolocationRequest request = new AddBikeGeolocationRequest(params);
        execute(request, request.createCacheKey(), callback);
    }

    public void requestEmailValidationCode(String email, Callback callback) {
        SendCodeRequestParams params = new SendCodeRequestParams();
        params.setMail(email);
        SendCodeRequest request = new SendCodeRequest(params);
        execute(request, request.createCacheKey(), callback);
    }

    public void validateEmailValidationCode(String email, String code, Callback callback) {
        ValidateCodeRequest request = new ValidateCodeRequest(code, email);
        execute(request, request.createCacheKey(), callback);
    }

    /**
     * Enqueue, then send: the new value goes out together with anything still waiting for the same
     * bike and kind.
     */
    public void saveFaultsValue(String mac, String faults, String totalKm) {
        enqueue(FAULTS, mac, faults, totalKm);
        sendQueued(FAULTS, mac);
    }

    public void saveKilometerValue(String mac, String km) {
        enqueue(KILOMETERS, mac, km, null);
        sendQueued(KILOMETERS, mac);
    }

    public void saveCalibration(String mac) {
        // The value is DataModel's current slope as text, read at the moment of enqueueing.
        enqueue(CALIBRATIONS, mac, "" + DataModel.instance().getSlope(), null);
        sendQueued(CALIBRATIONS, mac);
    }

    /**
     * Sends every value still queued.
     */
    public synchronized void synchValues() {
        // One request per MAC of each kind. MACs whose queue is empty return at once inside
        // sendQueued.
        for (int kind = 0; kind < queues.size(); kind++) {
            for (String mac : new ArrayList<String>(queues.get(kind).keySet())) {
                sendQueued(kind, mac);
            }
        }
    }

    private synchronized void enqueue(int kind, String mac, String value, String totalKm) {
        // A MAC's list is created on first use and kept afterwards, even when it is empty.
        List<String[]> queue = queues.get(kind).get(mac);
        if (queue == null) {
            queue = new ArrayList<String[]>();
            queues.get(kind).put(mac, queue);
        }
        // Entry layout is [value, time, firmware, totalKm], and totalKm is null except for faults.
        // The firmware version is times 10, rounded, with "00" in front, so 1.2 becomes "0012".
        queue.add(new String[]{value, now(), "00" + String.format("%.0f", DataModel.instance().getFirmwareVersion() * 10), totalKm});
    }

    /**
     * Sends the bike's queue in one request; what was sent leaves the queue and goes back to it if
     * the server didn't take it.
     */
    private synchronized void sendQueued(final int kind, final String mac) {
        final List<String[]> queue = queues.get(kind).get(mac);
        if (queue == null || queue.isEmpty()) {
            return;
        }
        // Copying and then clearing empties the queue before the request runs. Values enqueued
        // meanwhile form a new batch instead of being sent twice.
        final List<String[]> sent = new ArrayList<String[]>(queue);
        queue.clear();
        // Faults need the subclass so they can carry the extra total-km column.
        ValuesRequestParams params = kind == FAULTS ? new FaultsValuesRequestParams() : new ValuesRequestParams();
        params.setMAC(mac);
        params.setValues(column(sent, 0));
        params.setDateTimes(column(sent, 1));
        params.setFWVersion(column(sent, 2));
        // On success nothing needs doing, since the sent entries have already left the queue.
        Callback requeueUnsent = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                // the values are queued again for the next synchValues()
                synchronized (WebServicesConnector.this) {
                    // Index 0 puts the failed batch back ahead of values queued meanwhile, so the
                    // queue stays in time order.
                    queue.addAll(0, sent);
                }
            }
        };
        if (kind == FAULTS) {
            ((FaultsValuesRequestParams) params).setValues2(column(sent, 3));
            AddFaultsRequest request = new AddFaultsRequest((FaultsValuesRequestParams) params);
            execute(request, request.createCacheKey(), requeueUnsent);
        } else if (kind == KILOMETERS) {
            AddKilometerRequest request = new AddKilometerRequest(params);
            execute(request, request.createCacheKey(), requeueUnsent);
        } else {
            AddCalibrationsRequest request = new AddCalibrationsRequest(params);
            execute(request, request.createCacheKey(), requeueUnsent);
        }
    }

    /**
     * Takes one field from each entry in order, so the lists sent stay aligned: element i of
     * values, dates and versions all come from the same entry.
     */
    private static ArrayList<String> column(List<String[]> entries, int index) {
        ArrayList<String> result = new ArrayList<String>();
        for (String[] entry : entries) {
            result.add(entry[index]);
        }
        return result;
    }

    private static String now() {
        // Local time. Locale.US keeps ASCII digits whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void execute(SpringAndroidSpiceRequest<CommonResponse> request, String cacheKey, final Callback callback) {
        // ALWAYS_EXPIRED makes every call go to the network instead of returning a cached result.
        BikePlusApplication.getSpiceManager().execute(request, cacheKey, DurationInMillis.ALWAYS_EXPIRED, new RequestListener<CommonResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onRequestSuccess(CommonResponse response) {
                // Without a callback, both success and failure are dropped.
                if (callback != null) {
                    if (response == null || response.isError()) {
                        callback.onFailure();
                    } else {
                        callback.onSuccess();
                    }
                }
            }
        });
    }
}
