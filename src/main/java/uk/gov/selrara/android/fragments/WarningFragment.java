/*
 * Shows weather warnings for a region inside a fragment in two forms: a fixed panel of five
 * weather icons with a detail text, and bars inflated into the root layout, one per warning.
 * addWarnings walks a region's warnings and recolours each icon through setWeatherWarningIconLevel
 * and setNewWarningBasedOnType. Those two record the highest non-green, non-grey level in
 * mWarningText and mCurrentWarningLevel, and addWarnings then reads that state to choose the text
 * and what a tap on the panel opens. resetAllNewWarnings or greyOutNewWarnings clear that state,
 * so one of them should run before each new round of addWarnings. Every path that opens details
 * starts WeatherWarningActivity with the same six extras, and onCreateView must run before any
 * public method, since each one uses the views or inflater it stores.
 */
package uk.gov.selrara.android.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alsato.android.lib.util.StringSupport;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.model.WeatherWarning.WEATHER_WARNING_TYPE;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.WeatherDataHelper;

public class WarningFragment extends Fragment {
	
	private RelativeLayout mRootLayout;
	private LayoutInflater mInflater;
	private RelativeLayout mWarningParentLayout;
	private TextView mWarningDetailsText;
	private ImageView mWarningRainImage;
	private ImageView mWarningWindImage;
	private ImageView mWarningSnowImage;
	private ImageView mWarningIceImage;
	private ImageView mWarningFogImage;
	/**
	 * Holds -1 until a warning is recorded, so the first non-green, non-grey warning with a level
	 * value of 0 or more replaces it. After that the value only rises until a reset sets it back
	 * to -1.
	 */
	private int mCurrentWarningLevel = -1;
	/**
	 * Stays set across addWarnings calls until resetAllNewWarnings or greyOutNewWarnings sets it
	 * back to the empty string; addWarnings treats null and empty alike as "no warning".
	 */
	private String mWarningText;
	private static String SPACE = " ";
	/**
	 * The six keys below name the intent extras sent to WeatherWarningActivity; the region travels
	 * as its enum ordinal, so reordering Region constants changes what a stored ordinal means.
	 */
	public static final String WARNING_ID_KEY = "weather_warning_id";
	public static final String WARNING_LIST_ID_KEY = "weather_warning_list_id";
	public static final String WARNING_LEVEL_KEY = "weather_warning_level";
	public static final String WARNING_CLASS_KEY = "weather_warning_class";
	public static final String WARNING_WEATHER_KEY = "weather_warning_weather";
	public static final String WARNING_REGION_KEY = "weather_warning_region";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_warning, container, false);

		// addWarning inflates bars later with this inflater, so it needs onCreateView to have run
		// first.
		mInflater = inflater;
		initViews(mRootLayout);
		return mRootLayout;
	}

	private void initViews(View view) {
		mWarningParentLayout = (RelativeLayout) view.findViewById(R.id.warnings_container_layout); 
		mWarningDetailsText = (TextView) view.findViewById(R.id.warnings_detail_text); 
		mWarningRainImage = (ImageView) view.findViewById(R.id.warnings_rain_image); 
		mWarningWindImage = (ImageView) view.findViewById(R.id.warnings_wind_image); 
		mWarningSnowImage = (ImageView) view.findViewById(R.id.warnings_snow_image); 
		mWarningIceImage = (ImageView) view.findViewById(R.id.warnings_ice_image); 
		mWarningFogImage = (ImageView) view.findViewById(R.id.warnings_fog_image); 
	}
	
	/**
	 * The Boolean is unboxed here, so passing null throws instead of choosing a state.
	 */
	public void toggleWarnings(Boolean off){
		if(off){
			mWarningParentLayout.setVisibility(View.GONE);
		}else{
			mWarningParentLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * warningRegion must be non-null because its code is read at once. overideRegion is optional,
	 * and when it is given the details screen opens at once rather than on a tap.
	 */
	public void addWarnings(List<WeatherWarning> weatherWarningsForRegion, 
			Region warningRegion, Region overideRegion, List<WeatherWarning> weatherWarningsOverall, String validCode){
		
		WeatherWarning weatherWarning = null;
		QLog.i("+++++ Add warnings to fragment");

		//Only show warnings for a known region or an override region
		if((!warningRegion.getCode().equalsIgnoreCase("xx"))||(overideRegion!=null)){

			//Process warnings
			mWarningParentLayout.setVisibility(View.VISIBLE);
			
			//Cycle through all warnings to change icon colour
			for (Iterator<WeatherWarning> iter = weatherWarningsForRegion.iterator(); iter.hasNext();) {
				// After the loop this variable holds the last warning in the region list, which is
				// the one the panel links to below; it stays null when the list is empty.
				weatherWarning = iter.next();
				// Each call may raise mCurrentWarningLevel and set mWarningText, and the branch
				// below depends on that.
				setWeatherWarningIconLevel(weatherWarning.getWarningType(), weatherWarning.getmWarningLevel(), weatherWarning, warningRegion); 
			}
			
			//Check what warning text message to show
			if(mWarningText == null || (mWarningText!=null && mWarningText.equalsIgnoreCase(""))){
				//No warning for this region
				QLog.i("+++++ ALL GREEN NOTHING DOING");

				// When the region has no active warning, the panel can still link to the first
				// warning of the overall list, using the region resolved from validCode.
				QLog.i("THere are " + weatherWarningsOverall.size() + " other warnigns");
				//Link to the first warning for all regions, if there is one
				if(weatherWarningsOverall.size()>0){
					setWarningFragmentOnClick(weatherWarningsOverall.get(0), Region.getRegionForCode(validCode));
				}else{
					// With no warnings anywhere, the panel is made unclickable and loses its
					// selector background so it gives no tap feedback.
					mWarningParentLayout.setClickable(false);
					mWarningParentLayout.setBackgroundDrawable(null);
				}
			}else{			
				//Link the overall layout to the last warning of the region
				if (weatherWarning!=null){
					// Even with an override, the warning passed on is the region's last one; only
					// the region extra comes from overideRegion.
					if(overideRegion!=null){
						//If override we show the warning screen immediately
						setWarningFragmentImmediate(weatherWarning, overideRegion);
					}else{
						//Otherwise we show it on click
						setWarningFragmentOnClick(weatherWarning, warningRegion);
					}
					// Only reached when the region list was non-empty, so text left over from an
					// earlier call is not shown with a null warning.
					mWarningDetailsText.setText(mWarningText);
					mWarningDetailsText.setContentDescription(mWarningText);
				}
			}
	
		}else{
			mWarningParentLayout.setVisibility(View.GONE);
		}
		
	}
	
	private void setWarningFragmentImmediate(final WeatherWarning weatherWarning, final Region warningRegion){
		
		// The same selector background as the tap path is applied so the panel looks the same both
		// ways. There is no catch here, so an unattached fragment fails on getActivity().
		final int resId = WeatherDataHelper.generateResId(getActivity().getApplicationContext(), "selector_weather_warning_layout", "drawable");
		Drawable warningSelectorDrawable = getResources().getDrawable(resId);
		mWarningParentLayout.setBackgroundDrawable(warningSelectorDrawable);

		Intent weatherWarnIntent = new Intent(getActivity(), WeatherWarningActivity.class);

		weatherWarnIntent.putExtra(WARNING_ID_KEY, weatherWarning.getmWarningId());
		weatherWarnIntent.putExtra(WARNING_LIST_ID_KEY, weatherWarning.getmWarningListId());
		weatherWarnIntent.putExtra(WARNING_LEVEL_KEY, weatherWarning.getmWarningLevel());
		weatherWarnIntent.putExtra(WARNING_CLASS_KEY, weatherWarning.getmWarningClass());
		weatherWarnIntent.putExtra(WARNING_WEATHER_KEY, weatherWarning.getmWeatherType());
		// The region is sent by ordinal, matching the other two launch paths.
		weatherWarnIntent.putExtra(WARNING_REGION_KEY, warningRegion.ordinal());
		startActivity(weatherWarnIntent);
		
	} 
	
	private void setWarningFragmentOnClick(final WeatherWarning weatherWarning, final Region warningRegion){
		// If the fragment is not attached or the views are not yet bound, the NullPointerException
		// is caught and logged, leaving the background and listener as they were.
		try{
			final int resId = WeatherDataHelper.generateResId(getActivity().getApplicationContext(), "selector_weather_warning_layout", "drawable");
			Drawable warningSelectorDrawable = getResources().getDrawable(resId);
			mWarningParentLayout.setBackgroundDrawable(warningSelectorDrawable);
	
			mWarningParentLayout.setOnClickListener(new View.OnClickListener() {
	
				// The warning and region are captured when the listener is set, so a later tap
				// opens that warning even if newer data has arrived since.
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("Weather Warning Map Shown");
					Intent weatherWarnIntent = new Intent(getActivity(), WeatherWarningActivity.class);
	
					weatherWarnIntent.putExtra(WARNING_ID_KEY, weatherWarning.getmWarningId());
					weatherWarnIntent.putExtra(WARNING_LIST_ID_KEY, weatherWarning.getmWarningListId());
					weatherWarnIntent.putExtra(WARNING_LEVEL_KEY, weatherWarning.getmWarningLevel());
					weatherWarnIntent.putExtra(WARNING_CLASS_KEY, weatherWarning.getmWarningClass());
					weatherWarnIntent.putExtra(WARNING_WEATHER_KEY, weatherWarning.getmWeatherType());
					weatherWarnIntent.putExtra(WARNING_REGION_KEY, warningRegion.ordinal());
	
					startActivity(weatherWarnIntent);
				}
			});
		}catch(NullPointerException e){
			QLog.i("View not quite ready this time");
		}
	}
	
	/**
	 * Picks one of the five panel icons by type; any other type changes nothing. weatherWarning
	 * and warningRegion may be null when the level is green or grey.
	 */
	private void setWeatherWarningIconLevel(WEATHER_WARNING_TYPE weatherWarningType, String weatherWarningLevel, WeatherWarning weatherWarning, Region warningRegion){
		//Check what kind of warning it is based on type
		if(weatherWarningType == WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_RAIN){
			setNewWarningBasedOnType(mWarningRainImage, weatherWarningType, weatherWarningLevel, weatherWarning, warningRegion);
		}else if(weatherWarningType == WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_WIND){
			setNewWarningBasedOnType(mWarningWindImage, weatherWarningType, weatherWarningLevel, weatherWarning, warningRegion);
		}else if(weatherWarningType == WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_SNOW){
			setNewWarningBasedOnType(mWarningSnowImage, weatherWarningType, weatherWarningLevel, weatherWarning, warningRegion);
		}else if(weatherWarningType == WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_ICE){
			setNewWarningBasedOnType(mWarningIceImage, weatherWarningType, weatherWarningLevel, weatherWarning, warningRegion);
		}else if(weatherWarningType == WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_FOG){
			setNewWarningBasedOnType(mWarningFogImage, weatherWarningType, weatherWarningLevel, weatherWarning, warningRegion);
		}
	}
	
	/**
	 * Returns true only if a bar was added to the root layout. It returns false when the fragment
	 * is not attached, or when a grey bar meets a layout that already has children.
	 */
	public boolean addWarning(final String warningId, final String warningListId, final String warningLevel, 
							  final String warningClass, final String warningWeatherType, 
							  final Region warningRegion, boolean enableOnClick, boolean enableAnimation) {
		
		//Set result for adding warnings
		boolean warningAdded = false;
		if (getActivity() == null) {
			// Not attached to an activity: don't try to add something to
			// the layout.
			warningAdded = false;
		} else {
			// Inflated with attachToRoot false so the bar gets the root's layout params but is
			// added only after the grey rule below is checked.
			LinearLayout warningLayout = (LinearLayout) mInflater.inflate(R.layout.element_warning, mRootLayout, false);
	
			TextView warningTextView = (TextView) warningLayout.findViewById(R.id.warning_text);
			ImageView warningIconImageView = (ImageView) warningLayout.findViewById(R.id.warning_icon);
			
			// Yellow bars use the black icon and black selector text for contrast, while amber and
			// red use the white icon with the layout's default text colour.
			if(warningLevel.equalsIgnoreCase("YELLOW")){
				warningLayout.setBackgroundResource(R.drawable.warn_bar_yellow_background);
				setWarningIconBasedOnType(warningIconImageView, warningWeatherType, false);
				XmlResourceParser colors;
				try {
					colors = getResources().getXml(R.color.warning_text_selector_black);
					ColorStateList textColor = ColorStateList.createFromXml(getResources(), colors);
					warningTextView.setTextColor(textColor);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					// If the colour selector XML cannot be parsed or read, plain black is used so
					// the text stays readable.
					warningTextView.setTextColor(Color.BLACK);
				} catch (IOException e) {
					e.printStackTrace();
					warningTextView.setTextColor(Color.BLACK);
				}
			}else if(warningLevel.equalsIgnoreCase("AMBER")){
				warningLayout.setBackgroundResource(R.drawable.warn_bar_orange_background);
				setWarningIconBasedOnType(warningIconImageView, warningWeatherType, true);
			}else if(warningLevel.equalsIgnoreCase("RED")){
				warningLayout.setBackgroundResource(R.drawable.warn_bar_red_background);
				setWarningIconBasedOnType(warningIconImageView, warningWeatherType, true);
			}else if(warningLevel.equalsIgnoreCase("GREY")){
				// A grey bar means loading failed, so it hides the icon and uses a fixed message.
				// A level outside these four gets no background and keeps the layout's default
				// icon.
				warningLayout.setBackgroundResource(R.drawable.warn_bar_grey_background);
				warningIconImageView.setVisibility(View.GONE);
			}
			
			// Other levels build text from their parts, for example level, class, the
			// warning_text_of string and weather type, each joined by a single SPACE.
			String warningText = warningLevel.equalsIgnoreCase("GREY") ? "Warnings could not be loaded" : (String) sanitizeWarningText(warningLevel, warningClass, warningWeatherType);
			warningTextView.setText(warningText);
			warningTextView.setContentDescription(warningText);
	
			if (enableOnClick) {
				warningLayout.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						FlurryAgent.onEvent("Weather Warning Map Shown");
						Intent weatherWarnIntent = new Intent(getActivity(), WeatherWarningActivity.class);
	
						weatherWarnIntent.putExtra(WARNING_ID_KEY, warningId);
						weatherWarnIntent.putExtra(WARNING_LIST_ID_KEY, warningListId);
						weatherWarnIntent.putExtra(WARNING_LEVEL_KEY, warningLevel);
						weatherWarnIntent.putExtra(WARNING_CLASS_KEY, warningClass);
						weatherWarnIntent.putExtra(WARNING_WEATHER_KEY, warningWeatherType);
						weatherWarnIntent.putExtra(WARNING_REGION_KEY, warningRegion.ordinal());
	
						startActivity(weatherWarnIntent);
					}
				});
			} else {
				// enableOnClick is false here, so the bar is explicitly made unclickable.
				warningLayout.setClickable(enableOnClick);
			}
	
			//A grey warning is only added to an empty layout
			if(warningLevel.equalsIgnoreCase("GREY")){
				// A grey failure bar is added only when no bar is showing, so it never sits beside
				// real warnings.
				if(mRootLayout.getChildCount()==0){
					mRootLayout.addView(warningLayout); 
					// Brought to front so a new bar draws above earlier children of the
					// RelativeLayout.
					mRootLayout.bringChildToFront(warningLayout);
					mRootLayout.invalidate();
					warningAdded = true;
				}else{
					warningAdded = false;
				}
			}else{
				mRootLayout.addView(warningLayout);
				mRootLayout.bringChildToFront(warningLayout);
				mRootLayout.invalidate();
				warningAdded = true;
			}
		}
		return warningAdded;
	}

	/**
	 * 
	 * @param warningLevel
	 * @param warningClass
	 * @param warningWeatherType
	 * @return level, class and weather type joined into a display text
	 */
	private CharSequence sanitizeWarningText(String warningLevel, String warningClass, String warningWeatherType) {
		// Each of the three data parts passes through StringSupport.capitalizeFully; the localised
		// warning_text_of string is inserted unchanged.
		return
			StringSupport.capitalizeFully(warningLevel) 
			+ SPACE 
			+ StringSupport.capitalizeFully(warningClass) 
			+ SPACE 
			+ getString(R.string.warning_text_of)
			+ SPACE								
			+ StringSupport.capitalizeFully(warningWeatherType);
	}

	/**
	 * setWarningIconBasedOnType
	 * 
	 * @param warningIconImageView
	 * @param warningWeatherType
	 * @param useWhiteIcon true for the white icon, false for the black one
	 */
	private void setWarningIconBasedOnType(ImageView warningIconImageView, String warningWeatherType, boolean useWhiteIcon) {
		// An empty type or the type "test" leaves the icon as it is, as does a fragment that is
		// not attached.
		if (StringSupport.isNotEmpty(warningWeatherType)) {
			if (!warningWeatherType.equalsIgnoreCase("test")) {
				int resId = 0;
				if (getActivity() != null){
					// The drawable is looked up by name, for example white "ic_warn_rain" or black
					// "ic_warn_black_rain" for type "RAIN".
					warningWeatherType = warningWeatherType.toLowerCase();
					if (useWhiteIcon) {
						resId = WeatherDataHelper.generateResId(getActivity().getApplicationContext(), "ic_warn_" + warningWeatherType, "drawable");
					} else {
						resId = WeatherDataHelper.generateResId(getActivity().getApplicationContext(), "ic_warn_black_" + warningWeatherType, "drawable");
					}

					Drawable warningIconDrawable = getResources().getDrawable(resId);
					warningIconImageView.setImageDrawable(warningIconDrawable);
				}
			}
		}
	}

	public void removeAllWarnings(){
		// Removes every bar added by addWarning, including a grey one, so the next grey bar can be
		// added again.
		mRootLayout.removeAllViews();
	}
	
	/**
	 * 
	 * setNewWarningBasedOnType
	 * 
	 * @param warningIconImageView
	 * @param warningWeatherType
	 * @param warningColour
	 * @param weatherWarning 
	 * @param warningRegion
	 */
	private void setNewWarningBasedOnType(ImageView warningIconImageView, WEATHER_WARNING_TYPE warningWeatherType, String warningColour, final WeatherWarning weatherWarning, Region warningRegion) {
		int resId = 0;
		if (warningWeatherType != null && getActivity() != null){
			// The name is built from the type string and the lowercased colour, for example
			// "ic_warn_" + type + "_amber" for an amber warning.
			resId = WeatherDataHelper.generateResId(getActivity().getApplicationContext(), "ic_warn_" + warningWeatherType.getWeatherTypeString() + "_"+warningColour.toLowerCase(), "drawable");
			Drawable warningIconDrawable = getResources().getDrawable(resId);
			
			PreferencesConfig.isAnimationEnabled();
			
			warningIconImageView.setImageDrawable(warningIconDrawable);
			warningIconImageView.setContentDescription("weather warning icon - level:" + warningColour+"type: " + warningWeatherType.getWeatherTypeString());
			//Remember the highest warning level seen
			if(!warningColour.equalsIgnoreCase("GREEN") && !warningColour.equalsIgnoreCase("GREY") && mCurrentWarningLevel < weatherWarning.getWarningLevelVal()){
				mWarningText = "Weather warning issued";
				mCurrentWarningLevel = weatherWarning.getWarningLevelVal();		
			}
		}
	}

	public void addWarningMessage(String warningMsg)
	{
		PreferencesConfig.isAnimationEnabled();
		
		mWarningDetailsText.setText(warningMsg);
	}
	
	public void resetAllNewWarnings()
	{
		// The green pass sets every panel icon to green, and the grey pass that follows turns them
		// all grey.
		for(int i=0; i<WEATHER_WARNING_TYPE.values().length; i++){
			setWeatherWarningIconLevel(WEATHER_WARNING_TYPE.values()[i], "green", null, null);
		}
		// greyOutNewWarnings does not touch the detail text, so "Loading warnings" stays visible.
		addWarningMessage("Loading warnings");
		greyOutNewWarnings();
		mWarningText = "";
		mCurrentWarningLevel = -1;
	}

	public void greyOutNewWarnings() 
	{
		for(int i=0; i<WEATHER_WARNING_TYPE.values().length; i++){
			setWeatherWarningIconLevel(WEATHER_WARNING_TYPE.values()[i], "grey", null, null);
		}
		mWarningText = "";
		mCurrentWarningLevel = -1;
	}
	
	public void greenOutNewWarnings() 
	{
		for(int i=0; i<WEATHER_WARNING_TYPE.values().length; i++){
			setWeatherWarningIconLevel(WEATHER_WARNING_TYPE.values()[i], "green", null, null);
		}
		// The text state is left as it is here; only the icons, clickability and message change.
		mWarningParentLayout.setClickable(true);
		addWarningMessage("No warnings issued");
	}
	
	public void showAllNewWarnings(boolean isVisible)
	{
		if (PreferencesConfig.isAnimationEnabled()) {
			// Slides in from one full own height above to its place; slideUpAnim below does the
			// reverse. Both run for 300 ms.
			Animation slideDownAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			Animation slideUpAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0, 
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			
			slideUpAnim.setDuration(300);
			slideDownAnim.setDuration(300);

			// Visibility is set before the animation starts, in both directions.
			mRootLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			mRootLayout.startAnimation(isVisible ? slideDownAnim : slideUpAnim);
		}else{
			mRootLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
	
}
