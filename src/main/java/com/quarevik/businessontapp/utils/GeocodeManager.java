package com.quarevik.businessontapp.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.interfaces.ILocationReceived;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GeocodeManager {

	private Context ctx;
	private String city, state;

	public GeocodeManager(Context ctx, String city, String state) {
		this.ctx = ctx;
		this.city = city;
		this.state = state;
	}

	/**
	 * Looks up the city and state and saves the resulting location to the
	 * server. Does nothing if the city or the state is empty.
	 * */
	public void sendInfoToServer() {
		// Both city and state must be non-empty. Otherwise nothing is looked up and nothing is
		// sent.
		if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
			Geocoder code = new Geocoder(ctx, Locale.getDefault());
			double longi = 0;
			double lat = 0;
			try {
				String cityState = city + ", " + state;
				// Up to 10 matches are requested but only the first is used. An empty or null
				// result makes the next line throw, and the catch below means nothing is sent.
				List<Address> results = code.getFromLocationName(cityState, 10);

				Address address = results.get(0);
				longi = address.getLongitude();
				lat = address.getLatitude();

				// save longitude, and latitude to server
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Longitude comes first here, e.g. "-87.6,41.8", which is the reverse of the
				// callback order in the methods below.
				params.add(new BasicNameValuePair("location", longi + ","
						+ lat));
				params.add(new BasicNameValuePair("token", RobinLocalManager
						.findAccessToken(ctx)));
				params.add(new BasicNameValuePair("_id", RobinLocalManager
						.getUserId(ctx)));
				params.add(new BasicNameValuePair("hasLocation", "1"));
				// The reply handler is named by a string, so renaming onReceive must be matched
				// here.
				RobinClient.call(Endpoint.USER_SAVE, this, "onReceive", ctx,
						params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets the users longitude, and latitude as well a validates the city
	 * exists.
	 * 
	 * @param callback
	 *            : {@link ILocationReceived}
	 * @return void, results are return in the callback.
	 **/
	public void getLocationCityState(ILocationReceived callback) {
		// With an empty city or state the callback is never called.
		if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
			Geocoder code = new Geocoder(ctx, Locale.getDefault());
			double longi = 0, lat = 0;
			try {
				String cityState = city + ", " + state;
				List<Address> results = code.getFromLocationName(cityState, 10);

				Address address = results.get(0);
				longi = address.getLongitude();
				lat = address.getLatitude();

				// Latitude is passed before longitude. If the callback itself throws, the catch
				// calls it a second time with false.
				callback.onLocationReceived(true, lat, longi);
			} catch (Exception e) {
				// On a failed lookup, lat and longi are still 0.
				callback.onLocationReceived(false, lat, longi);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets the users longitude, and latitude according to the city name
	 * 
	 * @param callback
	 *            : {@link ILocationReceived}
	 * @return void, results are return in the callback.
	 **/
	public void getLocationName(ILocationReceived callback) {
		// Only the city is required here; the state is ignored.
		if (!TextUtils.isEmpty(city)) {
			Geocoder code = new Geocoder(ctx, Locale.getDefault());
			double longi = 0, lat = 0;
			try {
				List<Address> results = code.getFromLocationName(city, 10);

				Address address = results.get(0);
				longi = address.getLongitude();
				lat = address.getLatitude();

				callback.onLocationReceived(true, lat, longi);
			} catch (Exception e) {
				callback.onLocationReceived(false, lat, longi);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called with the server response after saving the location; nothing to
	 * do here.
	 **/
	public void onReceive(JSONObject response) {
		return;
	}
}
