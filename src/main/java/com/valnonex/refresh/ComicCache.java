/*
 * Keeps a local SQLite cache of comics in a single table, one row per stored comic, and rebuilds
 * XKCDObject instances from those rows. The helper opens its databases in the constructor, so the
 * table is created or rebuilt before any other method runs. addComicToCache writes the rows. The
 * read methods share one pattern: query, walk the cursor, read columns by position, close the
 * cursor. getComics pages backwards through comic numbers from a starting number, and
 * getHighestComicNum supplies the default start.
 */
package com.valnonex.refresh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class ComicCache extends SQLiteOpenHelper {

    /**
     * Column names used by the create statement, the insert and the queries. Readers fetch by
     * position, so CREATE_TABLE's order (num, link, alt, img, title, explanation) is what makes
     * index 0 the number and indices 2 to 5 the alt text, image URL, title and explanation.
     */
    private static final String MONTH = "month", YEAR = "year", NUM = "num",
            LINK = "link", NEWS = "news", SAFE_TITLE = "safe_title", TRANSCRIPT = "transcript",
            EXP = "explanation", ALT = "alt", IMG = "img", TITLE ="title";

    private static final String COMMA_SEP = ", ";
    private static final String TYPE_REAL = " REAL", TYPE_TEXT = " TEXT", TYPE_INTEGER = " INTEGER";
    private static final String PRIMARY_KEY = "PRIMARY KEY";
    private static final String CACHE_TABLE = "CACHED_COMICS";

    String TAG = "RefreshForXKCD";

    // with explanation
    private static final String CREATE_TABLE = "CREATE TABLE " + CACHE_TABLE + "(" +
                NUM + TYPE_INTEGER + COMMA_SEP +
                LINK + TYPE_TEXT + COMMA_SEP +
                ALT + TYPE_TEXT + COMMA_SEP +
                IMG + TYPE_TEXT + COMMA_SEP +
                TITLE + TYPE_TEXT + COMMA_SEP +
                EXP + TYPE_TEXT + ")";

    private static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + CACHE_TABLE;

    /**
     * Both handles are opened once in the constructor; clear and getNumberOfComics use them, while
     * the other methods call getReadableDatabase or getWritableDatabase each time.
     */
    SQLiteDatabase databaseRead, databaseWrite;

    public ComicCache(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        // Opening here makes SQLiteOpenHelper run onCreate or onUpgrade on first use, so
        // CACHED_COMICS exists before any query below.
        databaseRead = getReadableDatabase();
        databaseWrite = getWritableDatabase();
    }

    /**
     * Creates the database, dictates columns. Usually only called once but there are certain
     * scenarios where this could be deleted to upgrade cache table
     *
     * @param sqLiteDatabase database to create table on
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "Creating Database");
        Log.i(TAG, "Executing Statement: " + CREATE_TABLE);
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * Deletes and recreates the table, clearing the data. This is done whenever a table is attempted
     * to be created but an old table already exists.
     * @param sqLiteDatabase database to upgrade
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The drop must come first because CREATE_TABLE has no IF NOT EXISTS and would fail on an
        // existing table; every cached comic is lost on a version change.
        sqLiteDatabase.execSQL(DELETE_TABLE);
        onCreate(sqLiteDatabase);
    }

    //---------------------------------------------------------------------------------------------
    // Maintenance
    //---------------------------------------------------------------------------------------------
    public void clear() {
        // Same drop-then-create on the live database, so getNumberOfComics returns 0 afterwards.
        databaseWrite.execSQL(DELETE_TABLE);
        databaseWrite.execSQL(CREATE_TABLE);
    }

    public int getNumberOfComics() {
        // Counts rows, not distinct numbers, so a comic added twice counts twice.
        return (int) DatabaseUtils.longForQuery(databaseRead, "SELECT COUNT(*) FROM " + CACHE_TABLE, null);
    }

    //---------------------------------------------------------------------------------------------
    // Caching
    //---------------------------------------------------------------------------------------------
    public void addComicToCache(XKCDObject comicToAdd) {
        // A null comic is ignored without any error.
        if (comicToAdd != null) {
            ContentValues comicValues = new ContentValues();
            comicValues.put(TITLE, comicToAdd.getTitle());
            comicValues.put(IMG, comicToAdd.getImageUrl());
            comicValues.put(ALT, comicToAdd.getSubText());
            comicValues.put(EXP, comicToAdd.getExplanation());
            comicValues.put(NUM, comicToAdd.getComicNumber());
            // The link is derived from the number alone, e.g. comic 327 gets a link ending in
            // 327/.
            comicValues.put(LINK, "http://www.xkcd.com/" + comicToAdd.getComicNumber() + "/");

            SQLiteDatabase db = getWritableDatabase();
            // num carries no unique constraint, so adding the same comic again stores a second
            // row; getComic reads the first match and getComics filters repeats.
            db.insert(CACHE_TABLE, null, comicValues);
        }
    }

    public XKCDObject getComic(int comicNumber) {
        Log.i(TAG, "Retrieving Comic " + comicNumber);
        XKCDObject foundComic = null;
        // The number is passed as a bound argument rather than concatenated into the SQL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM "
                + CACHE_TABLE + " WHERE num = ? ", new String[]{String.valueOf(comicNumber)});

        // With no matching row foundComic stays null; the link column (index 1) is never read, and
        // the number comes from the argument.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            String subtext = cursor.getString(2);
            String imgUrl = cursor.getString(3);
            String title = cursor.getString(4);
            String exp = cursor.getString(5);

            // The null and "" arguments fill constructor slots that have no column in the table.
            foundComic = new XKCDObject(null, title, subtext, "", imgUrl, exp, comicNumber);
        }
        cursor.close();

        return foundComic;
    }

    public ArrayList<XKCDObject> getAllComics() {
        ArrayList<XKCDObject> returnList = new ArrayList<>();
        // No ORDER BY, so rows come back in whatever order SQLite returns, duplicates included.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + CACHE_TABLE, null);

        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    String subtext = cursor.getString(2);
                    String imgUrl = cursor.getString(3);
                    String title = cursor.getString(4);
                    String exp = cursor.getString(5);
                    int number = cursor.getInt(0);
                    returnList.add(new XKCDObject(null, title, subtext, "", imgUrl, exp, number));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return returnList;
    }

    /**
     * Searches comics in local cache, checks to see if title contains query or comic number equals it
     *
     * @param query search query
     * @return comics who's titles contain search query
     */
    public ArrayList<XKCDObject> getSearchResults(String query) {
        // query must be non-null, since matches is called on it directly.
        ArrayList<XKCDObject> searchResults = new ArrayList<>();

        // Non-numeric queries bind -1, so the num clause matches only rows stored with num -1, as
        // does a digit string beyond int range, e.g. "3000000000".
        int queryInt = -1;

        // Determine if the specified query is just an integer, if it is then
        // check for number
        if (query.matches("^-?\\d+$")) {
            try {
                queryInt = Integer.parseInt(query);
            } catch (NumberFormatException e) {
                // Beyond int range: queryInt stays -1.
            }
        }


        Log.i(TAG, "Searching for " + query);
        // DISTINCT drops only rows equal in every column, such as a comic inserted twice with
        // identical values.
        String search_statement = "SELECT DISTINCT * FROM " + CACHE_TABLE +
                " WHERE title LIKE ? OR num = ?";
        Log.i(TAG, "Executing statement: " + search_statement);
        Log.i(TAG, "For reference, here is create statement:\n" + CREATE_TABLE);

        // The title pattern wraps the query in %, so "42" matches any title containing 42 or the
        // row numbered 42; SQLite's LIKE ignores ASCII case, and a % or _ typed in the query acts
        // as a wildcard.
        Cursor cursor = getReadableDatabase().rawQuery(search_statement,
                new String[]{"%" + query + "%", String.valueOf(queryInt)});

        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    String subtext = cursor.getString(2);
                    String imgUrl = cursor.getString(3);
                    String title = cursor.getString(4);
                    String exp = cursor.getString(5);
                    int number = cursor.getInt(0);
                    searchResults.add(new XKCDObject(null, title, subtext, "", imgUrl, exp, number));
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        return searchResults;
    }

    public ArrayList<XKCDObject> getComics() {
        return getComics(0);
    }

    /**
     * from == 0 means start at the highest cached number; any other value is the top of the
     * window.
     */
    public ArrayList<XKCDObject> getComics(int from) {
        ArrayList<XKCDObject> comicList = new ArrayList<>();

        int max = getHighestComicNum();

        if (from != 0)
            max = from;

        // The window covers 21 numbers, max - 20 through max: with 1500 cached as highest it is
        // 1480 to 1500, while from = 10 clamps min to 1 and gives 1 to 10. Uncached numbers inside
        // the window simply yield fewer comics.
        int min = max - 20;
        if (min < 1) {
            min = 1;
        }

        // Descending order puts the newest comic first in the returned list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT * FROM " + CACHE_TABLE +
                " WHERE num <= ? AND num >= ? ORDER BY num DESC", new String[]{String.valueOf(max), String.valueOf(min)});

        Log.i(TAG, "Retrieving comics.");
        Log.i(TAG, "Number of comics to retrieve " + cursor.getCount());

        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    String subtext = cursor.getString(2);
                    String imgUrl = cursor.getString(3);
                    String title = cursor.getString(4);
                    String exp = cursor.getString(5);
                    int number = cursor.getInt(0);

                    XKCDObject toAdd = new XKCDObject(null, title, subtext, "", imgUrl, exp, number);
                    Log.i(TAG, "Comic Name: " + toAdd.getTitle());

                    // contains relies on XKCDObject's equality to skip repeats that DISTINCT kept
                    // because some column differed.
                    if (!comicList.contains(toAdd))
                        comicList.add(toAdd);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        Log.i(TAG, "Successfully retrieved " + comicList.size() + " comics");
        return comicList;
    }

    /**
     * Returns 0 when the cursor has no row; getComics(0) on an empty cache then queries num <= 0
     * AND num >= 1, which yields an empty list.
     */
    public int getHighestComicNum() {
        int largest = 0;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT max(num) FROM " + CACHE_TABLE, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            largest = cursor.getInt(0);
            cursor.close();
        }

        return largest;
    }

}
