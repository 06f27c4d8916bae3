/*
 * Holds a three-day outlook as parallel lists of weather ids, day temperatures, night temperatures
 * and day labels, where index i in each list describes the same day. The labels are fixed at
 * construction from the device calendar. The other lists start empty and are filled by the add
 * methods in day order.
 */
package mobi.quaroro.grumpyweather;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

public class DailyForecast {
	
	/**
	 * The ten entries wrap past Saturday so that currentDay + 2 stays in range for any DAY_OF_WEEK
	 * from 1 to 7, with a highest index of 7 + 2 = 9.
	 */
	public static String[] dayNames = new String[] {
		"Sunday",
		"Monday", 
		"Tuesday", 
		"Wednesday", 
		"Thursday", 
		"Friday", 
		"Saturday", 
		"Sunday",
		"Monday", 
		"Tuesday"
	};
	 
	private ArrayList<Integer> weatherIds = new ArrayList<Integer>();
	private ArrayList<Integer> dayTemps = new ArrayList<Integer>();
	private ArrayList<Integer> nightTemps = new ArrayList<Integer>();
	private ArrayList<String> dayLabels = new ArrayList<String>();

	public DailyForecast(Context c) {
		// DAY_OF_WEEK is 1-based, so indexing the 0-based table yields the following days
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// Example: on Saturday DAY_OF_WEEK is 7, giving the labels Sunday, Monday and Tuesday from
		// indices 7, 8 and 9.
		dayLabels.add(dayNames[currentDay]);
		dayLabels.add(dayNames[currentDay + 1  ]);
		dayLabels.add(dayNames[currentDay + 2]);		
	}
	
	/**
	 * Each getter throws IndexOutOfBoundsException if fewer than i + 1 values were added to its
	 * list.
	 */
	public int getWeatherId(int i) {
		return weatherIds.get(i);
	}
	
	
	/**
	 * Inserts the same id three times at the front, which shifts every id already in the list back
	 * by three places.
	 */
	public void prependWeatherId(int d) {
		weatherIds.add(0, d);
		weatherIds.add(1, d);
		weatherIds.add(2, d);
	}
	
	public void addWeatherId(int d) {
		weatherIds.add(d);
	}
	
	public int getDayTemp(int i) {
		return dayTemps.get(i);
	}
	
	public void addDayTemp(int d) {
		dayTemps.add(d);
	}
	
	public int getNightTemp(int i) {
		return nightTemps.get(i);
	}
	
	public void addNightTemp(int d) {
		nightTemps.add(d);
	}
	
	public String getDayLabel(int i) {
		return dayLabels.get(i);
	}
}
