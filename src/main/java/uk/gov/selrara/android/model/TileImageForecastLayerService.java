/*
 * Describes one tile image service and fills a URL template for a single map tile. buildUrl swaps
 * each brace placeholder for this object's fields, the tile coordinates and the chosen time step,
 * then appends the app's query string. copy gives the copy new lists of its own.
 */
package uk.gov.selrara.android.model;

import java.util.ArrayList;
import java.util.List;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.utils.Utils;

public class TileImageForecastLayerService {

	/**
	 * Placeholder tokens searched for in the base URL. String.replace swaps every occurrence, and
	 * a token missing from the template is simply left alone.
	 */
	private static String mBaseUrlServiceLabel = "{Service}";
	private static String mBaseUrlLayerNameLabel = "{LayerName}";
	private static String mBaseUrlImageFormatLabel = "{ImageFormat}";
	private static String mBaseUrlDefaultTimeLabel = "{DefaultTime}";
	private static String mBaseUrlTimestepLabel = "{Timestep}";
	private static String mBaseUrlTimeLabel = "{Time}";
	private static String mBaseUrlXLabel = "{X}";
	private static String mBaseUrlYLabel = "{Y}";
	private static String mBaseUrlZLabel = "{Z}";
	
	private String mServiceName;
	private String mLayerName;
	private String mImageFormat;
	private String mTimeStepDefaultTime;
	private List<Integer> mTimeSteps;
    private List<String> mTimes;
	
	public TileImageForecastLayerService copy() {
		TileImageForecastLayerService copy = new TileImageForecastLayerService();
		
		copy.mServiceName = this.mServiceName;
		copy.mImageFormat = this.mImageFormat;
		copy.mLayerName = this.mLayerName;
		if(mTimeSteps != null)
		{
			// Copying into a new list means edits to the copy's time steps do not reach the
			// original. A null list stays null.
			copy.mTimeSteps = new ArrayList<Integer>(this.mTimeSteps);
		}
       if(mTimes != null) {
            copy.mTimes = new ArrayList<String>(this.mTimes);
        }
		copy.mTimeStepDefaultTime = this.mTimeStepDefaultTime;
		
		return copy;
	}
	
	public String buildUrl(String baseUrl, int x, int y, int z, String timestep)
	{
		
		String url = baseUrl;
		// Example: template "{Service}/{LayerName}/{Z}/{X}/{Y}.{ImageFormat}" with service "s",
		// layer "L", format "png", x=1, y=2 and z=3 gives "mobileapp/s/L/3/1/2.png" before the
		// query string is added.
		url = url.replace(mBaseUrlServiceLabel, "mobileapp/"+this.mServiceName);
		// String.replace throws NullPointerException on a null replacement. The layer name, image
		// format, default time and timestep must therefore all be set, although a null service
		// name only gives the text "mobileapp/null".
		url = url.replace(mBaseUrlLayerNameLabel, this.mLayerName);
		url = url.replace(mBaseUrlImageFormatLabel, this.mImageFormat);
		url = url.replace(mBaseUrlDefaultTimeLabel, this.mTimeStepDefaultTime.toString());
		url = url.replace(mBaseUrlXLabel, String.valueOf(x));
		url = url.replace(mBaseUrlYLabel, String.valueOf(y));
		url = url.replace(mBaseUrlZLabel, String.valueOf(z));
		// {Timestep} and {Time} both receive the same timestep value. Replacing one cannot alter
		// the other, because "{Timestep}" does not contain "{Time}".
		url = url.replace(mBaseUrlTimestepLabel, timestep);
		url = url.replace(mBaseUrlTimeLabel, timestep);
	
		url = url + Utils.getSelraRaUrlQueryString(ApplicationSelraRa.get(), true);
		return url;
	}
	
	public String getmServiceName() {
		return mServiceName;
	}
	public void setmServiceName(String mServiceName) {
		this.mServiceName = mServiceName;
	}
	public String getmLayerName() {
		return mLayerName;
	}
	public void setmLayerName(String mLayerName) {
		this.mLayerName = mLayerName;
	}
	public String getmImageFormat() {
		return mImageFormat;
	}
	public void setmImageFormat(String mImageFormat) {
		this.mImageFormat = mImageFormat;
	}
	
	public String getmTimeStepDefaultTime() {
		return mTimeStepDefaultTime;
	}
	public void setmTimeStepDefaultTime(String mTimeStepDefaultTime) {
		this.mTimeStepDefaultTime = mTimeStepDefaultTime;
	}
	public List<Integer> getmTimeSteps() {
		return mTimeSteps;
	}
	public void setmTimeSteps(List<Integer> mTimeSteps) {
		this.mTimeSteps = mTimeSteps;
	}

	@Override
	public String toString() {
		// mTimes is left out of this text.
		return "TileImageForecastLayerService [mServiceName=" + mServiceName
				+ ", mLayerName=" + mLayerName + ", mImageFormat="
				+ mImageFormat + ", mTimeStepDefaultTime="
				+ mTimeStepDefaultTime + ", mTimeSteps=" + mTimeSteps + "]";
	}

    public void setTimes(List<String> mTimes) {
        this.mTimes = mTimes;
    }

    public List<String> getTimes() {
        return mTimes;
    }
}
