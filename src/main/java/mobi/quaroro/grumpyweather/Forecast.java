/*
 * Holds a three-day forecast as parallel lists indexed 0 to 2. Callers append weather codes and
 * day and night temperatures, while the constructor fills the day names once from the calendar.
 * Each getter reads by that index, so its list must already hold an entry there.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class Forecast {

    // The first days repeat at the end so the following days can be looked up without wrapping around.
    public static String[] namesOfDays = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday","Monday", "Tuesday"};
    private ArrayList<Integer> weatherCode                       = new ArrayList<Integer>();
    private ArrayList<Integer> tempDay                       = new ArrayList<Integer>();
    private ArrayList<Integer> tempNight                     = new ArrayList<Integer>();
    private ArrayList<String> day                            = new ArrayList<String>();

    public Forecast(Context context)
    {

        // DAY_OF_WEEK runs from 1 to 7, so currentDay+2 reaches at most 9, the last index of
        // namesOfDays.
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        day.add(namesOfDays[currentDay]);
        day.add(namesOfDays[currentDay+1]);
        day.add(namesOfDays[currentDay+2]);

    }


    public int getWeatherCode(int day)
    {
        return this.weatherCode.get(day);
    }
    public void setWeatherCodes(int code)
    {
        // Inserting at the front shifts any codes already present to later indexes; on an empty
        // list this leaves the same code at indexes 0, 1 and 2.
        this.weatherCode.add(0, code);
        this.weatherCode.add(1, code);
        this.weatherCode.add(2, code);
    }
    public void addWeatherCode(int weatherCode)
    {
        this.weatherCode.add(weatherCode);
    }

    public int getTempDay(int day)
    {
        return this.tempDay.get(day);
    }
    public void addTempDay(int temp)
    {
        this.tempDay.add(temp);
    }

    public int getTempNight(int day)
    {
        return this.tempNight.get(day);
    }
    public void addTempNight(int temp)
    {
        this.tempNight.add(temp);
    }

    public String getDay(int day)
    {
        return this.day.get(day);
    }


}
