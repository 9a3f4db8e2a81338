/*
 * Keeps a queue of pending URLs in the SQLite table tb_waitTask (database "com.at.db", version 1).
 * Each row holds an id, a URL and a timestamp. Reads return rows oldest first, and removeOldest
 * trims the queue from that end. Every method catches its own exceptions: the boolean methods
 * report false, and the reads return whatever they had gathered.
 */
package com.jalravia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class WaitTaskDb extends SQLiteOpenHelper {

	/**
	 * The order fixes the cursor indexes used below: 0 is _id, 1 is url, 2 is time_stamps.
	 */
	private static final String[] COLUMNS = {"_id", "url", "time_stamps"};

	public WaitTaskDb(Context context) {
		super(context, "com.at.db", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// An INTEGER PRIMARY KEY column is SQLite's row id, so SQLite assigns a value when an
		// insert leaves it out.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_waitTask (time_stamps INTEGER NOT NULL , url TEXT NOT NULL , _id INTEGER PRIMARY KEY );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<WaitTask> getAll() {

		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<WaitTask> urls = new ArrayList<WaitTask>();
		Cursor c = null;

		try {
			 // Ascending timestamps put the oldest task first in the returned list.
			 c = db.query("tb_waitTask", COLUMNS, null, null, null, null, "time_stamps ASC");
			if ( c != null ) {

				if( c.getCount() > 0 ) {

					c.moveToFirst();
					do {
						// WaitTask takes the URL, then the id, then the timestamp, read here from
						// columns 1, 0 and 2.
						urls.add(new WaitTask(c.getString(1), c.getInt(0), c.getLong(2)));
					} while ( c.moveToNext());
				}

				c.close();
			}

		} catch (Exception e) {
            // return the tasks read so far; the cursor is closed below
        } finally {
            if(c!=null) {
                c.close();
            }
        }
		return urls;
	}

	public boolean removeTask(int id) {

		boolean success = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("tb_waitTask", "_id=?", new String [] {Integer.toString(id)});
			success = true;
		} catch (Exception e) {
			// reported as failure
		}

		return success;
	}

	public boolean addTask(WaitTask task) {

		boolean success = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// A true result only means no exception was thrown during the insert.
			db.insert("tb_waitTask", null, task.toContentValues(0));
			success = true;
		} catch (Exception e) {
			// reported as failure
		}

		return success;
	}

	public boolean addTaskByUrl(String url) {
		return (addTask(new WaitTask(url)));
	}

	public int count() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;

		int count = 0;
		try {
			// Reads every row just to take the cursor's count, so an empty table or a failed query
			// gives 0.
			c = db.query("tb_waitTask", COLUMNS, null, null, null, null, "time_stamps ASC");
			if ( c != null ) {

				if( c.getCount() > 0 ) {
					count = c.getCount();
				}

				c.close();
			}

		} catch (Exception e) {
            // return the count found so far; the cursor is closed below
        } finally {
            if(c!=null) {
                c.close();
            }
        }
		return count;
	}

	/**
	 * Walks the rows oldest first, deleting each one through removeTask until limitCount rows have
	 * been handled. With 5 rows and a limitCount of 3, the first three are removed. A limitCount
	 * of 0 or less removes nothing, because the check inside the loop fails on the first row. A
	 * failed single delete is not reflected in the result; false comes only from an exception in
	 * this method.
	 */
	public boolean removeOldest(int limitCount) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;

		try {
			c = db.query("tb_waitTask", COLUMNS, null, null, null, null, "time_stamps ASC");
			if ( c != null ) {

				if( c.getCount() > 0 ) {

					c.moveToFirst();
					int i = 1;
					do {
						if(i<=limitCount){
							removeTask(c.getInt(0));
						}
						i++;
					} while ( c.moveToNext() && i<=limitCount);

				}

				c.close();
			}
		} catch (Exception e) {
		    if(c!=null) {
                c.close();
            }
			return false;
		}

		return true;
	}
}
