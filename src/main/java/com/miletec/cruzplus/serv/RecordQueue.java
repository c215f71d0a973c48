/*
 * Keeps a first-in-first-out queue of JSON records in one SQLite table, whose name is set when one
 * of the two factory methods builds the queue. Each record becomes a row holding its "tsid" value,
 * its indented JSON text and a creation timestamp. The add methods always insert, while the put
 * methods overwrite rows with the same tsid or insert when none match. Readers take the oldest
 * rows by createdate, and every method opens the database through the wrapper and closes it in a
 * finally block only when opening returned a handle.
 */
package com.miletec.cruzplus.serv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecordQueue {
	protected DBHelperWraper _dbhelperWrapper;
	/**
	 * Table name used by every query; it is pasted into SQL with String.format, so it must be a
	 * plain table identifier.
	 */
	protected String _param;
	public static RecordQueue newInstanceHSRecordQueue(final DBHelperWraper dbhelperWrapper) {
		return newInstance(dbhelperWrapper, "tripdata");
	}
	
	public static RecordQueue newInstanceDDRecordQueue(final DBHelperWraper dbhelperWrapper) {
		return newInstance(dbhelperWrapper, "drivingdata");
	}
	
	/**
	 * The only concrete implementation is this anonymous subclass, so the two factories differ
	 * only in the table name they pass.
	 */
	private static RecordQueue newInstance(final DBHelperWraper dbhelperWrapper, final String param) {
		return new RecordQueue(dbhelperWrapper, param) {
			// Created lazily on first use and then kept for the life of this queue instance.
			SimpleDateFormat _simpleDateFormat = null;
			// Inserts one row per element with no tsid check, so a repeated tsid gives duplicate
			// rows; a failure part way is printed and swallowed, and rows already inserted stay
			// because no transaction wraps the loop.
			@Override
			public void add(JSONArray objs) {
				String tableName = _param;
				ContentValues values = new ContentValues();
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					int numobj = objs.length();
					for(int i=0;i<numobj;i++ ) {
						JSONObject obj = objs.getJSONObject(i);
						Log.e("RecordQueue", "insert hs tsid="+obj.optString("tsid","-1") );
						
						// One ContentValues is reused for every element; each key is set again on
						// every pass, so no value carries over from the previous object.
						values.put("uid",(String)null);
						// A missing tsid is stored as "-1" here, while the other writers use "0".
						values.put("tsid",obj.optString("tsid","-1"));
						// An indent of 4 makes the stored text multi-line JSON, which the readers
						// parse or splice in as is.
						values.put("data",obj.toString(4));
						// Stamped to the second, so records written within the same second share a
						// createdate and the ordering queries leave their relative order to
						// SQLite.
						values.put("createdate", getSQLITESimpleDateString(new Date()));
						db.insert(tableName, null, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
			}

			// Text in this zero-padded pattern sorts the same way as the times it encodes, which
			// the "order by createdate" queries depend on.
			private String getSQLITESimpleDateString(Date nowDate) {
				if(_simpleDateFormat ==null)
					_simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				return _simpleDateFormat.format(nowDate);
			}

			// Single-record insert; a missing tsid becomes "0".
			@Override
			public void add(JSONObject obj) {
				String tableName = _param;
				ContentValues values = new ContentValues();
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					values.put("uid",(String)null);
					values.put("tsid",obj.optString("tsid","0"));
					values.put("data",obj.toString(4));
					values.put("createdate", getSQLITESimpleDateString(new Date()));
					db.insert(tableName, null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
			}

			// For each element, updates every row with a matching tsid ("0" when absent) and
			// inserts only when the update changed no rows; errors are swallowed as in add.
			@Override
			public void put(JSONArray objs) {
				String tableName = _param;
				ContentValues values = new ContentValues();
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					int numobj = objs.length();
					for(int i=0;i<numobj;i++ ) {
						JSONObject obj = objs.getJSONObject(i);
						values.put("tsid",obj.optString("tsid","0"));
						values.put("data",obj.toString(4));
						values.put("createdate", getSQLITESimpleDateString(new Date()));
						
						// Example: two new elements sharing a tsid give one row, because the first
						// inserts and the second then updates that row.
						if(db.update(tableName, values, "tsid=?", new String[]{obj.optString("tsid","0")})==0	) {
							// uid is added only for the insert path and removed again after it,
							// so an update of a later object in the batch never touches uid.
							values.put("uid",(String)null);
							db.insert(tableName, null, values);
							values.remove("uid");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
			}

			// Single-record form of the update-or-insert above.
			@Override
			public void put(JSONObject obj) {
				String tableName = _param;
				ContentValues values = new ContentValues();
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					values.put("tsid",obj.optString("tsid","0"));
					values.put("data",obj.toString(4));
					values.put("createdate", getSQLITESimpleDateString(new Date()));
					if(db.update(tableName, values, "tsid=?", new String[]{obj.optString("tsid","0")})==0	) {
						values.put("uid",(String)null);
						db.insert(tableName, null, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
			}

			// Uses the same ordering and limit as headpop, so with the same pcount it targets the
			// rows headpop read; pcount is inserted with %d.
			@Override
			public void delete(int pcount) {
				String tableName = _param;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					db.execSQL(String.format("delete from %s where uid in ( select uid from %s order by createdate asc limit %d)  ",tableName,tableName,pcount));
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
			}

			@Override
			public void deleteAll() {
				String tableName = _param;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					db.execSQL(String.format("delete from %s ",tableName));
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
			}

			// Returns all rows oldest first as one indented JSON array; an unparsable row becomes
			// {"errmsg": ...} carrying its 0-based position and uid, so a bad third row reads "2
			// row (uid:...) has error". "[]" is returned only when building the final text throws
			// JSONException.
			@Override
			public String toString() {
				String tableName = _param;
				JSONArray retJsonData = new JSONArray();
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					cursor = db.rawQuery(String.format("select uid,tsid,data,createdate from %s order by createdate asc",tableName),null);
					int count = 0;
					while( cursor.moveToNext() ) {
						try {
							retJsonData.put(new JSONObject( cursor.getString(2)));
						}catch(JSONException e) {
							try {
								retJsonData.put(new JSONObject().put("errmsg", String.format("%d row (uid:%s)  has error", count,cursor.getString(0))));
							}
							catch(JSONException e1) {
							}
						}
						count++;
					}
					return retJsonData.toString(4);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e){}
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				
				return "[]";
			}

			// count(*) yields exactly one row, so the loop returns on its first pass; the trailing
			// 0 is reached only if no row comes back.
			@Override
			public int count() {
				String tableName = _param;
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					cursor = db.rawQuery(String.format("select count(*) from %s",tableName),null);
					while(cursor.moveToNext()) {
						return cursor.getInt(0);
					}
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e){}
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
				return 0;
			}

			// Reads up to pcount oldest rows without deleting them and joins their raw data text;
			// rows {a} and {b} give "[{a},{b}]" and return 2, and no rows give "[]" and 0. "["
			// goes in at index 0, so any earlier content of sb ends up inside the brackets.
			@Override
			public int headpop(int pcount, StringBuffer sb) {
				String tableName = _param;
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					cursor = db.rawQuery(String.format("select uid,tsid,data,createdate from %s order by createdate asc limit %d",tableName,pcount),null);
					int row =0;
					while( cursor.moveToNext() ) {
						if(row!=0) sb.append(",");
						sb.append(cursor.getString(2));
						row++;
					}
					sb.insert(0, "[");
					sb.append("]");
					return row;
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e){}
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
			}

			// Parses each row into the caller's array; a row that fails to parse throws
			// JSONException, and rows appended before it stay in the array.
			@Override
			public int headpop(int pcount, JSONArray jsonArray) throws JSONException {
				String tableName = _param;
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try {
					db = _dbhelperWrapper.openDatabase();
					cursor = db.rawQuery(String.format("select uid,tsid,data,createdate from %s order by createdate asc limit %d",tableName,pcount),null);
					int row =0;
					while( cursor.moveToNext() ) {
						jsonArray.put(new JSONObject(cursor.getString(2)));
						row++;
					}
					return row;
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e){}
					if(db!=null) _dbhelperWrapper.closeDatabase();
				}
			}};
	}
	
	protected RecordQueue(DBHelperWraper dbhelperWrapper, String param) {
		this._dbhelperWrapper = dbhelperWrapper;
		this._param = param;
	}

	
	public abstract void add(JSONObject obj);

	public abstract void add(JSONArray objs);
	
	public abstract void put(JSONObject obj);

	public abstract void put(JSONArray objs);

	public abstract void delete(int pcount);

	public abstract void deleteAll();

	public abstract String toString();

	public abstract int count();
	
	public abstract int headpop(int pcount, StringBuffer sb);
	
	public abstract int headpop(int pcount, JSONArray jsonArray) throws JSONException;
}
