/*
 * Lets a forecast fragment ask its host to show or hide sub-day and five-day forecasts, optionally
 * animated from a clicked view, to change page, or to jump to a day offset.
 */
package uk.gov.selrara.android.fragments;

import android.view.View;

public interface ForecastFragmentCallback {
	public interface ForecastAnimationListener {
		void subDayAnimationComplete(); 
		void fiveDayAnimationComplete();
	}
	
	void showSubDayForecast(boolean animate, View clickedView, ForecastAnimationListener listener);
	
	void showFiveDayForecast(boolean animate, View clickedView, ForecastAnimationListener listener);
	
	void hideSubDayForecast(boolean animate, View clickedView);
	
	void hideFiveDayForecast(boolean animate, View clickedView);

	void onChangeFragmentPage(int newPosition);
	
	void setTodayOffsetAndShowSubDailyForecast(int todayOffset);
}
