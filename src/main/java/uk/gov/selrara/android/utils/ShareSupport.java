/*
 * Builds and launches share intents that carry a screenshot of the current screen plus optional
 * subject and body text, and logs each share choice to analytics through FlurryAgent.
 * showShareDialog lists the share targets; on a tap it picks the root view to capture and calls
 * createShareIntent. That method saves the screenshot (watermarked with a logo strip and title for
 * forecast and warning views), attaches it as a stream, and adds text through
 * getShareIntentWithTextExtra. For the three named targets it also pins the intent to one
 * installed app through getShareIntentRefined. State lives in static fields shared by every
 * caller: the last site name, the root view, the site id from registerSiteID, and the match result
 * that the dialog reads right after createShareIntent returns.
 */
package uk.gov.selrara.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.List;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.fragments.CurrentForecastFragment;
import uk.gov.selrara.android.provider.SitesProviderHelper;

public class ShareSupport {

    /**
     * Site name taken from the forecast fragment on the last createShareIntent call; it is kept
     * across calls and used to build the forecast URL.
     */
    private static String mSiteName;

    /**
     * Name fragment that getShareIntentRefined looks for in resolved activity class names. It
     * starts empty and, once set, holds the last chosen target until the next refine call replaces
     * it; the dialog reads it to pick which error message to show.
     */
    private static String mShareAppPackageName = "";

    /**
     * Set by getShareIntentRefined: true when at least one installed activity's class name
     * contains mShareAppPackageName. showShareDialog reads it right after createShareIntent, so it
     * only reflects the latest build.
     */
    private static boolean mShareAppMatchFound = false;

    /**
     * View captured for the screenshot; reassigned on every dialog tap before the intent is built.
     */
    private static View mRootView;

    /**
     * Matched with contains against the lowercased activity class name, so this and the other two
     * fragments must stay lowercase to ever match.
     */
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android.postactivity";

    private static final String FACEBOOK_PACKAGE_NAME = "facebook";

    private static final String GMAIL_PACKAGE_NAME = "gmail";

    /**
     * Site id used for the region lookup in getShareIntentWithTextExtra; stays -1 until
     * registerSiteID is called.
     */
    private static long siteId = -1;

    /**
     * Should be called with the current site before sharing from the dashboard, or the region
     * lookup uses the previous or initial id.
     */
    public static void registerSiteID(long siteID) {
        siteId = siteID;
    }

    /**
     * Shows a list dialog whose item index chooses the target: 0, 1 and 2 map to the three named
     * apps in createShareIntent, and 3 to a system chooser. Cancelling only logs a CANCEL event
     * and shares nothing. The flags and bitmap pass unchanged into createShareIntent on every tap.
     */
    public static void showShareDialog(final Activity activity, final CurrentForecastFragment currentPagerFragment, final boolean hasTextContent, final boolean hasUrl,
                                       final boolean isFiveDayForecast,
                                       final boolean isSubForecast,
                                       final boolean isWeatherWarning,
                                       final Bitmap warningMapBitmap,
                                       final String titleText){
        final AlertDialog.Builder shareDialogBuilder	= new AlertDialog.Builder(activity);
        // Set title
        shareDialogBuilder.setTitle(activity.getResources().getString(R.string.share_support_dialog_title))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sendFlurryEvent(activity, ShareType.CANCEL, isFiveDayForecast, isSubForecast, isWeatherWarning);
                    }
                })
                .setItems(R.array.dashboardShareDialogOptions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Need to derive the root layout
                        if (activity instanceof DashboardCurrentActivity) {
                            // The dashboard and warning screens capture their own root layouts;
                            // any other activity falls back to the whole content frame.
                            mRootView = activity.findViewById(R.id.activity_dashboard_root_layout);
                        } else if (activity instanceof WeatherWarningActivity) {
                            mRootView = activity.findViewById(R.id.activity_warning_root_layout);
                        } else {
                            mRootView = activity.findViewById(android.R.id.content);
                        }

                        switch (which) {
                            case 0:
                                // createShareIntent sets mShareAppMatchFound and
                                // mShareAppPackageName, so this flag check is only valid after the
                                // call. When no app matched, the intent is dropped and an error
                                // dialog named after the target is shown instead.
                                final Intent shareIntent = createShareIntent(activity, mRootView, currentPagerFragment, which, hasTextContent, hasUrl, isFiveDayForecast, isSubForecast, isWeatherWarning, warningMapBitmap, titleText);
                                if (mShareAppMatchFound) {
                                    activity.startActivity(shareIntent);
                                } else {
                                    if (mShareAppPackageName.equalsIgnoreCase(TWITTER_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_twitter_error_title), activity.getResources().getString(R.string.activity_share_no_twitter_error_text));
                                    } else if (mShareAppPackageName.equalsIgnoreCase(FACEBOOK_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_facebook_error_title), activity.getResources().getString(R.string.activity_share_no_facebook_error_text));
                                    } else if (mShareAppPackageName.equalsIgnoreCase(GMAIL_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_email_error_title), activity.getResources().getString(R.string.activity_share_no_email_error_text));
                                    }
                                }
                                break;
                            // For index 3 createShareIntent skips getShareIntentRefined, so the
                            // intent has no fixed component and the system chooser lists every app
                            // that accepts it; the match flag is not checked here.
                            case 3:
                                // The user has selected "Other..."
                                activity.startActivity(Intent.createChooser(createShareIntent(activity, mRootView, currentPagerFragment, which, hasTextContent, hasUrl, isFiveDayForecast, isSubForecast, isWeatherWarning, warningMapBitmap, titleText) , "Share via"));
                                break;
                            // Any index other than 0 and 3 follows the same match-then-error path
                            // as index 0, using the target that createShareIntent selected for
                            // that index.
                            default:
                                final Intent shareIntentDefault = createShareIntent(activity, mRootView, currentPagerFragment, which, hasTextContent, hasUrl, isFiveDayForecast, isSubForecast, isWeatherWarning, warningMapBitmap, titleText);
                                if (mShareAppMatchFound) {
                                    activity.startActivity(shareIntentDefault);
                                } else {
                                    if (mShareAppPackageName.equalsIgnoreCase(TWITTER_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_twitter_error_title), activity.getResources().getString(R.string.activity_share_no_twitter_error_text));
                                    } else if (mShareAppPackageName.equalsIgnoreCase(FACEBOOK_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_facebook_error_title), activity.getResources().getString(R.string.activity_share_no_facebook_error_text));
                                    } else if (mShareAppPackageName.equalsIgnoreCase(GMAIL_PACKAGE_NAME)) {
                                        showShareErrorDialog(activity, activity.getResources().getString(R.string.activity_share_no_email_error_title), activity.getResources().getString(R.string.activity_share_no_email_error_text));
                                    }
                                }
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Builds an intent only when a fragment is given or hasTextContent is false; the single-bar OR
     * evaluates both sides, and otherwise null is returned. The analytics event is logged here,
     * before the app lookup, so it fires even when no matching app is installed.
     */
    public static Intent createShareIntent(Activity activity, View rootView, CurrentForecastFragment currentPagerFragment, int whichShare, boolean hasTextContent, boolean hasUrl, boolean isFiveDayForecast, boolean isSubForecast, boolean isWeatherWarning, Bitmap warningMapBitmap, String titleText) {
        Intent shareIntent = null;

        // For the web content we need text rather than an image as extras data. However for
        // dashboard screen we should always be supplying an image.
        if ((currentPagerFragment != null) | !hasTextContent) {
            // Get the relevant site name to append to the URL
            if (currentPagerFragment != null) {
                // Without a fragment, mSiteName keeps whatever the previous call stored.
                mSiteName = currentPagerFragment.getSiteName();
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.setType("image/*"); // Image only
            // Capture application screen shot
            String pathToImage;

            // For a complete screen grab call captureAppScreen
            // Needed for 5 Day Forecast
            // Needed for 3 Hourly Forecast
            // Needed for Warning summary view
            if (isWeatherWarning || isSubForecast || isFiveDayForecast) {
                // captureAppScreen writes the view to a file and returns its path. The decoded
                // bitmap is copied to a mutable ARGB_8888 one so the logo and title can be drawn
                // onto it.
                Bitmap screenShot = BitmapFactory.decodeFile(Utils.captureAppScreen(activity, rootView));
                // Mutable copy of the screen shot
                Bitmap forecastImage = screenShot.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.met_office_blank_logo_large_screen);
                // dip value for when converting to pixels!
                // Main point being that it's independent of the screen resolution
                int dipValue = 50;
                Resources r = activity.getResources();
                // Converts 50 dp to pixels for the current density, for example 100.0 at a density
                // of 2.0 and 75.0 at 1.5; the int cast below truncates any fraction.
                float pix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dipValue, r.getDisplayMetrics());
                // Now we can create a scaled version of our bitmap size
                // but we want it to be how we want it to be on screen
                // Size it to the forecastImage width - accommodating all resolutions
                Bitmap logoScaled = Bitmap.createScaledBitmap(logoBitmap, forecastImage.getWidth(), (int) pix, true);
                Bitmap logoImage = logoScaled.copy(Bitmap.Config.ARGB_8888, true);

                // Set title text based on subsection
                if (isWeatherWarning) {
                    titleText = r.getString(R.string.warning_title);
                } else if (!isSubForecast & isFiveDayForecast) {
                    titleText = r.getString(R.string.action_bar_dash_5_day_forecast);
                }
                // For all 3 cases add the text and watermark the images
                pathToImage = Utils.combineImagesLayerText(activity, forecastImage, logoImage, titleText);
            } else {
                      // ONLY the app screen is viewable
                      // No scaling or watermarking needed here
                      pathToImage = Utils.captureAppScreen(activity, rootView);
            }

            // The saved image path becomes a file Uri and is attached as EXTRA_STREAM for every
            // target.
            Uri uri = Uri.fromFile(new File(pathToImage));
            // Add image path to Intent
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Determine which dialog was chosen by the end-user
            switch (whichShare) {
                // Every case passes true for hasUrl, so this method's own hasUrl argument does not
                // affect the text. Cases 0, 1 and 2 each pass exactly one true flag to
                // getShareIntentRefined, which replaces mShareAppPackageName and recomputes the
                // match flag. Only case 1 requests the text with isFacebook set.
                case 0:
                    // Send to Twitter
                    sendFlurryEvent(activity, ShareType.TWITTER, isFiveDayForecast, isSubForecast, isWeatherWarning);
                    shareIntent = getShareIntentWithTextExtra(shareIntent, currentPagerFragment, true, false, activity);
                    shareIntent = getShareIntentRefined(activity, shareIntent, true, false, false);
                    break;
                case 1:
                    // Send to Facebook
                    sendFlurryEvent(activity, ShareType.FACEBOOK, isFiveDayForecast, isSubForecast, isWeatherWarning);
                    shareIntent = getShareIntentWithTextExtra(shareIntent, currentPagerFragment, true, true, activity);
                    shareIntent = getShareIntentRefined(activity, shareIntent, false, true, false);
                    break;
                case 2:
                    // Send to Email
                    sendFlurryEvent(activity, ShareType.EMAIL, isFiveDayForecast, isSubForecast, isWeatherWarning);
                    shareIntent = getShareIntentWithTextExtra(shareIntent, currentPagerFragment, true, false, activity);
                    shareIntent = getShareIntentRefined(activity, shareIntent, false, false, true);
                    break;
                // The text is added but no component is set, leaving the choice of app to the
                // chooser built by showShareDialog.
                default:
                    // Send to Other...
                    sendFlurryEvent(activity, ShareType.OTHER, isFiveDayForecast, isSubForecast, isWeatherWarning);
                    shareIntent = getShareIntentWithTextExtra(shareIntent, currentPagerFragment, true, false, activity);
                    break;
            }
        }

        return shareIntent;
    }

    /**
     * Queries every activity that can handle shareIntent. For each one whose lowercased class name
     * contains the chosen fragment, it sets the match flag and points the intent at that activity
     * with the LAUNCHER category. The loop does not stop at the first hit, so when several
     * activities match, the last one in the list wins. If no flag is true and no fragment was set
     * earlier, it returns null; callers here always pass one true flag.
     */
    private static Intent getShareIntentRefined(final Context ctx, Intent shareIntent, boolean isTwitter, boolean isFacebook, boolean isGmail) {
        mShareAppMatchFound = false;
        // Determine whether we are sharing via Twitter, Facebook or email
        if (isTwitter) {
            mShareAppPackageName  = TWITTER_PACKAGE_NAME;
        } else if (isFacebook) {
            mShareAppPackageName = FACEBOOK_PACKAGE_NAME;
        } else if (isGmail) {
            mShareAppPackageName  = GMAIL_PACKAGE_NAME;
        }
        if (!mShareAppPackageName.equalsIgnoreCase("")) {
            final PackageManager pm = ctx.getPackageManager();
            final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
            for(final ResolveInfo app : activityList) {
                if((app.activityInfo.name).toLowerCase().contains(mShareAppPackageName)) {
                    mShareAppMatchFound = true;
                    final ActivityInfo activity = app.activityInfo;
                    final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shareIntent.setComponent(name);
                }
            }
        } else {
            shareIntent = null;
        }

    	return shareIntent;
    }

    /**
     * Adds subject and body text chosen by activity type. The map and warning screens get fixed
     * texts with their public page, and the dashboard gets the fragment's body text followed by a
     * site forecast URL. With isFacebook set, only the URL goes into EXTRA_TEXT and no subject is
     * added. Nothing is added when hasUrl is false, the activity is of another type, the fragment
     * is null, or its body text is empty.
     */
    private static Intent getShareIntentWithTextExtra(Intent shareIntent, CurrentForecastFragment currentPagerFragment, boolean hasUrl, boolean isFacebook, Activity activity) {

        if (hasUrl) {
            String bodyText;
            if (activity instanceof WeatherMapActivity) {
                bodyText = "Met Office weather forecast map" + " via @SelraRa app" + " http://www.selrara.gov.uk/public/weather/forecast/?tab=map";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Met Office App - Weather Map");
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            } else if (activity instanceof WeatherWarningActivity) {
                bodyText = "Warnings Issued" + " via @SelraRa app" + " http://www.selrara.gov.uk/public/weather/warnings";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Met Office App - Weather Warnings");
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            } else if (activity instanceof DashboardCurrentActivity && currentPagerFragment != null) {
                String shareBodyText = currentPagerFragment.getShareDataBodyString();
                // For the Facebook option, EXTRA_TEXT holds only the forecast URL
                if (!shareBodyText.equalsIgnoreCase("")) {
                    String forecastUrl = "http://www.selrara.gov.uk/public/weather/forecast/" + "%s";
                    // Relies on mSiteName from an earlier createShareIntent call, lowercased and
                    // hyphenated by formatSiteNameForURL.
                    forecastUrl = String.format(forecastUrl, formatSiteNameForURL(mSiteName));

                    // Amend the URL accordingly in the case of world forecast data
                    try {
                        // A site whose region code equals xx in any case gets the world-forecast
                        // URL form, and replace swaps every occurrence of forecast. Example: a
                        // path ending forecast/new-york-usa becomes
                        // world-forecasts/new-york-united-states-of-america, because the regex
                        // only replaces usa between a slash or hyphen and a hyphen or the end.
                        if (SitesProviderHelper.getSiteRegion(ApplicationSelraRa.get().getApplicationContext(), siteId).getCode().equalsIgnoreCase("xx")) {
                            forecastUrl = forecastUrl.replace("forecast", "world-forecasts");
                            forecastUrl = forecastUrl.replaceAll("(?<=[/-])usa(?=-|$)", "united-states-of-america");
                            forecastUrl = forecastUrl.replace(",", "-");
                            forecastUrl = forecastUrl.replace(" ", "-");
                        }
                    } catch (NullPointerException e) {
                        // no region found
                    }
                    // Reached whether or not the region rewrite ran; a NullPointerException from
                    // the lookup leaves the plain forecast URL.
                    shareBodyText = shareBodyText + " " + forecastUrl;
                    if (isFacebook) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, forecastUrl);
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentPagerFragment.getShareDataSubjectString());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
                    }
                }
            }
        }
        return shareIntent;
    }

    /**
     * Builds one text line from a fixed prefix for the map or warning screen followed by the app
     * credit, and sets the matching subject. For any other activity the text is only a leading
     * space and the credit, with no subject.
     */
    private static Intent getShareIntentWithUrlExtra(Intent shareIntent, Activity activity) {

        final StringBuilder sb = new StringBuilder();

        if (activity instanceof WeatherMapActivity) {
            sb.append("http://www.selrara.gov.uk/public/weather/forecast/?tab=map");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Met Office App - Weather Map");
        } else if (activity instanceof WeatherWarningActivity) {
            sb.append("Warnings Issued");
            sb.append(" ");
            sb.append("http://www.selrara.gov.uk/public/weather/warnings");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Met Office App - Weather Warnings");
        }
        sb.append(" ");
        sb.append("via @SelraRa app");

        shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        return shareIntent;
    }

    /**
     * Replacements run in order: spaces, slashes and commas become hyphens, runs of three and then
     * two hyphens collapse, apostrophes and dots are dropped, ampersands become and, and the
     * result is lowercased. Example: St. Mary's, Isles becomes St.-Mary's--Isles, then
     * St.-Mary's-Isles, then st-marys-isles; A & B becomes a-and-b. A null name throws
     * NullPointerException.
     */
    private static String formatSiteNameForURL(String siteName) {
    	String formattedSiteName = siteName.replace(" ", "-").replace("/", "-").replace(",", "-").replace("---", "-").replace("--", "-").replace("'", "").replace(".", "").replace("&", "and").toLowerCase();
    	return formattedSiteName;
    }

    /**
     * Shows a title and message with a single OK button that only dismisses the dialog; no other
     * action follows.
     */
    public static void showShareErrorDialog(Context ctx, String title, String msg) {
        AlertDialog.Builder shareMsgDialogBuilder	= new AlertDialog.Builder(ctx);
        // Set title
        shareMsgDialogBuilder.setTitle(title)
                .setMessage(msg).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Target categories passed to sendFlurryEvent; CANCEL comes from the dialog's cancel listener
     * and the rest from createShareIntent.
     */
    private enum ShareType {
        FACEBOOK,
        TWITTER,
        EMAIL,
        OTHER,
        CANCEL
    }

    /**
     * Maps the screen and target to a fixed event name. On the dashboard, isFiveDayForecast is
     * checked before isSubForecast, so a call with both set logs a five-day event, and a call with
     * neither set logs a home-screen event. Warning and map screens are told apart by activity
     * type alone, isWeatherWarning is not read, and any other activity logs nothing.
     */
    private static void sendFlurryEvent(final Activity activity, ShareType shareType, boolean isFiveDayForecast, boolean isSubForecast, boolean isWeatherWarning) {

        // Send the share data to Flurry
        if (activity instanceof DashboardCurrentActivity) {
            if (isFiveDayForecast) {
                switch (shareType) {
                    case FACEBOOK:
                        FlurryAgent.onEvent("5 Day Forecast Share - Facebook");
                        break;
                    case TWITTER:
                        FlurryAgent.onEvent("5 Day Forecast Share - Twitter");
                        break;
                    case EMAIL:
                        FlurryAgent.onEvent("5 Day Forecast Share - Email");
                        break;
                    case OTHER:
                        FlurryAgent.onEvent("5 Day Forecast Share - Other");
                        break;
                    case CANCEL:
                        FlurryAgent.onEvent("5 Day Forecast Share - Cancelled");
                        break;
                    default:
                        break;
                }
            } else if (isSubForecast) {
                switch (shareType) {
                    case FACEBOOK:
                        FlurryAgent.onEvent("3 Hourly Forecast Share - Facebook");
                        break;
                    case TWITTER:
                        FlurryAgent.onEvent("3 Hourly Forecast Share - Twitter");
                        break;
                    case EMAIL:
                        FlurryAgent.onEvent("3 Hourly Forecast Share - Email");
                        break;
                    case OTHER:
                        FlurryAgent.onEvent("3 Hourly Forecast Share - Other");
                        break;
                    case CANCEL:
                        FlurryAgent.onEvent("3 Hourly Forecast Share - Cancelled");
                        break;
                    default:
                        break;
                }
            } else {
                switch (shareType) {
                    case FACEBOOK:
                        FlurryAgent.onEvent("Home Screen Share - Facebook");
                        break;
                    case TWITTER:
                        FlurryAgent.onEvent("Home Screen Share - Twitter");
                        break;
                    case EMAIL:
                        FlurryAgent.onEvent("Home Screen Share - Email");
                        break;
                    case OTHER:
                        FlurryAgent.onEvent("Home Screen Share - Other");
                        break;
                    case CANCEL:
                        FlurryAgent.onEvent("Home Screen Share - Cancelled");
                        break;
                    default:
                        break;
                }
            }
        } else if (activity instanceof WeatherWarningActivity) {
            switch (shareType) {
                case FACEBOOK:
                    FlurryAgent.onEvent("Weather Warning Share - Facebook");
                    break;
                case TWITTER:
                    FlurryAgent.onEvent("Weather Warning Share - Twitter");
                    break;
                case EMAIL:
                    FlurryAgent.onEvent("Weather Warning Share - Email");
                    break;
                case OTHER:
                    FlurryAgent.onEvent("Weather Warning Share - Other");
                    break;
                case CANCEL:
                    FlurryAgent.onEvent("Weather Warning Share - Cancelled");
                    break;
                default:
                    break;
            }
        } else if (activity instanceof WeatherMapActivity) {
            switch (shareType) {
                case FACEBOOK:
                    FlurryAgent.onEvent("Map Screen Share - Facebook");
                    break;
                case TWITTER:
                    FlurryAgent.onEvent("Map Screen Share - Twitter");
                    break;
                case EMAIL:
                    FlurryAgent.onEvent("Map Screen Share - Email");
                    break;
                case OTHER:
                    FlurryAgent.onEvent("Map Screen Share - Other");
                    break;
                case CANCEL:
                    FlurryAgent.onEvent("Map Screen Share - Cancelled");
                    break;
                default:
                    break;
            }
        }
    }

}
