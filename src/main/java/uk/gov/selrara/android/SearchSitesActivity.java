/*
 * Runs a site search: it checks the typed query, then a background task downloads a
 * comma-separated site file from the server, chosen by the query's first letter and prefix, keeps
 * the lines that match the query and looks up each site's name in the local store. Matches collect
 * in mLocationResultsSet on the background thread. onPostExecute then copies them into
 * mLocationResultsList, which backs the list. Tapping a row, or arriving with an intent whose data
 * is a site id, saves that site and returns to UserSitesActivity. The foreground flag follows
 * onStart and onStop.
 */
package uk.gov.selrara.android;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.StringSupport;
import uk.gov.selrara.android.utils.Utils;

public class SearchSitesActivity extends Activity {

    /**
     * Socket read timeout used only by the postcode search client; the place-name search client is
     * built with default parameters.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 15000;
    /**
     * Insertion order follows the order of lines in the downloaded file, and duplicates are
     * dropped by site id (see SiteIdNamePair.equals). Written from the background task and cleared
     * at the start of every search.
     */
    private final LinkedHashSet<SiteIdNamePair> mLocationResultsSet = new LinkedHashSet<SiteIdNamePair>();
    private ListView mSiteSearchResults;
    private TextView mSiteSearchText;
    private ProgressBar mSiteSearchProgressBar;

    /**
     * Snapshot of the result set taken in onPostExecute; the item click listener indexes it by
     * list position, so it must stay in the same order as the adapter's data.
     */
    private LinkedList<SiteIdNamePair> mLocationResultsList;

    /**
     * Most recently started search; a new search cancels it before starting another.
     */
    private SearchSitesTask mSearchSitesTask;

    /**
     * Static, so it can be read without an instance: true between onStart and onStop of this
     * activity.
     */
    public static boolean foreground = false;

    // So that we can manually destroy this activity if
    // search dialog is closed
    private final SearchManager.OnDismissListener searchMgrDismissListener = new SearchManager.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Closing the search dialog also closes this activity, so it never sits empty behind
            // the dialog.
            finish();
        }

    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_locations);
        mSiteSearchResults = (ListView) findViewById(R.id.activity_search_sites_search_results_list);
        mSiteSearchText = (TextView) findViewById(R.id.activity_search_sites_no_results_text);
        mSiteSearchProgressBar = (ProgressBar) findViewById(R.id.activity_search_sites_progress_bar);
        setupActionBarIcons();
        // The clicked position is looked up in mLocationResultsList, which holds the same objects
        // in the same order as the adapter; addSiteSuggestion then finishes the activity.
        mSiteSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View clickedView, int pos, long arg3) {
                addSiteSuggestion(mLocationResultsList.get(pos).getSiteId());
            }
        });
        SearchManager searchMgr = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMgr.setOnDismissListener(searchMgrDismissListener);
        Intent queryIntent = getIntent();
        // The launching intent is handled the same way as one delivered later to onNewIntent.
        handleIntent(queryIntent);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replacing the stored intent keeps getIntent consistent with the intent now being
        // handled.
        setIntent(newIntent);
        Intent queryIntent = getIntent();
        handleIntent(queryIntent);
    }

    public void onClick(View view) {
        // Only the action bar search button is handled; clicks on any other view id do nothing.
        switch (view.getId()) {
            case R.id.actionbar_search_button:
                onSearchRequested();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared on stop and set on start, so the flag tracks visibility rather than pause and
        // resume.
        foreground = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the Action Bar buttons not needed here and shows the title text
     * and the search button.
     */
    private void setupActionBarIcons() {
        findViewById(R.id.actionbar_button1_layout).setVisibility(View.GONE);
        findViewById(R.id.actionbar_image_home_button).setVisibility(View.GONE);
        findViewById(R.id.actionbar_location_button).setVisibility(View.GONE);
        // Set text
        TextView actionBarText = (TextView) findViewById(R.id.actionbar_title_text);
        actionBarText.setVisibility(View.VISIBLE);
        actionBarText.setText(getResources().getString(R.string.activity_locations_search_actionbar_text));
        // Show search button
        findViewById(R.id.actionbar_search_button).setVisibility(View.VISIBLE);
    }

    private void handleIntent(Intent queryIntent) {
        // Get the intent, verify the action and get the query
        String queryAction = queryIntent.getAction();
        // A typed query arrives as ACTION_SEARCH; a picked suggestion arrives with another action
        // and the site id as its data (see SearchSitesSuggestionProvider.createRow).
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
            // Reject queries starting with a space or made only of
            // non-alphanumeric characters and return the user to the search
            // bar
            if ((queryString != null) && ((queryString.startsWith(" "))
                    || queryString.matches("[^a-zA-Z0-9\\s]+"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.search_val_error), Toast.LENGTH_SHORT).show();
                onSearchRequested();
            } else {
                // pattern for matching UK postcode
                Pattern pattern = Pattern
                        .compile("^(([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})"
                                        + "|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z]))))"
                                        + " [0-9][A-Za-z]{2}))$");
                // The pattern requires a full UK postcode with a single space between its two
                // halves, so "LS1 4AP" matches but "LS14AP" or "LS1" do not.
                Matcher matcher = pattern.matcher(queryString);
                // Queries containing digits are only accepted as postcodes
                if (matcher.matches() || !StringSupport.containsNumeric(queryString)) {
                    if (mSearchSitesTask == null) {
                        mSearchSitesTask = new SearchSitesTask();
                        mSearchSitesTask.execute(queryString);
                    } else {
                        // Cancelling the earlier task means its onPostExecute is not run, so an
                        // older search cannot overwrite the list shown for the newer one.
                        mSearchSitesTask.cancel(true);
                        mSearchSitesTask = new SearchSitesTask();
                        mSearchSitesTask.execute(queryString);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.search_postcode_val_error, Toast.LENGTH_SHORT).show();
                    onSearchRequested();
                }
            }
        } else {
            Uri uri = queryIntent.getData();
            if (uri != null) {
                // The whole URI string is parsed as a decimal site id, so the data must be the
                // bare number, as the suggestion provider supplies it.
                int siteId = Integer.parseInt(uri.toString());
                addSiteSuggestion(siteId);
            } else {
                // Neither a query nor data was supplied, so the user is sent back to the search
                // bar.
                onSearchRequested();
            }
        }
    }

    /**
     * Saves the chosen site, removes the two blank placeholder sites when this addition is the
     * tenth site, then returns to the user's site list and finishes.
     */
    private void addSiteSuggestion(int siteId) {
        // Count the sites already saved before adding the new one
        List<String> mSelectedSiteIds = SitesProviderHelper.getSelectedSiteIds(getApplicationContext());
        // Counted before the add, so a value of 9 means the list is about to reach 10 sites.
        int numberOfUserWeatherSites = mSelectedSiteIds.size();

        QLog.i("Number of weather sites = " + numberOfUserWeatherSites);

        boolean added = SitesProviderHelper.addSavedSite(getApplicationContext(), siteId);
        if (added) {
            // If there were 9 sites, delete the temporary sites
            if (numberOfUserWeatherSites == 9) {
                if (SitesProviderHelper.deleteSite(getApplicationContext(), String.valueOf(Consts.BLANK_SITE_ID))) {
                    QLog.i("Deleted temporary site");
                }
                if (ForecastProviderHelper.deleteSiteForecast(getApplicationContext(), Consts.BLANK_SITE_ID)) {
                    QLog.i("Deleted temporary site forecast");
                }
                if (SitesProviderHelper.deleteSite(getApplicationContext(), String.valueOf(Consts.BLANK_SITE_ID_NO_LOCATION))) {
                    QLog.i("Deleted temporary site");
                }
                if (ForecastProviderHelper.deleteSiteForecast(getApplicationContext(),
                        Consts.BLANK_SITE_ID_NO_LOCATION)) {
                    QLog.i("Deleted temporary site forecast");
                }
            }
        } else {
            // Else tell them that the site could not be added
            Toast.makeText(getApplicationContext(), "Not added", Toast.LENGTH_SHORT).show();
        }
        // Return to the user's sites list
        Intent sitesIntent = new Intent(this, UserSitesActivity.class);
        sitesIntent.putExtra(UserSitesActivity.EXTRA_LAUNCHED_FROM_SEARCH_SITE, true);
        // CLEAR_TOP brings an existing UserSitesActivity forward and removes anything above it,
        // and finish() removes this activity in either case.
        sitesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(sitesIntent);
        finish();
    }

    /**
     * Runs on the task's background thread; returns true when the server search put at least one
     * site into mLocationResultsSet.
     */
    private boolean searchSites(String query) {
        boolean found;

        // Clear any previous matching location searches
        if (!mLocationResultsSet.isEmpty()) {
            // Without clearing, results from the previous query would be mixed into this one.
            mLocationResultsSet.clear();
        }
        searchOnServer(query);
        found = !(mLocationResultsSet.size() == 0);
        if (!found) {
            // Log flurry error event
            Map<String, String> flurryParameters = new HashMap<String, String>();
            flurryParameters.put("Error Message", "User Entered Invalid Site Search Terms");
            // The "invalid terms" event is also logged when a network error left the set empty,
            // because the HTTP methods catch their own errors.
            FlurryAgent.onEvent("Error", flurryParameters);
        }
        return found;
    }

    /**
     * Builds the file URL from the lower-cased query and hands off to one of the two HTTP readers;
     * an empty query builds nothing, so searchSites reports no results.
     */
    private void searchOnServer(final String query) {
        // Get the first character, which determines the URL we search
        final StringBuilder modifiedQuery = new StringBuilder(query.toLowerCase());
        if (modifiedQuery.length() != 0) {
            final char firstLetter = modifiedQuery.charAt(0);
            // If the search string is shorter than 4 characters we must pad
            // it with trailing spaces to 4, following the server's file name
            // convention
            if (modifiedQuery.length() < 4) {
                // Example: "ab" becomes "ab  ", so the place-name file below is "ab _.txt", sent
                // as "ab%20_.txt".
                while (modifiedQuery.length() < 4) {
                    modifiedQuery.append(" ");
                }
            }
            // pattern for matching UK postcode
            Pattern pattern = Pattern
                    .compile("^(([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})"
                                    + "|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z]))))"
                                    + " [0-9][A-Za-z]{2}))$");
            Matcher matcher = pattern.matcher(modifiedQuery);
            // Check if the searched for site is a UK postcode,
            // because we need to convert it into the file-name format.
            if (matcher.matches()) {
                // Example: "ls1 4ap" gives the prefix "ls1 ", left as is. "m1 1ae" gives "m1 1",
                // where a space at index 2 is followed by a non-space, so index 3 is deleted and
                // the result is padded back to "m1  ". Either way the prefix is the outward code
                // padded to four characters.
                final StringBuilder postcodePrefix = new StringBuilder(modifiedQuery.substring(0, 4));
                if (Character.isWhitespace(postcodePrefix.charAt(2))
                        && !Character.isWhitespace(postcodePrefix.charAt(3))) {
                    postcodePrefix.deleteCharAt(3);
                }
                while (postcodePrefix.length() < 4) {
                    postcodePrefix.append(" ");
                }
                // This could be more efficiently appended to postcodePrefix
                // above but for clarity it is done here.
                postcodePrefix.append("_.txt");

                final Uri.Builder postcodeBase = Uri.parse("http://www.selrara.gov.uk/public/locations/").buildUpon();
                postcodeBase.appendPath("postcode_site");
                postcodeBase.appendPath(String.valueOf(firstLetter));
                // appendPath percent-encodes the segment, so "ls1 _.txt" is sent as "ls1%20_.txt",
                // giving postcode_site/l/ls1%20_.txt.
                postcodeBase.appendPath(postcodePrefix.toString());

                String postcodeUrl;
                postcodeUrl = postcodeBase.toString();
                // The string returned by Utils.getSelraRaUrlQueryString is added to the postcode
                // URL only; the place-name URL below has no such suffix.
                postcodeUrl += Utils.getSelraRaUrlQueryString(getApplicationContext(), false);
                QLog.v("Url: " + postcodeUrl);
                httpPostcodeSearch(postcodeUrl, query);

            } else {
                // Construct a URL that encodes the searched for site
                String locationStr = modifiedQuery.substring(0, 3) + "_.txt";
                // If the query contained spaces then these will have to be
                // replaced with URL-encoded characters
                locationStr = locationStr.replaceAll("\\s", "%20");
                // Example: "leeds" requests placename_site/l/lee_.txt, a file named by the first
                // three characters of the query.
                String locationUrl = "http://www.selrara.gov.uk/public/locations/placename_site/" + firstLetter + "/" + locationStr;

                httpLocationSearch(locationUrl, query);
            }
        }
    }

    /**
     * Issues a GET to check for status 200, then reads the body through a second connection opened
     * with URL.openStream, adding every line whose name starts with the query to
     * mLocationResultsSet.
     */
    private void httpLocationSearch(String strURL, String query) {
        HttpResponse mResponse;
        StatusLine mStatus;
        int mResponseCode;
        URL mUrl;
        BufferedReader responseReader;
        HttpClient mHttpClient;
        HttpGet mRequest;

        mHttpClient = new DefaultHttpClient();
        try {
            mUrl = new URL(strURL);
            mRequest = new HttpGet(strURL);
            mResponse = mHttpClient.execute(mRequest);
            mStatus = mResponse.getStatusLine();
            mResponseCode = mStatus.getStatusCode();
            if (mResponseCode == 200) {
                responseReader = new BufferedReader(new InputStreamReader(mUrl.openStream()));
                // Only list the found sites if they begin with
                // the same characters as the searched site.
                // Both are compared in lower case.
                final String queryLowerCase = query.toLowerCase();

                String currentSiteReadLine;
                while ((currentSiteReadLine = responseReader.readLine()) != null) {
                    // Lines need a comma; the name is the first field and the site id is the
                    // third, e.g. "Leeds,x,3520,..." gives the name "Leeds" and the id 3520.
                    if (!TextUtils.isEmpty(currentSiteReadLine) && currentSiteReadLine.indexOf(',') >= 0) {
                        final String currentSiteName = currentSiteReadLine.substring(0, currentSiteReadLine.indexOf(','));
                        QLog.v("location search - found name: " + currentSiteName + " does it start with " + queryLowerCase);
                        // The file covers every name sharing the first three letters, so this
                        // narrows it to the full query: searching "leeds" in lee_.txt keeps
                        // "Leeds" and drops "Leek".
                        if (currentSiteName.toLowerCase().startsWith(queryLowerCase)) {
                            // 1 for the first comma
                            final int idStart = currentSiteReadLine.indexOf(',', (currentSiteName.length() + 1)) + 1;
                            final int idEnd = currentSiteReadLine.indexOf(',', idStart);
                            int siteId;
                            try {
                                siteId = Integer.parseInt(currentSiteReadLine.subSequence(idStart, idEnd).toString());
                                // An id of 0 is skipped, as is any id that does not parse.
                                if (siteId == 0) {
                                    continue;
                                }
                            } catch (NumberFormatException e) {
                                QLog.w("Skipping found site:" + currentSiteName
                                        + " due to malformed commor seperated .txt file");
                                continue;
                            }

                            // Look up the site name using the site id
                            String weatherSiteName = SitesProviderHelper.getSiteName(getApplicationContext(),
                                    siteId);

                            // Sites unknown to the local store have no name and are left out of
                            // the results.
                            if (weatherSiteName != null) {
                                // Now build up the locations pair of site id
                                // and site
                                // name
                                final SiteIdNamePair siteToAdd = new SiteIdNamePair(siteId, weatherSiteName);
                                // add this site to the locations list
                                if (!mLocationResultsSet.contains(siteToAdd)) {
                                    mLocationResultsSet.add(siteToAdd);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Errors only log, and some also send a Flurry event; sites already added before the
            // failure stay in the set.
            QLog.i("IllegalArgumentException:  " + e);
        } catch (MalformedURLException e) {
            // Log flurry error event
            Map<String, String> flurryParameters = new HashMap<String, String>();
            flurryParameters.put("Error Message", "Server Error on Site Search");
            FlurryAgent.onEvent("Error", flurryParameters);

            QLog.i("MalformedURLException: " + e);
        } catch (ClientProtocolException e) {
            // Log flurry error event
            Map<String, String> flurryParameters = new HashMap<String, String>();
            flurryParameters.put("Error Message", "Server Error on Site Search");
            FlurryAgent.onEvent("Error", flurryParameters);

            QLog.i("ClientProtocolException: " + e);
        } catch (IOException e) {
            // Log flurry error event
            Map<String, String> flurryParameters = new HashMap<String, String>();
            flurryParameters.put("Error Message", "Server Error on Site Search");
            FlurryAgent.onEvent("Error", flurryParameters);

            QLog.i("IOException: " + e);
        }
    }

    /**
     * Like httpLocationSearch, but it matches postcodes and uses a 15-second socket read timeout.
     * Here a NumberFormatException ends the whole read rather than skipping one line.
     */
    private void httpPostcodeSearch(final String strURL, final String query) {
        // Set up a 15 seconds timeout on the socket
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MILLIS);
        HttpClient mHttpClient = new DefaultHttpClient(httpParams);

        final String noSapcesQuery = query.replaceAll("\\s", "").toLowerCase();
        final String queryWithSpaces = query.toLowerCase();
        try {
            final URL mUrl = new URL(strURL);
            final HttpGet mRequest = new HttpGet(strURL);
            final int mResponseCode = mHttpClient.execute(mRequest).getStatusLine().getStatusCode();
            if (mResponseCode == 200) {
                final BufferedReader responseReader = new BufferedReader(new InputStreamReader(mUrl.openStream()));
                String currentSiteReadLine;
                while ((currentSiteReadLine = responseReader.readLine()) != null) {
                    if (!TextUtils.isEmpty(currentSiteReadLine) && currentSiteReadLine.indexOf(',') >= 0) {
                        final String currentSitePostcode = currentSiteReadLine.substring(0, currentSiteReadLine.indexOf(','));
                        // Only list the found sites if the query begins with
                        // the found postcode, compared without spaces and in
                        // lower case.
                        final String currentSitePostcodeNoSpaces = currentSitePostcode.replaceAll("\\s", "").toLowerCase();
                        // Each file entry is a postcode prefix, kept when the query begins with
                        // it. Example: the query "LS1 4AP" becomes "ls14ap", and the entry "LS1 4"
                        // becomes "ls14", which matches, while "LS1 5" does not.
                        if (noSapcesQuery.startsWith(currentSitePostcodeNoSpaces)
                                || queryWithSpaces.startsWith(currentSitePostcodeNoSpaces)) {
                            // Same field layout as the place-name file: the id lies between the
                            // second and third commas.
                            final int idStart = currentSiteReadLine.indexOf(',', (currentSitePostcode.length() + 1)) + 1;
                            final int idEnd = currentSiteReadLine.indexOf(',', idStart);
                            final String siteIdString = currentSiteReadLine.subSequence(idStart, idEnd).toString();
                            QLog.i("postcode search - sitecode: " + currentSitePostcode);
                            final int siteId = Integer.parseInt(siteIdString);
                            QLog.i("postcode search - siteid: " + siteId);
                            String weatherSiteName = SitesProviderHelper.getSiteName(getApplicationContext(),
                                    siteId);
                            if (weatherSiteName != null) {
                                // Now build up the locations pair of site id
                                // and site
                                // name
                                final SiteIdNamePair siteToAdd = new SiteIdNamePair(siteId, weatherSiteName);
                                // add this site to the locations list
                                if (!mLocationResultsSet.contains(siteToAdd)) {
                                    mLocationResultsSet.add(siteToAdd);
                                }
                            }
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            QLog.i("MalformedURLException: " + e);
        } catch (ClientProtocolException e) {
            QLog.i("ClientProtocolException: " + e);
        } catch (IOException e) {
            QLog.i("IOException: " + e);
        } catch (NumberFormatException e) {
            QLog.i("NumberFormatException: " + e);
        }
    }

    /**
     * The UI changes happen in onPreExecute and onPostExecute, which run on the main thread, and
     * the network search happens in doInBackground.
     */
    private class SearchSitesTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSiteSearchResults.setVisibility(View.GONE);
            mSiteSearchText.setVisibility(View.GONE);
            // Both the old results and the no-results text are hidden while the search runs.
            mSiteSearchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return searchSites(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mSiteSearchProgressBar.setVisibility(View.GONE);
            if (result) {
                // results have been found
                // setup as linked list
                mLocationResultsList = new LinkedList<SiteIdNamePair>(mLocationResultsSet);
                LocationResultsArrayAdapter siteSearchAdapter = new LocationResultsArrayAdapter(
                        SearchSitesActivity.this.getApplicationContext(), mLocationResultsList);
                mSiteSearchResults.setAdapter(siteSearchAdapter);
                mSiteSearchResults.setVisibility(View.VISIBLE);
                mSiteSearchText.setVisibility(View.GONE);
            } else {
                // The results list stays hidden from onPreExecute, so only the message shows.
                mSiteSearchText.setText(getResources().getString(R.string.activity_search_sites_no_results_text));
                mSiteSearchText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row adapter that shows each site's name, reusing recycled rows through a ViewHolder stored
     * in the view's tag.
     */
    private static class LocationResultsArrayAdapter extends ArrayAdapter<SiteIdNamePair> {
        private final LayoutInflater mInflater;
        private final LinkedList<SiteIdNamePair> mResults;

        private LocationResultsArrayAdapter(Context context, LinkedList<SiteIdNamePair> results) {
            super(context, R.layout.element_location_search_row, results);
            mInflater = LayoutInflater.from(context);
            mResults = results;
        }

        /**
         * Get the item at the specified position.
         * 
         * @param position
         *            Position of the item whose data we want within the
         *            adapter's data set.
         * @return The data at the specified position.
         */
        @Override
        public SiteIdNamePair getItem(int position) {
            // Reads from the same list passed to the superclass, so its positions match the click
            // listener's lookups.
            return (mResults == null ? null : mResults.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            // No view to re-use, create a new one
            if (convertView == null) {
                // Inflated with attachToRoot false because the ListView attaches the row itself.
                view = mInflater.inflate(R.layout.element_location_search_row, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.element_location_name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final SiteIdNamePair site = mResults.get(position);
            holder.label.setText(site.getSiteName());
            return view;
        }

        private static class ViewHolder {
            private TextView label;
        }
    }

    /**
     * Result entry. Equality uses only the site id and the owning activity, so two lines with the
     * same id but different names count once, and the LinkedHashSet keeps the first one added.
     */
    private class SiteIdNamePair {
        private final int siteId;
        private final String siteName;

        public SiteIdNamePair(int siteId, String siteName) {
            this.siteId = siteId;
            this.siteName = siteName;
        }

        public int getSiteId() {
            return siteId;
        }

        public String getSiteName() {
            return siteName;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer activity's hash is included so that hashCode agrees with equals, which
            // also compares outer instances.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + siteId;
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SiteIdNamePair other = (SiteIdNamePair) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (siteId != other.siteId) {
                return false;
            }
            return true;
        }

        /**
         * @return The SearchSitesActivity object
         */
        private SearchSitesActivity getOuterType() {
            return SearchSitesActivity.this;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // The name is left out of the text when it is null.
            final StringBuilder builder = new StringBuilder();
            builder.append("SiteIdNamePair [siteId=").append(siteId).append(", ");
            if (siteName != null) {
                builder.append("siteName=").append(siteName);
            }
            builder.append("]");
            return builder.toString();
        }
    }
}
