/*
 * Holds one place's current conditions: a display name, a weather code, a temperature and a day
 * flag, each with a plain getter and setter. The Context is used only in the constructor to read
 * the placeholder city name. The code and temperature start at 0 and the flag at true.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;

public class Weather {
    private String name;
    private int weatherCode;
    private int temp;
    private boolean day;

    public Weather(Context context) {
        this.name           = context.getResources().getString(R.string.city_placeholder);
        this.weatherCode    = 0;
        this.temp           = 0;
        this.day            = true;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeatherCode() {
        return weatherCode;
    }

    public void setWeatherCode(int weatherCode) {
        this.weatherCode = weatherCode;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
    public boolean getDay() {
        return day;
    }

    public void setDay(boolean day) {
        this.day = day;
    }

}
