/*
 * Builds the rows of tappable timestep buttons for the weather map's rain, cloud and pressure
 * layers. initTimestepImageLayerButtons walks each forecast layer and picks the activity's button
 * row by the layer's display name. It then has buildImageTimeStepsUsingInts fill an ordered map
 * from hour increment to ISO 8601 timestamp, dropping steps older than one hour ago.
 * createTimestepButtons clears that row and adds one vertical time-and-day button per map entry; a
 * click moves the selection state held in the activity's fields and reports the step back to the
 * activity. findId hands out view ids not yet used in the activity, from a counter shared by all
 * calls.
 */
package uk.gov.selrara.android.customviews;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.model.TileImageForecastLayer;
import uk.gov.selrara.android.model.TileImageForecastLayerService;
import uk.gov.selrara.android.model.TileImageForecastLayers;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class TimeStepFactory {

    /**
     * Next candidate view id, shared by every call to findId for the life of the process; findId
     * moves it past ids already in use.
     */
    static int id = 1;

    /**
     * Returns at once on a null or empty layer list. Each layer gets its own pass: the map is
     * cleared, the layer's row is chosen, every service's steps are merged into the map, and the
     * row is rebuilt from it.
     */
    public static void initTimestepImageLayerButtons(final WeatherMapActivity ctx, TileImageForecastLayers mTileImageForecastLayers) {
        if (mTileImageForecastLayers == null || mTileImageForecastLayers.getmTileImageForecastLayers() == null || mTileImageForecastLayers.getmTileImageForecastLayers().size() == 0) {
            return;
        }

        // LinkedHashMap keeps keys in first-insertion order, so buttons appear in the order the
        // hour increments were first added. A later service with the same increment overwrites the
        // timestamp but keeps its place.
        Map<Integer, String> timestepButtonDates = new LinkedHashMap<Integer, String>();
        // Cutoff calendar in UTC, created once and used for every layer and service in this call.
        Calendar currentCal = Calendar.getInstance(DateSupport.UTC);
        // Moves the cutoff back one hour, so timesteps from the past hour are kept. At 00:30 the
        // cutoff becomes 23:30 of the day before.
        currentCal.add(Calendar.HOUR_OF_DAY, -1);

        // Get the layer object
        LinearLayout iconTimestepLayout = null;
        // Set to true here and again for each service and never to false, so clicks on buttons
        // built from here report the hour increment key rather than the timestamp.
        boolean useKeyAsTimestep =true;
        Iterator itrLayer = mTileImageForecastLayers.getmTileImageForecastLayers().iterator();
        TileImageForecastLayerService imageServiceLayer;
        while (itrLayer.hasNext()) {
            TileImageForecastLayer forecastLayer = (TileImageForecastLayer) itrLayer.next();
            // The map and the row are reused across layers, so both are reset first. Otherwise one
            // layer's steps would carry into the next, and an unmatched layer name would rebuild
            // the previous layer's row.
            timestepButtonDates.clear();
            iconTimestepLayout = null;

            // Pick the button layout for the map layer by its display name
            if (forecastLayer.getmLayerDisplayName().equalsIgnoreCase("Rainfall")) {
                iconTimestepLayout = ctx.mRainTimestepButtonsLayout;
            } else if (forecastLayer.getmLayerDisplayName().equalsIgnoreCase("Cloud")) {
                iconTimestepLayout = ctx.mCloudTimestepButtonsLayout;
            } else if (forecastLayer.getmLayerDisplayName().equalsIgnoreCase("Pressure")) {
                iconTimestepLayout = ctx.mPressureTimestepButtonsLayout;
            }

            // get the list of timestep service default times string and convert
            Iterator<TileImageForecastLayerService> itr = forecastLayer.getmTileImageForecastLayerServices().iterator();
            while (itr.hasNext()) {
                imageServiceLayer = itr.next();
                useKeyAsTimestep = true;

                // Steps from all of a layer's services land in the same map, keyed by increment.
                buildImageTimeStepsUsingInts(currentCal, imageServiceLayer, timestepButtonDates);
            }

            // The layout is null when the name matches none of the three. If it is null,
            // createTimestepButtons does nothing.
            createTimestepButtons(ctx, iconTimestepLayout, timestepButtonDates,useKeyAsTimestep);
        }
    }

    /**
     * Parses the service's default time, then for each hour increment computes the default time
     * plus that increment. The step is kept when it is not before the cutoff. With a default of
     * 12:00 and a cutoff of 13:30, increment 1 gives 13:00 and is dropped, and increment 2 gives
     * 14:00 and is stored under key 2.
     */
    private static void buildImageTimeStepsUsingInts(Calendar currentCal, TileImageForecastLayerService imageServiceLayer, Map<Integer, String> timestepButtonDates) {
        String timestepButtonVal;
        QLog.i("Z string to convert "+imageServiceLayer.getmTimeStepDefaultTime());
        Date defaultTimeDate = DateSupport.stringToDate(imageServiceLayer.getmTimeStepDefaultTime(), "yyyy-MM-dd'T'HH:mm:ss");
        QLog.i("converted to "+defaultTimeDate.toString());
        Calendar timeStepCal = Calendar.getInstance(DateSupport.UTC);
        QLog.i("CAl 1 "+timeStepCal.getTime().toString());
        // The parsed default time replaces the current time on the UTC calendar.
        timeStepCal.setTime(defaultTimeDate);
        QLog.i("CAl 2 "+timeStepCal.getTime().toString());

        for (Integer hourIncrement : imageServiceLayer.getmTimeSteps()) {
            // A zero increment leaves the calendar at the default time, so that step is the
            // default time itself.
            if (hourIncrement!=0){
                timeStepCal.add(Calendar.HOUR, hourIncrement);
            }

            QLog.i("timestepcal "+timeStepCal.getTime().toString());
            timestepButtonVal = DateSupport.dateToStringUsingFormat(timeStepCal.getTime(), DateSupport.ISO8601_FULL_DATE_FORMAT);
            QLog.i("Image Layer Timestep - " + timestepButtonVal +" currentCal "+currentCal.getTime().toString());
            // Not after means at or later than the cutoff, so a step exactly one hour old is still
            // kept.
            if (!currentCal.after(timeStepCal)){
                QLog.i("add button "+timestepButtonVal);
                timestepButtonDates.put(hourIncrement, timestepButtonVal);
            }
            // Resetting to the default time makes each increment an offset from it, not from the
            // previous step: increments 3 and 6 give +3h and +6h, not +9h.
            timeStepCal.setTime(defaultTimeDate);
            QLog.i("add button END");
        }
    }

    private static void buildImageTimeStepsUsingDates(Calendar currentCal, TileImageForecastLayerService imageServiceLayer, Map<Integer, String> timestepButtonDates) {

        Date serviceTimestepDate;
        String serviceTimeStepString;
        Calendar timeStepCal = Calendar.getInstance(DateSupport.UTC);
        QLog.i("DATES code "+timeStepCal.getTime().toString());

        List<String> serviceTimes = imageServiceLayer.getTimes();
        if (serviceTimes != null) {
            int count = 0;

            for (String dateString : serviceTimes) {
                serviceTimeStepString = dateString;
                serviceTimestepDate = DateSupport.stringToDate(serviceTimeStepString, "yyyy-MM-dd'T'HH:mm:ss");
                timeStepCal.setTime(serviceTimestepDate);
                if (!currentCal.after(timeStepCal)){
                    timestepButtonDates.put(count, serviceTimeStepString);
                }

                count = count + 1;
            }
        }

    }

    /**
     * This will create all timestep buttons for 1 radar tile image layer
     */
    public static void createTimestepButtons(final WeatherMapActivity ctx, LinearLayout parentLayout, Map<Integer, String> layerTimesteps, final boolean useKeyAsTimestep) {

        // A null row, as when a layer name matched no row, leaves everything unchanged. Otherwise
        // the row's old buttons are removed first, so a rebuild replaces the buttons rather than
        // appending to them.
        if (parentLayout != null) {
            // Remove all existing timestep
            // buttons
            if (parentLayout.getChildCount() > 0) {
                parentLayout.removeAllViews();
            }

            int viewMargDimenLeft;
            int viewMargDimenTop;
            int viewDateMargDimenTop;
            int viewPadDimenSides;
            int viewPadDimenTopBottom;

            // Create base LayoutParams for any views that need it
            LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // layout params with margin bottom
            LinearLayout.LayoutParams paramsWrapMarginBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // layout params with margin left
            LinearLayout.LayoutParams paramsWrapMarginLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Dimensions come back as whole pixels, ready for margins, padding and pixel text
            // sizes.
            viewMargDimenLeft = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_margin_left);
            viewMargDimenTop = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_margin_top);
            viewDateMargDimenTop = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_date_margin_top);
            viewPadDimenSides = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_padding_sides);
            viewPadDimenTopBottom = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_padding_top_bottom);

            // One LayoutParams object is shared by every button layout in this row, so all buttons
            // get the same left, right and bottom margins.
            paramsWrapMarginLeft.setMargins(viewMargDimenLeft, 0, viewMargDimenLeft, viewMargDimenTop);

            // get dimensions from resources
            int timeStepTimeFontSize = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_time_font_size);
            int timeStepDateFontSize = ctx.getResources().getDimensionPixelSize(R.dimen.map_timestep_textview_button_date_font_size);

            // Load the colour state lists; plain colours are used if they fail to load
            ColorStateList colorStateListTimestepTime = null;
            try {
                colorStateListTimestepTime = ColorStateList.createFromXml(ctx.getResources(), ctx.getResources().getXml(R.drawable.map_timestep_time_text));

            } catch (Exception e) {
                // do nothing
            }

            ColorStateList colorStateListTimestepDate = null;
            try {
                colorStateListTimestepDate = ColorStateList.createFromXml(ctx.getResources(), ctx.getResources().getXml(R.drawable.map_timestep_date_text));

            } catch (Exception e) {
                // do nothing
            }

            int colourTimeStepTimeDefault = ctx.getResources().getColor(R.color.action_bar_text_color);
            int colourTimeStepDateDefault = ctx.getResources().getColor(R.color.action_bar_text_color);

            // Font styles for time and date
            Typeface timeStepTimeTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
            Typeface timeStepDateTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

            DateFormat format = DateSupport.HOURS_MIN_TIME_FORMAT;

            SimpleDateFormat dateFormatDayMonth = new SimpleDateFormat("dd MMM");

            String timeStepAccString = ctx.getResources().getString(R.string.map_accessibility_timestep);

            Iterator<Map.Entry<Integer, String>> timestepButtons = layerTimesteps.entrySet().iterator();
            while (timestepButtons.hasNext()) {
                Map.Entry<Integer, String> pairs = timestepButtons.next();

                final String timeStepString = pairs.getValue();
                final Integer timeStepKey = pairs.getKey();

                QLog.i("A>Createbutton "+timeStepString);
                // Parses the stored ISO 8601 string back into a Date for display.
                Date timeStepDate = DateSupport.stringToDate(timeStepString, DateSupport.ISO8601_FULL_DATE_FORMAT);
                QLog.i("GMTOFFSET "+Utils.getGMTOffset());
                QLog.i("B>TIme created "+timeStepDate.toString());

                // When the offset is not zero, the value of getGMTOffsetMillis is subtracted from
                // the instant; if it returns 3600000, 14:00 becomes 13:00. getHours and getMinutes
                // then read the result in the JVM default time zone.
                if (Utils.getGMTOffset()!=0) {
                    timeStepDate.setTime(timeStepDate.getTime() + (Utils.getGMTOffsetMillis()*-1));
                }
                QLog.i("C>Time created "+timeStepDate.toString());

                String zeroHour = "";
                String zeroMinute = "";

                // Pads single-digit fields, so 9 hours and 5 minutes show as 09:05.
                if (timeStepDate.getHours() < 10) {
                    zeroHour = "0";
                }
                if (timeStepDate.getMinutes() < 10) {
                    zeroMinute = "0";
                }

                String timestepButtonTime = zeroHour + timeStepDate.getHours() + ":" + zeroMinute + timeStepDate.getMinutes();
                QLog.i("D>Createbutton "+timestepButtonTime);
                // Second line of the button: the day and short month name, in the dd MMM pattern.
                String timeStepButtonDayMonth = DateSupport.dateToStringUsingFormat(timeStepDate, dateFormatDayMonth);

                final TextView timestepTextViewTime = new TextView(ctx.getApplicationContext());
                // Each text view gets an id not yet used in the activity, taken from findId.
                timestepTextViewTime.setId(findId(ctx));
                timestepTextViewTime.setLayoutParams(paramsWrap);
                timestepTextViewTime.setPadding(viewPadDimenSides, viewPadDimenTopBottom, viewPadDimenSides, 0);

                // add text views and layouts
                if (colorStateListTimestepTime != null) {
                    // A state list can give enabled and disabled text different colours, and the
                    // click handler disables the selected button's text views.
                    timestepTextViewTime.setTextColor(colorStateListTimestepTime);
                } else {
                    timestepTextViewTime.setTextColor(colourTimeStepTimeDefault);
                }
                timestepTextViewTime.setTypeface(timeStepTimeTypeface);
                timestepTextViewTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeStepTimeFontSize);
                timestepTextViewTime.setText(timestepButtonTime);

                // add text views and layouts
                final TextView timestepTextViewDate = new TextView(ctx.getApplicationContext());
                timestepTextViewDate.setId(findId(ctx));
                // The same margin object is set again on each pass with the same values and shared
                // by all date views.
                paramsWrapMarginBottom.setMargins(0, viewDateMargDimenTop, 0, viewPadDimenTopBottom);
                timestepTextViewDate.setLayoutParams(paramsWrapMarginBottom);
                timestepTextViewDate.setPadding(viewPadDimenSides, 0, viewPadDimenSides, viewPadDimenTopBottom);

                if (colorStateListTimestepDate != null) {
                    timestepTextViewDate.setTextColor(colorStateListTimestepDate);
                } else {
                    timestepTextViewDate.setTextColor(colourTimeStepDateDefault);
                }

                timestepTextViewDate.setTypeface(timeStepDateTypeface);
                timestepTextViewDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeStepDateFontSize);
                timestepTextViewDate.setText(timeStepButtonDayMonth);

                // add both text views to the timestep button layout,
                // which has its own background
                final LinearLayout timestepButtonLayout = new LinearLayout(ctx.getApplicationContext());
                timestepButtonLayout.setLayoutParams(paramsWrapMarginLeft);
                timestepButtonLayout.setOrientation(LinearLayout.VERTICAL);
                timestepButtonLayout.setClickable(true);
                timestepButtonLayout.setBackgroundResource(R.drawable.map_time_back);
                timestepButtonLayout.addView(timestepTextViewTime);
                timestepButtonLayout.addView(timestepTextViewDate);

                // Screen readers announce the time, the day and month, then the accessibility
                // suffix string.
                timestepButtonLayout.setContentDescription(timestepButtonTime + " " + timeStepButtonDayMonth + " " + timeStepAccString);

                // set listeners
                timestepButtonLayout.setGravity(Gravity.CENTER);
                timestepButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event is sent only on the first tap, while the activity's
                        // flag is still false.
                        if (!ctx.mTimestepsTapped) {
                            FlurryAgent.onEvent("Map Timesteps Tapped");
                            ctx.mTimestepsTapped = true;
                        }

                        // Re-enables the previously selected time and date, then disables the
                        // tapped pair, so the disabled state marks the current selection. Both
                        // selection fields must already hold views before the first tap. Child 0
                        // is the time and child 1 the date, matching the order in which they were
                        // added.
                        ctx.mCurrentTimestepTimeTextViewSelected.setEnabled(true);
                        LinearLayout thisView = (LinearLayout) v;
                        ctx.mCurrentTimestepTimeTextViewSelected = (TextView) thisView.getChildAt(0);
                        ctx.mCurrentTimestepTimeTextViewSelected.setEnabled(false);

                        ctx.mCurrentTimestepDateTextViewSelected.setEnabled(true);
                        ctx.mCurrentTimestepDateTextViewSelected = (TextView) thisView.getChildAt(1);
                        ctx.mCurrentTimestepDateTextViewSelected.setEnabled(false);

                        // With a key, the activity receives the hour increment as text, such as
                        // "3" for three hours after the default time.
                        if (useKeyAsTimestep) {
                            ctx.onTimeStepButtonClick(timeStepKey.toString());
                        } else {
                            ctx.onTimeStepButtonClick(timeStepString);
                        }
                    }
                });

                // Buttons are added in map iteration order, which is the order built by
                // buildImageTimeStepsUsingInts.
                parentLayout.addView(timestepButtonLayout);
            }

        } // end (parentLayout!=null)
    } // end method

    /** Call within your factory methods.
     * @param activity Pass your Activity.
     * @return An integer value to set to the id member of your view.
     */
    public static int findId(Activity activity){
        // Starts from the shared counter and steps past any id already found in the activity's
        // view hierarchy, then returns that id and advances the counter. With the counter at 1 and
        // views 1 and 2 present, it returns 3 and leaves the counter at 4.
        View v = activity.findViewById(id);
        while (v != null){
            v = activity.findViewById(++id);
        }
        return id++;
    }

}
