/*
 * Calls WeatherApi against the city data and checks what it parses: search results formatted as
 * Name,CC, temperatures rounded in the units asked for, forecasts that begin with tomorrow, and
 * the no-data result for an unknown city.
 */
package mobi.quaroro.grumpyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** WeatherApi against the stand-in server of stubs/. */
public class WeatherApiTest extends AppCase {

	@Test
	public void searchListsMatchingCitiesWithCountry() {
		WeatherApi api = WeatherApi.getInstance(app);
		// The query is matched as a prefix of the name in any case, and each listed city comes
		// back with its country code.
		assertEquals(Arrays.asList("Paris,FR", "Paris,US"), api.searchCities("par"));
		assertEquals(Collections.emptyList(), api.searchCities("zzz"));
		// a match without a country ends the list
		assertEquals(Arrays.asList("Cairo,EG"), api.searchCities("c"));
	}

	@Test
	public void currentWeatherIsRoundedInTheAskedUnits() {
		WeatherApi api = WeatherApi.getInstance(app);
		CurrentWeather helsinki = api.fetchCurrentWeather(60.17, 24.94, "&units=metric");
		assertEquals("Helsinki", helsinki.getCityName());
		assertEquals(600, helsinki.getWeatherId());
		assertEquals(-12, helsinki.getTemperature());
		assertEquals(10, api.fetchCurrentWeather(60.17, 24.94, "&units=imperial").getTemperature());
		// An empty units query gives Kelvin: a stored -12 °C, for example, is 10.4 °F and 261.15
		// K, which round to 10 and 261.
		assertEquals(261, api.fetchCurrentWeatherByCity("Helsinki,FI", "").getTemperature());
	}

	@Test
	public void forecastSkipsToday() {
		DailyForecast london = WeatherApi.getInstance(app).fetchDailyForecastByCity("London,GB", "&units=metric");
		// Index 0 is tomorrow, because the first row of the answer is skipped.
		assertEquals(802, london.getWeatherId(0));
		assertEquals(801, london.getWeatherId(2));
		assertEquals(11, london.getDayTemp(0));
		assertEquals(4, london.getNightTemp(2));
	}

	@Test
	public void unknownCityGivesNoDataCodeAndNoForecast() {
		WeatherApi api = WeatherApi.getInstance(app);
		CurrentWeather unknown = api.fetchCurrentWeatherByCity("Nowhere,XX", "&units=metric");
		assertEquals(1300, unknown.getWeatherId());
		assertEquals(app.getString(R.string.city_placeholder), unknown.getCityName());
		assertNull(api.fetchDailyForecastByCity("Nowhere,XX", "&units=metric"));
		// Coordinates always find a city, the nearest one in the data, so only a search by name
		// can miss.
		assertTrue(api.fetchDailyForecast(60.17, 24.94, "&units=metric") != null);
	}
}
