/*
 * Reads and updates country-code rows kept per language, where each row is either a regular code
 * or a shortcut entry marked by isShortcut. Lookups, rankings and usage counters cover regular
 * rows only; getAllShortcut reads the shortcuts apart. Usage is recorded by raising hitCount and
 * stamping lastUsedDate, and getTopHits and getRecents read those two columns back. Database
 * errors are logged, and the method then returns null, -1 or nothing.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.Constants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CountryCodeDao {
	private static CountryCodeDao instance;
	private static final String TAG = "CountryCodeDao";
	private Dao<CountryCode, Integer> countryCodeDao;
	private Context context;

	/**
	 * The first caller's context builds the shared instance; later contexts are ignored.
	 */
	public static CountryCodeDao getInstance(Context context) {
		if (instance == null)
			instance = new CountryCodeDao(context);
		return instance;
	}

	public CountryCodeDao(Context context) {
		this.context = context;
		countryCodeDao = DatabaseHelper.getInstance(context).getCountryCodeDao();
	}

	/**
	 * Updates an existing record, or creates a new one.
	 * @param countryCode record to save
	 * @return number of rows updated or created, {@code -1} means fail
	 */
	public int insertOrUpdate(CountryCode countryCode) {
		try {
			// A positive id means an existing row; zero or below creates a new one.
			if (countryCode.getId() > 0)
				return countryCodeDao.update(countryCode);
			return countryCodeDao.create(countryCode);
		} catch (SQLException e) {
			Log.e(TAG, "error in insertOrUpdate()", e);
		}
		return -1;
	}

	/**
	 * Get all country codes by language
	 * Note: This DOESN'T include shortcuts
	 * @param language target language
	 * @return all country codes in a list
	 */
	public List<CountryCode> getAll(Constants.Language language) {
		List<CountryCode> result = null;
		try {
			QueryBuilder<CountryCode, Integer> qb = countryCodeDao.queryBuilder();
			qb.where().eq("language", language.getValue()).and().eq("isShortcut", false);
			// Rows come back in ascending index order, the display order of the list.
			qb.orderBy("index", true);
			result = qb.query();
		} catch (SQLException e) {
			Log.e(TAG, "error in getAll()", e);
		}
		return result;
	}

	/**
	 * @param language target language
	 * @return all shortcuts in a list
	 */
	public List<CountryCode> getAllShortcut(Constants.Language language) {
		List<CountryCode> result = null;
		try {
			// No ordering is applied, so shortcuts come back in whatever order the database gives.
			result = countryCodeDao.queryBuilder().where()
					.eq("language", language.getValue()).and()
					.eq("isShortcut", true).query();
		} catch (SQLException e) {
			Log.e(TAG, "error in getAllShortcut()", e);
		}
		return result;
	}

	/**
	 *
	 * @param code country code
	 * @param language target language
	 * @return A country code object, {@code null} means failure
	 */
	public CountryCode getByCode(String code, Constants.Language language) {
		CountryCode result = null;
		try {
			// Returns the first regular row with this dialling code, or null when none exists or
			// the query fails.
			result = countryCodeDao.queryBuilder().where()
				.eq("code", code).and()
				.eq("language", language.getValue()).and()
				.eq("isShortcut", false)
				.queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, "error in getByCode()", e);
		}
		return result;
	}

	public CountryCode getByIso(String iso, Constants.Language language) {
		CountryCode result = null;
		try {
			// The ISO value is matched against the flag column.
			result = countryCodeDao.queryBuilder().where()
				.eq("flag", iso).and()
				.eq("language", language.getValue()).and()
				.eq("isShortcut", false)
				.queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, "error in countryIso()", e);
		}
		return result;
	}

	/**
	 * get top hits
	 * @param limit limit
	 * @return country codes in a list
	 */
	public List<CountryCode> getTopHits(Constants.Language language, long limit) {
		List<CountryCode> result = null;
		try {
			QueryBuilder<CountryCode, Integer> qb = countryCodeDao.queryBuilder();
			// Codes never used (hitCount 0) are left out. For example, a limit of 5 with only 3
			// used codes gives 3 rows.
			qb.where().eq("language", language.getValue()).and().gt("hitCount", 0).and().eq("isShortcut", false);
			result = qb.orderBy("hitCount", false).limit(limit).query();
		} catch (SQLException e) {
			Log.e(TAG, "error in getTopHits()", e);
		}
		return result;
	}

	/**
	 * get recent
	 * @param limit limit
	 * @return country codes in a list
	 */
	public List<CountryCode> getRecents(Constants.Language language, long limit) {
		List<CountryCode> result = null;
		try {
			QueryBuilder<CountryCode, Integer> qb = countryCodeDao.queryBuilder();
			// Only codes with a stamped lastUsedDate qualify, newest first, capped at limit.
			qb.where().eq("language", language.getValue()).and().isNotNull("lastUsedDate").and().eq("isShortcut", false);
			result = qb.orderBy("lastUsedDate", false).limit(limit).query();
		} catch (SQLException e) {
			Log.e(TAG, "error in getRecents()", e);
		}
		return result;
	}

	/**
	 * Saves one at a time with no transaction; items before a failing one stay saved.
	 */
	public void saveCountryCode(ArrayList<CountryCode> items) {
		try {
			for (CountryCode c : items)
				insertOrUpdate(c);
		} catch (Exception e) {
			Log.e(TAG, "error in saveCountryCode()", e);
		}
	}

	/**
	 * Reads the rows and writes them back with hitCount plus one, for example 4 to 5. A shortcut
	 * id matches nothing, so nothing changes.
	 */
	public void incrementHitCount(int id) {
		try {
			List<CountryCode> result = countryCodeDao.queryBuilder().where()
					.eq("id", id).and()
					.eq("isShortcut", false).query();
			for (CountryCode c : result) {
				c.setHitCount(c.getHitCount() + 1);
				countryCodeDao.update(c);
			}
		} catch (Exception e) {
			Log.e(TAG, "error in incrementHitCount()", e);
		}
	}

	/**
	 * Runs a single UPDATE that stamps the current time and leaves hitCount as it is.
	 */
	public void updateLastUsedDate(int id) {
		try {
			UpdateBuilder<CountryCode, Integer> ub = countryCodeDao.updateBuilder();
			ub.updateColumnValue("lastUsedDate", new Date())
					.where()
					.eq("id", id).and()
					.eq("isShortcut", false);

			ub.update();
		} catch (Exception e) {
			Log.e(TAG, "error in updateLastUsedDate()", e);
		}
	}

	/**
	 * Combines incrementHitCount and updateLastUsedDate in one write per row, so the counter and
	 * the date change together.
	 */
	public void updateLastUsed(int id) {
		try {
			List<CountryCode> result = countryCodeDao.queryBuilder().where().eq("id", id).and().eq("isShortcut", false).query();
			for (CountryCode c : result) {
				c.setHitCount(c.getHitCount() + 1);
				c.setLastUsedDate(new Date());
				countryCodeDao.update(c);
			}
		} catch (Exception e) {
			Log.e(TAG, "error in updateLastUsed()", e);
		}
	}
}
