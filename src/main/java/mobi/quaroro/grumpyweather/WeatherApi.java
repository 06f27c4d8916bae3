/*
 * Queries the OpenWeatherMap web API and turns its JSON replies into CurrentWeather, DailyForecast
 * or a list of city strings, and can send a settings report on a background thread. Each fetch
 * builds a query URL, sends it through the shared client, reads the whole body into a string, then
 * parses it. Any exception is printed, and the method returns what it has at that point. The
 * current-weather calls always return an object, the forecast calls return null on failure, and
 * searchCities returns a list that may be empty.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherApi {
	private Context context;
	
	/**
	 * The static block below replaces both clients with timeout-configured ones, so these first
	 * instances are discarded.
	 */
	private static HttpClient client = new DefaultHttpClient();
	private static HttpClient uploadClient = new DefaultHttpClient();
	
	/**
	 * Set lazily by getInstance without locking, and it keeps the first caller's context.
	 */
	public static WeatherApi instance;

	static {
		// 10 sec timeouts for weather api connections
		HttpParams weatherClientParams = new BasicHttpParams();
		// Both values are in milliseconds: setConnectionTimeout bounds the wait to connect, and
		// setSoTimeout bounds each wait for data on the socket.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(weatherClientParams, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(weatherClientParams, timeoutSocket);
		client = new DefaultHttpClient(weatherClientParams);		

		// 10 sec timeouts for upload connections
		HttpParams uploadClientParams = new BasicHttpParams();
		timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(uploadClientParams, timeoutConnection);
		timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(uploadClientParams, timeoutSocket);
		uploadClient = new DefaultHttpClient(uploadClientParams);			
	}
	
	private WeatherApi(Context c) {
		this.context = c;
	}
	
	public static WeatherApi getInstance(Context c) {
		if (instance == null) {
			instance = new WeatherApi(c);
		}
		
		return instance;
	}
	
	public List<String> searchCities(String term) {
		List<String> result = new ArrayList<String>();
		
		try {
			// URLEncoder turns the term into a query-safe value, for example "New York" becomes
			// "New+York".
			String strURL = "http://api.openweathermap.org/data/2.5/find?q=" + URLEncoder.encode(term, "utf-8");
			strURL += "&type=like&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			
			HttpGet get = new HttpGet(strURL);
			
			HttpResponse response = client.execute(get);
			InputStream stream = response.getEntity().getContent();
			// The reader uses the platform default charset, and its 8-char buffer only affects
			// read granularity.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
			StringBuilder builder = new StringBuilder();

			String line = null;
			
			while ((line = reader.readLine()) != null) {
				// The re-added newlines sit between JSON tokens, so they do not change the parse.
				builder.append(line + "\n");
			}
			
			stream.close();
			
			// An empty body skips parsing and returns an empty list.
			if (builder.length() > 0) {
				JSONObject json = new JSONObject(builder.toString());
				if (json.has("list")) {
					JSONArray list = json.getJSONArray("list");
					
					for (int i = 0; i < list.length(); i++) {
						JSONObject city = list.getJSONObject(i);
						// A city object {"name":"Paris","sys":{"country":"FR"}} yields "Paris,FR".
						// A missing key throws JSONException, which ends the loop but keeps the
						// cities already added.
						String item = city.getString("name") + "," + city.getJSONObject("sys").getString("country");
						result.add(item);
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * units is appended as-is, so it must be a ready query fragment that starts with '&', such as
	 * "&units=metric"; an empty string adds nothing.
	 */
	public CurrentWeather fetchCurrentWeather(double lat, double lon, String units) {
		CurrentWeather currentResult = new CurrentWeather(this.context);
		// If the request or parsing fails before the weather array is read, the result carries
		// 1300 instead of the constructor's 0.
		currentResult.setWeatherId(1300);
		
		// The coordinates are concatenated with Double.toString, so 51.5 and -0.12 give
		// "lat=51.5&lon=-0.12".
		String strURL = "http://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon;
		strURL += units;
		strURL += "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
		
		try {
			// The request is a POST whose parameters are all in the URL, with no body.
			HttpPost post = new HttpPost(strURL);
			
			HttpResponse response = client.execute(post);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
			StringBuilder builder = new StringBuilder();

			String line = null;
			
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			
			stream.close();
			
			if (builder.length() > 0) {
				JSONObject json = new JSONObject(builder.toString());
				// The name is read before the weather array, so a reply without "weather" still
				// updates the city name but keeps id 1300.
				currentResult.setCityName(json.getString("name"));
				
				
				JSONArray weatherList = json.getJSONArray("weather");
				
				// The loop runs once and always reads element 0, so only the first weather
				// condition counts.
				for (int i = 0; i < 1; i++) {
					currentResult.setWeatherId(weatherList.getJSONObject(0).getInt("id"));

					// The day flag comes from the icon code's last character: a code ending in "d"
					// sets day, and any other code sets night.
					if (weatherList.getJSONObject(0).getString("icon").endsWith("d")) {
						currentResult.setDay(true);
					} else {
						currentResult.setDay(false);
					}
				}
				
				JSONObject main = json.getJSONObject("main");
				double temp = main.getDouble("temp");				
				
				// Math.round rounds half up before the int cast, so 21.5 gives 22 and -3.5 gives
				// -3.
				currentResult.setTemperature((int) Math.round(temp));			
			}			
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return currentResult;
	}
	
	/**
	 * Parses the reply the same way as fetchCurrentWeather, but queries by city name. The encoding
	 * step is inside the try, so an encoding failure also returns the 1300 default.
	 */
	public CurrentWeather fetchCurrentWeatherByCity(String city, String units) {
		CurrentWeather currentResult = new CurrentWeather(this.context);
		currentResult.setWeatherId(1300);
		
		try {
			String strURL = "http://api.openweathermap.org/data/2.5/weather?q=";
			// The city is URL-encoded, so "New York" becomes "New+York"; units must again start
			// with '&'.
			strURL += URLEncoder.encode(city, "utf-8");
			strURL += units;
			strURL += "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			
			HttpPost post = new HttpPost(strURL);
			
			HttpResponse response = client.execute(post);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
			StringBuilder builder = new StringBuilder();

			String line = null;
			
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			
			stream.close();
			
			if (builder.length() > 0) {
				JSONObject json = new JSONObject(builder.toString());
				currentResult.setCityName(json.getString("name"));
				
				JSONArray weatherList = json.getJSONArray("weather");
				
				for (int i = 0; i < 1; i++) {
					currentResult.setWeatherId(weatherList.getJSONObject(0).getInt("id"));

					if (weatherList.getJSONObject(0).getString("icon").endsWith("d")) {
						currentResult.setDay(true);
					} else {
						currentResult.setDay(false);
					}
				}
				
				JSONObject main = json.getJSONObject("main");
				double temp = main.getDouble("temp");
				
				currentResult.setTemperature((int) Math.round(temp));			
			}			
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return currentResult;
	}
	
	/**
	 * Returns as soon as the thread starts, so the caller gets no result and any failure is only
	 * printed.
	 */
	public void reportSettings(final String uuid, final int settingsInterval, final int realInterval, final int onUnlock) {
		try {
			Thread addThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						HttpPost post = new HttpPost("http://stats.example/app/addUpdate.php");
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("uuid", uuid));
						params.add(new BasicNameValuePair("settingsInterval", "" + settingsInterval));
						params.add(new BasicNameValuePair("realInterval", "" + realInterval));
						params.add(new BasicNameValuePair("onUnlock", "" + onUnlock));

						// The four values go as a form-encoded body, each converted to a string
						// first.
						post.setEntity(new UrlEncodedFormEntity(params));
						
						// Reports go through uploadClient, so they never share a client with the
						// weather requests.
						HttpResponse response = uploadClient.execute(post);
						InputStream stream = response.getEntity().getContent();
		                BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
		                StringBuilder builder = new StringBuilder();
		
		                String line = null;
		                
		                // The reply is read to the end and discarded; consuming the body releases
		                // the client's connection for its next request.
		                while ((line = reader.readLine()) != null) {
		                	builder.append(line + "\n");
		                }
		                
		                stream.close();
						
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
			addThread.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns null if the request fails, the body is empty or any parse step throws.
	 */
	public DailyForecast fetchDailyForecast(double lat, double lon, String units) {
		DailyForecast result = null;
		
		String strURL = "http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + lat + "&lon=" + lon;
		// cnt=4 asks for four days; the loop below drops the first one.
		strURL += units + "&cnt=4";
		
		strURL += "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
		
		try {
			HttpPost post = new HttpPost(strURL);
			
			HttpResponse response = client.execute(post);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
			StringBuilder builder = new StringBuilder();

			String line = null;
			
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			
			stream.close();
			
			if (builder.length() > 0) {
				// only handed out once fully parsed; a parse error leaves result null
				DailyForecast forecast = new DailyForecast(this.context);
				
				JSONObject json = new JSONObject(builder.toString());
				// A reply without "list" throws JSONException here, so the method returns null.
				JSONArray items = json.getJSONArray("list");

				// ignore first item - use 3x 2nd, 3rd, 4th
				for (int i = 1; i < items.length(); i++) {
					JSONObject rowItem = items.getJSONObject(i);
					JSONObject tempItem = rowItem.getJSONObject("temp");

					// Day and night temperatures use the same half-up rounding as the current
					// reading, so 7.5 gives 8.
					forecast.addDayTemp((int) Math.round(tempItem.getDouble("day")));
					forecast.addNightTemp((int) Math.round(tempItem.getDouble("night")));
					
					// there can be multiple weather definitions per day
					JSONArray weatherList = rowItem.getJSONArray("weather");
					// Only the first weather entry's id is kept, one per day.
					forecast.addWeatherId(weatherList.getJSONObject(0).getInt("id"));
				}
				
				result = forecast;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}	catch (Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}
	
	/**
	 * Parses the reply the same way as fetchDailyForecast, but queries by the encoded city name;
	 * it returns null on any failure.
	 */
	public DailyForecast fetchDailyForecastByCity(String city, String units) {
		DailyForecast result = null;
		
		try {
			String strURL = "http://api.openweathermap.org/data/2.5/forecast/daily?q=";
			strURL += URLEncoder.encode(city, "utf-8");
			// units must start with '&'; cnt=4 again allows one day to be dropped and three to be
			// kept.
			strURL += units + "&cnt=4";
			
			strURL += "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			
			HttpPost post = new HttpPost(strURL);
			
			HttpResponse response = client.execute(post);
			InputStream stream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8);
			StringBuilder builder = new StringBuilder();

			String line = null;
			
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			
			stream.close();
			
			if (builder.length() > 0) {
				// only handed out once fully parsed; a parse error leaves result null
				DailyForecast forecast = new DailyForecast(this.context);
				
				JSONObject json = new JSONObject(builder.toString());
				JSONArray items = json.getJSONArray("list");

				// ignore first item - use 3x 2nd, 3rd, 4th
				for (int i = 1; i < items.length(); i++) {
					JSONObject rowItem = items.getJSONObject(i);
					JSONObject tempItem = rowItem.getJSONObject("temp");

					forecast.addDayTemp((int) Math.round(tempItem.getDouble("day")));
					forecast.addNightTemp((int) Math.round(tempItem.getDouble("night")));
					
					JSONArray weatherList = rowItem.getJSONArray("weather");
					forecast.addWeatherId(weatherList.getJSONObject(0).getInt("id"));
				}
				
				result = forecast;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}	
}
