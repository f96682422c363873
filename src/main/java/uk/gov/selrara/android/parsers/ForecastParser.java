/*
 * Downloads a forecast XML feed and turns it into one SiteForecast using Android's SAX element
 * listeners. parse maps the element path BestFcst, Forecast, Location, Day onto listeners for a
 * unit block and three WeatherParameters blocks (day, night and per time step). All of these write
 * into shared scratch objects. Start listeners reset or label the scratch values, and end
 * listeners copy them into the lists that become the result. Any failure while fetching or parsing
 * yields null instead of a partial result.
 */
package uk.gov.selrara.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import uk.gov.selrara.android.model.DayForecast;
import uk.gov.selrara.android.model.Forecast;
import uk.gov.selrara.android.model.SiteForecast;
import uk.gov.selrara.android.utils.QLog;

/**
 * Each instance parses the single URL given to BaseParser; all parse state is local, so each parse
 * call fetches and builds afresh.
 */
public class ForecastParser extends BaseParser {

    /**
     * Root tag name; android.sax rejects a document whose root element has a different name, and
     * parse then returns null.
     */
    private final static String BESTFCST = "BestFcst";
    /**
     * Unit block directly under the root; its children hold unit strings, not forecast values.
     */
    private final static String PARAMS = "uoms";
    private final static String FORECAST = "Forecast";
    private final static String LOCAITON = "Location";
    private final static String DAY = "Day";
    private final static String DAYVALUES = "DayValues";
    private final static String NIGHTVALUES = "NightValues";
    private final static String WEATHERPARAMS = "WeatherParameters";
    /**
     * Same tag as WEATHERPARAMS. android.sax matches by parent, here TimeStep, so the listeners on
     * each block stay separate.
     */
    private final static String WEATHERPARAMSTIMESTEP = "WeatherParameters";
    private final static String TIMESTEPS = "TimeSteps";
    private final static String TIMESTEP = "TimeStep";

    // Attributes
    private final static String DATADATE = "dataDate";
    /**
     * Attribute names read in start listeners; a missing attribute gives index -1, for which SAX
     * Attributes returns a null value.
     */
    private final static String LOCATIONID = "id";
    private final static String DAYDATE = "date";


    // Params text elements
    private final static String PARAM_TEMP = "t";
    /**
     * Unit tags share names with the data tags below; matching is by path, so the same name under
     * uoms sets a unit and under WeatherParameters sets a value.
     */
    private final static String PARAM_FEELSLIKE = "f";
    private final static String PARAM_RELHUMID = "h";
    private final static String PARAM_PRESSURE = "p";
    private final static String PARAM_VISIBILITY = "v";
    private final static String PARAM_WINDSPEED = "ws";
    private final static String PARAM_WINDGUST = "wg";

    // Data text elements
    private final static String PRESSURE = "p";
    /**
     * Eleven data tags, the same eleven fields clearValues resets; the uoms block carries units
     * for seven of them.
     */
    private final static String VISIBILITY = "v";
    private final static String TEMP = "t";
    private final static String FEELSLIKE = "f";
    private final static String RELHUMID = "h";
    private final static String WINDDIRECTION = "wd";
    private final static String WINDSPEED = "ws";
    private final static String WINDGUST = "wg";
    private final static String WEATHERTYPE = "wt";
    private final static String RAINPROB = "pp";
    private final static String MAXUVINDEX = "uv";

    /**
     * Attribute on TimeStep; it labels the Forecast, and clearValues leaves it alone.
     */
    private final static String TIMESTEPTIME = "time";


    public ForecastParser(String feedUrl) {
        super(feedUrl);
    }

    /**
     * All listeners are attached before the single Xml.parse call; returns the filled
     * SiteForecast, or null after any exception.
     */
    public SiteForecast parse() {

        // Only the listeners write into the result, so fields whose elements never appear keep
        // their construction values.
        final SiteForecast locationForecast = new SiteForecast();
        final List<DayForecast> dayForecasts = new ArrayList<DayForecast>();
        // A single mutable DayForecast and Forecast are filled by all listeners and copied at each
        // element end. The Forecast values are cleared when each WeatherParameters block starts;
        // the DayForecast is never reset, so a value missing from one Day keeps the previous Day's value.
        final DayForecast dayForecastCurrent = new DayForecast();
        // Collects the time steps of the current Day; emptied at each TimeSteps end.
        final List<Forecast> timeStepForecasts = new ArrayList<Forecast>();
        final Forecast forecastCurrent = new Forecast();

        // Elements are matched by exact parent-child path; the same tag at any other depth fires
        // no listener.
        final RootElement root = new RootElement(BESTFCST);
        final Element params = root.getChild(PARAMS);
        final Element forecastnode = root.getChild(FORECAST);
        final Element location = forecastnode.getChild(LOCAITON);
        final Element day = location.getChild(DAY);
        final Element dayValues = day.getChild(DAYVALUES);
        final Element weatherParamsDay = dayValues.getChild(WEATHERPARAMS);
        final Element nightValues = day.getChild(NIGHTVALUES);
        final Element weatherParamsNight = nightValues.getChild(WEATHERPARAMS);
        final Element timeSteps = day.getChild(TIMESTEPS);
        final Element timeStep = timeSteps.getChild(TIMESTEP);
        final Element weatherParamsTimeStep = timeStep.getChild(WEATHERPARAMSTIMESTEP);

        final SiteForecast forecast = locationForecast;

        // Params
        params.getChild(PARAM_FEELSLIKE).setEndTextElementListener(new EndTextElementListener() {

            // Text listeners receive the element's whole text body and store it unconverted; a
            // repeated uoms child overwrites the earlier unit.
            public void end(String body) {
                forecast.setmFeelsLikeTempUnit(body);
            }
        });

        params.getChild(PARAM_WINDGUST).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmWindGustUnit(body);
            }
        });

        params.getChild(PARAM_PRESSURE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmPressureUnit(body);
            }
        });

        params.getChild(PARAM_RELHUMID).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmSrcRelHumidityUnit(body);
            }
        });

        params.getChild(PARAM_TEMP).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmTempUnit(body);
            }
        });

        params.getChild(PARAM_VISIBILITY).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmVisUnit(body);
            }
        });

        params.getChild(PARAM_WINDSPEED).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecast.setmWindSpeedUnit(body);
            }
        });

        // The dataDate attribute on Forecast dates the whole site forecast.
        forecastnode.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                forecast.setmDataDate(attributes.getValue(attributes.getIndex(DATADATE)));
            }
        });

        // Each Location start overwrites the site id, so with several Location elements the last
        // one wins.
        location.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                forecast.setmSiteId(attributes.getValue(attributes.getIndex(LOCATIONID)));
            }
        });
        // Hands over the day list itself; that list is never cleared, so days from every Location
        // end up in it.
        location.setEndElementListener(new EndElementListener() {
            public void end() {
                forecast.setmDayForecasts(dayForecasts);
            }
        });
        // Stamps the date on the scratch day before its children fill it.
        day.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                dayForecastCurrent.setmDayDate(attributes.getValue(attributes.getIndex(DAYDATE)));
            }
        });
        // A Day is stored only at its end, after its day, night and time-step children have all
        // written into the scratch.
        day.setEndElementListener(new EndElementListener() {
            public void end() {
                dayForecasts.add(dayForecastCurrent.copy());
            }
        });
        // Clearing at block start makes a data tag that is missing here null instead of the prior
        // block's value; DayValues with t but no ws gives a temperature and a null wind speed.
        weatherParamsDay.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                clearValues(forecastCurrent);
            }
        });
        // Stores a copy() of the scratch as the day values, taken after every child of this block
        // has been read.
        weatherParamsDay.setEndElementListener(new EndElementListener() {
            public void end() {
                dayForecastCurrent.setmDayValues(forecastCurrent.copy());
            }
        });
        // These eleven text listeners route each tag body into the matching Forecast field; the
        // night and time-step blocks repeat the same mapping on their own elements.
        weatherParamsDay.getChild(FEELSLIKE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmFeelLikeTemp(body);
            }
        });
        weatherParamsDay.getChild(WINDGUST).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindGust(body);
            }
        });
        weatherParamsDay.getChild(MAXUVINDEX).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmMaxUvIndex(body);
            }
        });
        weatherParamsDay.getChild(PRESSURE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmPressure(body);
            }
        });
        weatherParamsDay.getChild(RAINPROB).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRainProb(body);
            }
        });
        weatherParamsDay.getChild(RELHUMID).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRelHumidity(body);
            }
        });
        weatherParamsDay.getChild(WEATHERTYPE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWeatherType(body);
            }
        });
        weatherParamsDay.getChild(TEMP).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmTemperature(body);
            }
        });
        weatherParamsDay.getChild(VISIBILITY).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmVisibility(body);
            }
        });
        weatherParamsDay.getChild(WINDDIRECTION).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindDirection(body);
            }
        });
        weatherParamsDay.getChild(WINDSPEED).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindSpeed(body);
            }
        });


        // Night values go through the same clear, fill and copy cycle as day values but are stored
        // with setmNightValues.
        weatherParamsNight.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                clearValues(forecastCurrent);
            }
        });
        weatherParamsNight.setEndElementListener(new EndElementListener() {
            public void end() {
                dayForecastCurrent.setmNightValues(forecastCurrent.copy());
            }
        });
        weatherParamsNight.getChild(FEELSLIKE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmFeelLikeTemp(body);
            }
        });
        weatherParamsNight.getChild(WINDGUST).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindGust(body);
            }
        });
        weatherParamsNight.getChild(MAXUVINDEX).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmMaxUvIndex(body);
            }
        });
        weatherParamsNight.getChild(PRESSURE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmPressure(body);
            }
        });
        weatherParamsNight.getChild(RAINPROB).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRainProb(body);
            }
        });
        weatherParamsNight.getChild(RELHUMID).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRelHumidity(body);
            }
        });
        weatherParamsNight.getChild(WEATHERTYPE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWeatherType(body);
            }
        });
        weatherParamsNight.getChild(TEMP).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmTemperature(body);
            }
        });
        weatherParamsNight.getChild(VISIBILITY).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmVisibility(body);
            }
        });
        weatherParamsNight.getChild(WINDDIRECTION).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindDirection(body);
            }
        });
        weatherParamsNight.getChild(WINDSPEED).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindSpeed(body);
            }
        });


        // Runs before the nested WeatherParameters start. Because clearValues leaves the time
        // field alone, the time set here survives into that step's copy. It also stays on the
        // scratch afterwards, so later day or night copies carry the last time set, if any.
        timeStep.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                forecastCurrent.setmTimeStep(attributes.getValue(attributes.getIndex(TIMESTEPTIME)));
            }
        });
        // The list is copied before clearing, so the day keeps its own steps while the collector
        // is reused for the next Day.
        timeSteps.setEndElementListener(new EndElementListener() {
            public void end() {
                dayForecastCurrent.setmTimeSteps(new ArrayList<Forecast>(timeStepForecasts));
                timeStepForecasts.clear();
            }
        });
        // Each step starts with null data fields; only its time is kept.
        weatherParamsTimeStep.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                clearValues(forecastCurrent);
            }
        });
        // Steps are appended in document order; three TimeStep blocks in one Day give a list of
        // three.
        weatherParamsTimeStep.setEndElementListener(new EndElementListener() {
            public void end() {
                timeStepForecasts.add(forecastCurrent.copy());
            }
        });
        // Same eleven mappings as the day block, writing into the scratch that all three blocks
        // share.
        weatherParamsTimeStep.getChild(FEELSLIKE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmFeelLikeTemp(body);
            }
        });
        weatherParamsTimeStep.getChild(WINDGUST).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindGust(body);
            }
        });
        weatherParamsTimeStep.getChild(MAXUVINDEX).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmMaxUvIndex(body);
            }
        });
        weatherParamsTimeStep.getChild(PRESSURE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmPressure(body);
            }
        });
        weatherParamsTimeStep.getChild(RAINPROB).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRainProb(body);
            }
        });
        weatherParamsTimeStep.getChild(RELHUMID).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmRelHumidity(body);
            }
        });
        weatherParamsTimeStep.getChild(WEATHERTYPE).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWeatherType(body);
            }
        });
        weatherParamsTimeStep.getChild(TEMP).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmTemperature(body);
            }
        });
        weatherParamsTimeStep.getChild(VISIBILITY).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmVisibility(body);
            }
        });
        weatherParamsTimeStep.getChild(WINDDIRECTION).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindDirection(body);
            }
        });
        weatherParamsTimeStep.getChild(WINDSPEED).setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                forecastCurrent.setmWindSpeed(body);
            }
        });

        // getInputStream runs inside the try, so a failed connection or timeout is logged and
        // returned as null, the same as malformed XML.
        try {
            // The stream is decoded as UTF-8, and the handler from root drives every listener
            // registered above.
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Anything parsed before the failure is discarded.
            QLog.e("Parse forecast failure", e);
            return null;
        }
        return locationForecast;
    }

    /**
     * Resets the eleven data fields to null; the time-step field is not touched.
     */
    private static void clearValues(Forecast f) {
        f.setmFeelLikeTemp(null);
        f.setmWindGust(null);
        f.setmMaxUvIndex(null);
        f.setmPressure(null);
        f.setmRainProb(null);
        f.setmRelHumidity(null);
        f.setmWeatherType(null);
        f.setmTemperature(null);
        f.setmVisibility(null);
        f.setmWindDirection(null);
        f.setmWindSpeed(null);
    }

}
