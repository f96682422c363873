/*
 * Supplies search suggestions from the local site store. query reads the typed text from
 * selectionArgs[0], and it builds one row per matching site, holding the site name as the text and
 * the site id as the intent data. A picked suggestion therefore reaches SearchSitesActivity as
 * ACTION_VIEW with the id as its data. Only reads are supported; insert, delete and update throw.
 */
package uk.gov.selrara.android;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

import uk.gov.selrara.android.provider.SitesProviderHelper;

public class SearchSitesSuggestionProvider extends SearchRecentSuggestionsProvider {
    final static int MODE = DATABASE_MODE_QUERIES;
    private static final String[] COLUMNS = new String[] { "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
    };
    
    final static String AUTHORITY = "uk.gov.selrara.android.SearchSitesSuggestionProvider";

    public SearchSitesSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The first selection argument holds the typed text; a null or empty query, or one with no
        // matches, returns a null cursor, which shows no suggestions.
        String query = selectionArgs[0];
        MatrixCursor suggestionsCursor = null;
        if (query != null && 0 != query.length()) {
            // If has at least 1 character begin a search in local data store
            suggestionsCursor = new MatrixCursor(COLUMNS);
            Map<Integer, String> sitesList = SitesProviderHelper.getSearchSites(getContext(), query);
            if (sitesList.size() == 0) {
                suggestionsCursor = null;
            } else {
                Iterator<Integer> it = sitesList.keySet().iterator();
                while (it.hasNext()) {

                    Integer site = it.next();
                    Integer siteId = site;
                    String siteName = sitesList.get(site);

                    // Rows follow the iteration order of the map returned by getSearchSites.
                    suggestionsCursor.addRow(createRow(siteId, siteName,
                            String.valueOf(siteId),
                            Intent.ACTION_VIEW));
                }
            }

        }

        return suggestionsCursor;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Object[] createRow(int id, String suggestText, String intentData,
            String intentAction) {
        // Column order matches COLUMNS. The shortcut id is the value
        // SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT holds, so these suggestions are not saved as
        // shortcuts.
        return new Object[] { id, suggestText, intentData, intentAction, "_-1" };
    }
}
