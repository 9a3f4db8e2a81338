package com.jalravia;

import android.content.ContentValues;

/**
 * One hit URL waiting in the offline queue (table tb_waitTask).
 */
public class WaitTask {

	private final String url;
	private final int id;
	private final long timeStamp;

	public WaitTask(String url, int id, long timeStamp) {
		this.url = url;
		this.id = id;
		this.timeStamp = timeStamp;
	}

	/**
	 * A new task, stamped now; its id is given by the database.
	 */
	public WaitTask(String url) {
		this(url, 0, System.currentTimeMillis());
	}

	public String getUrl() {
		return url;
	}

	public int getId() {
		return id;
	}

	/**
	 * The row for tb_waitTask. An id of 0 or less leaves _id to SQLite.
	 */
	public ContentValues toContentValues(int id) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("time_stamps", timeStamp);
		if (id > 0) {
			values.put("_id", id);
		}
		return values;
	}
}
