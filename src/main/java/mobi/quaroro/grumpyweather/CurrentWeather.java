/*
 * Holds one current-conditions reading (city name, numeric weather id, whole-degree temperature
 * and a day/night flag) that starts with defaults and is filled in afterwards through the setters.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;

public class CurrentWeather {

	private String cityName;
	private int weatherId;
	private int temperature;
	private boolean isDay;
	
	/**
	 * Starts from the localized city placeholder string, weather id 0, temperature 0 and day, so
	 * an instance that is never filled still has a usable city string.
	 */
	public CurrentWeather(Context c) {
		this.cityName = c.getResources().getString(R.string.city_placeholder);
		this.weatherId = 0;
		this.temperature = 0;
		this.isDay = true;
	}
	
	public String getCityName() {
		return this.cityName;
	}
	
	public void setWeatherId(int weatherId) {
		this.weatherId = weatherId;
	}
	
	public void setCityName(String city) {
		this.cityName = city;
	}	
	public void setDay(boolean v) {
		this.isDay = v;
	}
	
	public int getWeatherId() {
		return this.weatherId;
	}

	public void setTemperature(int t) {
		this.temperature = t;
	}
	
	public int getTemperature() {
		return this.temperature;
	}
	
	public boolean isDay() {
		return this.isDay;
	}	
}
