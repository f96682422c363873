/*
 * Creates and upgrades the single SQLite database that every content provider uses, handed out as
 * one process-wide helper by getInstance. onCreate runs the CREATE statements in array order,
 * building the tables, the sites name index and the day_forecast_summary view. onUpgrade drops the
 * view and every table in TABLES and then calls onCreate, so any change of DB_VERSION discards all
 * stored rows. Providers call getInstance from their own onCreate and open readable or writable
 * databases through the shared helper.
 */
package uk.gov.selrara.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database behind every content provider: sites, site forecasts (site_forecast,
 * day_forecast, forecasts and the day_forecast_summary view), region forecasts and weather
 * warnings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name of the database in the app's private storage; the framework opens or creates it on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	public static final String DB_NAME = "selrara.db";
	/**
	 * Raising this makes the framework call onUpgrade on the next open, which wipes and rebuilds
	 * the whole schema.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Read and replaced only inside the synchronized getInstance, so all threads see one helper
	 * per context.
	 */
	private static DatabaseHelper sInstance;

	/**
	 * Kept so getInstance can tell, by reference, whether the cached helper was made for the
	 * caller's context.
	 */
	private final Context mContext;

	// Declared types matter: the field URIs compare columns with quoted literals, so numeric
	// columns need INTEGER or REAL affinity.
	private static final String[] CREATE = {
		"CREATE TABLE sites (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, map_zoom REAL,"
			+ " latitude REAL, longitude REAL, region TEXT, user_selected INTEGER NOT NULL DEFAULT 0,"
			+ " current_location INTEGER NOT NULL DEFAULT 0, user_order INTEGER NOT NULL DEFAULT 0)",
		"CREATE INDEX sites_name_idx ON sites(name)",
		"CREATE TABLE site_forecast (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER,"
			+ " feels_like_temperature_unit TEXT, wind_gust_unit TEXT, pressure_unit TEXT,"
			+ " screen_relative_humidity_unit TEXT, temperature_unit TEXT, visibility_unit TEXT,"
			+ " wind_direction_unit TEXT, wind_speed_unit TEXT, data_date TEXT)",
		"CREATE TABLE day_forecast (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER,"
			+ " site_forecast_id INTEGER, day_date TEXT, sunrise_time TEXT, sunset_time TEXT)",
		"CREATE TABLE forecasts (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER,"
			+ " site_forecast_id INTEGER, day_forecast_id INTEGER, forecast_type INTEGER,"
			+ " forecast_time TEXT, feels_like_temperature REAL, wind_gust REAL, max_uv_index REAL,"
			+ " pressure INTEGER, screen_relative_humidity INTEGER, weather_type INTEGER,"
			+ " temperature REAL, visibility REAL, wind_direction TEXT, wind_speed REAL,"
			+ " rain_probability REAL)",
		// One row per day: the day's own values (forecast_type 0).
		"CREATE VIEW day_forecast_summary AS SELECT d._id AS _id, d.site_id AS site_id,"
			+ " d.site_forecast_id AS site_forecast_id, f.day_forecast_id AS day_forecast_id,"
			+ " d.day_date AS day_date, d.sunrise_time AS sunrise_time, d.sunset_time AS sunset_time,"
			+ " f.temperature AS forecast_temperature, f.weather_type AS forecast_weather_type,"
			+ " f.feels_like_temperature AS forecast_feels_like_temperature,"
			+ " f.max_uv_index AS forecast_max_uv_index, f.wind_direction AS forecast_wind_direction,"
			+ " f.wind_speed AS forecast_wind_speed, f.wind_gust AS forecast_wind_gust,"
			+ " f.visibility AS forecast_visibility, f.rain_probability AS forecast_rain_probability,"
			+ " f.forecast_type AS forecast_type, f.forecast_time AS forecast_time"
			+ " FROM day_forecast d JOIN forecasts f ON f.day_forecast_id = d._id"
			+ " WHERE f.forecast_type = 0",
		"CREATE TABLE region_forecast (_id INTEGER PRIMARY KEY AUTOINCREMENT, region_code TEXT,"
			+ " created_date TEXT, issued_date TEXT)",
		"CREATE TABLE region_forecast_period (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " region_id INTEGER, period_code TEXT)",
		"CREATE TABLE region_forecast_paragraphs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " period_id INTEGER, paragraph_title TEXT, paragraph TEXT)",
		// AUTOINCREMENT keeps row ids from being reused after a delete-all, so local authority
		// rows left from an older download never attach to a new warning.
		"CREATE TABLE weather_warning (_id INTEGER PRIMARY KEY AUTOINCREMENT, warning_text TEXT,"
			+ " forecast_text TEXT, safety_text TEXT, weather_type TEXT, created_date TEXT,"
			+ " modified_date TEXT, valid_from TEXT, valid_to TEXT, warning_status TEXT,"
			+ " warning_level TEXT, warning_class TEXT, warning_likelihood TEXT,"
			+ " warning_impact TEXT, warning_id TEXT)",
		"CREATE TABLE weather_warning_regions (_id INTEGER PRIMARY KEY, weather_warning_id TEXT,"
			+ " region_effected TEXT)",
		"CREATE TABLE weather_warning_local_authorities (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " weather_warning_id INTEGER, region_code TEXT, region_name TEXT,"
			+ " authority_effected TEXT)" };

	/**
	 * Must name every table in CREATE: a table left out would survive onUpgrade, and its CREATE
	 * TABLE, which has no IF NOT EXISTS, would then fail because the table already exists.
	 */
	private static final String[] TABLES = { "sites", "site_forecast", "day_forecast",
			"forecasts", "region_forecast", "region_forecast_period", "region_forecast_paragraphs",
			"weather_warning", "weather_warning_regions", "weather_warning_local_authorities" };

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/**
	 * One helper is shared by all providers. It is made again when the context differs from the
	 * one it was made with (a new application, as in each Robolectric test).
	 *
	 * @param useApplicationContext hold the application context rather than the given one
	 */
	public static synchronized DatabaseHelper getInstance(Context ctx, boolean useApplicationContext) {
		// With useApplicationContext false the given context is kept as is, so the helper holds
		// that exact object.
		Context context = ctx;
		if (useApplicationContext && ctx.getApplicationContext() != null) {
			context = ctx.getApplicationContext();
		}
		// The comparison is by reference, so a different context object, even of the same
		// application, makes a new helper; a caller keeps whatever helper it was handed earlier
		// while sInstance moves on.
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new DatabaseHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs in array order, so the view is created after the day_forecast and forecasts tables
		// it joins.
		for (String sql : CREATE) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Everything here can be downloaded again, so an upgrade starts from an empty schema.
		db.execSQL("DROP VIEW IF EXISTS day_forecast_summary");
		// Dropping a table also drops its indexes, so sites_name_idx needs no statement of its
		// own.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Rebuilds the schema from CREATE, leaving every table empty until data is downloaded
		// again.
		onCreate(db);
	}
}
