/*
 * Keeps one writable SQLite database for vehicle trip and driving records. open() must run first,
 * because every other method reads _db. Trip summaries arrive as JSON and are upserted into
 * tripdata, keyed by vehicleuid and tsid, while driving samples are appended to drivingdata. Both
 * kinds of row are marked synced n and stamped with UTC text dates from one shared formatter.
 * General helpers run caller SQL and return the first value, a changed-row count, an open cursor,
 * or rows converted to JSON objects, and the per-vehicle counts reuse the single-value query path.
 */
package com.miletec.carcloudvms.servtask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDataDB
{
	static private String TAG="com.miletec.carcloudvms.servtask.VehicleDataDB";
	private SQLiteDatabase _db = null;
	private SimpleDateFormat _simpleUTCDateFormat = null;
	private SimpleDateFormat _sssDateFormat = new SimpleDateFormat("sss");
	public VehicleDataDB(){
		// Every stored date is written as UTC text in this pattern, whatever the device time zone
		// is.
		_simpleUTCDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_simpleUTCDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static void setPrepareStatementParameters(PreparedStatement stmt, Object[] queryParams)throws SQLException{
		if(queryParams == null) return;
		for(int i =0; i < queryParams.length;i++){
			if(queryParams[i] instanceof Integer){
				stmt.setInt( (i+1), (Integer)queryParams[i]);
			}else if(queryParams[i] instanceof Long){
				stmt.setLong( (i+1), (Long)queryParams[i]);
			}else if(queryParams[i] instanceof Float){
				stmt.setFloat( (i+1), (Float)queryParams[i]);
			}else if(queryParams[i] instanceof Double){
				stmt.setDouble( (i+1), (Double)queryParams[i]);
			}else if(queryParams[i] instanceof String){
				stmt.setString( (i+1), (String)queryParams[i]);
			}else{
				stmt.setString( (i+1), queryParams[i]==null?null:queryParams[i].toString());
			}
		}
	}

	public void open(LocalStorageDBCreatingHelper helper) {
		// Must be called before any other method; until then _db is null and every query would
		// throw NullPointerException.
		_db = helper.getWritableDatabase();
	}
	public synchronized void close() {
		_db.close();
	}
	private String _getSqliteUTCDateString( Date targetDate ){
		return _simpleUTCDateFormat.format(targetDate);
	}
	public int cntTripData(int vehicleuid){
		// count(*) always yields exactly one row, so the string passed to parseInt is never null
		// here; the id is bound as text through rawQuery's String arguments.
		return Integer.parseInt(runSelectSQLSingleResult(_db, "select count(*) from tripdata where vehicleuid=?", new String[]{Integer.toString(vehicleuid)}));
	}
	public int cntDrivingData(int vehicleuid){
		return Integer.parseInt(runSelectSQLSingleResult(_db, "select count(*) from drivingdata where vehicleuid=?", new String[]{Integer.toString(vehicleuid)}));
	}
	public void truncateAll(){
		LocalStorageDBCreatingHelper.truncateAll(_db);
	}
	private static String runSelectSQLSingleResult(SQLiteDatabase db, String sql, String[] params){
		Cursor cur = null;
		try{
			// A null params array becomes an empty one, so queries without placeholders still run;
			// the first column of the first row is returned as text, or null when no row matches,
			// and the cursor is closed in every case.
			cur = db.rawQuery( sql, params==null?new String[]{}:params );
			if( cur.moveToNext() ){
				return cur.getString(0);
			}
			return null;
		}finally{
			if(cur != null) try{ cur.close(); }catch(Exception e){}
		}
	}
	private static int runUpdateSQL(SQLiteDatabase db, String sql, Object[] params){
		db.execSQL( sql, (params == null?new Object[]{}:params) );
		// changes() reports the rows touched by the most recent INSERT, UPDATE or DELETE on this
		// connection, so it must run straight after execSQL with nothing in between; for example,
		// an UPDATE matching three rows returns 3.
		return Integer.parseInt(runSelectSQLSingleResult(db, "select changes()", null));
	}
	public int runSQLUpdate(String sql, Object[] params){
		return runUpdateSQL(_db, sql, params);
	}
	public String runSQLSelectFirstValue(String sql, String[] params){
		Cursor cur = null;
		try{
			cur = _db.rawQuery( sql, params==null?new String[]{}:params );
			if( cur.moveToNext() ){
				return cur.getString(0);
			}else{
				return null;
			}
		}finally{
			if(cur != null) try{ cur.close(); }catch(Exception e){}
		}
	}
	/**
	 * Rows are appended to the caller's array, so the return value is the array's total length,
	 * including entries it already held; a null array returns 0 without querying.
	 */
	public int runSQLSelect(JSONArray jsonArr, String sql, String[] params)throws JSONException{
		if(jsonArr == null)
			return 0;
		Cursor cur = null;
		try{
			cur = _db.rawQuery( sql, params==null?new String[]{}:params );
			String[] retrievedName = null;
			while( cur.moveToNext() ){
				JSONObject jsonObj = new JSONObject();
				// Column names are read once, on the first row, and reused for every later row.
				if(retrievedName == null) retrievedName = cur.getColumnNames();
				for(int i = 0; i < retrievedName.length;i++){
					// Each cell's JSON type follows its stored SQLite type, row by row: integers
					// become long, reals become double and everything else takes its string form;
					// a NULL cell passes null to put, which leaves that key out of the object.
					switch( cur.getType( i ) ){
					case Cursor.FIELD_TYPE_INTEGER:{
						jsonObj.put(retrievedName[i], cur.getLong(i) );
					}break;
					case Cursor.FIELD_TYPE_FLOAT:{
						jsonObj.put(retrievedName[i], cur.getDouble(i) );
					}break;
					case Cursor.FIELD_TYPE_STRING:
					default:{
						jsonObj.put(retrievedName[i], cur.getString(i));
					}break;
					}
				}
				
				jsonArr.put(jsonObj);
			}
			return jsonArr.length();
		}finally{
			if(cur != null) try{ cur.close(); }catch(Exception e){}
		}
	}
	
	/**
	 * The cursor is returned open; the caller owns it and must close it.
	 */
	public Cursor runSQLCursorSelect(String sql, String[] params){
		return _db.rawQuery( sql, params==null?new String[]{}:params );
	}
	public String putTripData(int vehicleuid, JSONObject tripDataJsonObj){
		// Without raw data the raw_data column is not set, so an update keeps whatever raw_data
		// the row already had.
		return putTripData(vehicleuid, tripDataJsonObj, null);
	}
	public String putTripData(int vehicleuid, JSONObject tripDataJsonObj, JSONObject rawDataJsonObj){
		ContentValues tripData=new ContentValues();
		String tsid=null;
		try{
			// A missing tsid falls back to "empty", which is also the key used in the update
			// below, so all such trips of one vehicle collapse into a single row.
			tsid=tripDataJsonObj.optString("tsid", "empty");
			tripData.put("vehicleuid", vehicleuid);
			tripData.put("tsid", tsid);
			tripData.put("synced", "n");
			int sts=tripDataJsonObj.optInt("sts", 0);
			tripData.put("sts",sts);
			tripData.put("sdst", tripDataJsonObj.optInt("sdst", 0));
			
			tripData.put("sfco", tripDataJsonObj.optLong("sfco", 0));
			tripData.put("ts", tripDataJsonObj.optDouble("ts", 0));
			tripData.put("dist", tripDataJsonObj.optDouble("dist", 0));
			tripData.put("fco", tripDataJsonObj.optLong("fco", 0));
			tripData.put("idlfco", tripDataJsonObj.optLong("idlfco", 0));
			// idlts, accts and declts take whole seconds directly when present; otherwise the
			// matching 100 ms counter is scaled by 0.1 and truncated, so idlt100ms=25 gives 2.5
			// and then 2 seconds.
			tripData.put("idlts", tripDataJsonObj.optInt("idlts", (int)(tripDataJsonObj.optInt("idlt100ms", 0)*0.1)));
			tripData.put("acccnt", tripDataJsonObj.optInt("acccnt", 0));
			tripData.put("accts", tripDataJsonObj.optLong("accts", (int)(tripDataJsonObj.optInt("acct100ms", 0)*0.1)));
			tripData.put("declcnt",tripDataJsonObj.optInt("declcnt", 0));
			tripData.put("declts", tripDataJsonObj.optLong("declts", (int)(tripDataJsonObj.optInt("declt100ms", 0)*0.1)));
			if(tripDataJsonObj.has("running")){
				tripData.put("running", tripDataJsonObj.optString("running","n"));
			}else{
				// Without an explicit running field, bit 0x08 of flags decides the value: flags=12
				// gives 12&8=8, so y; flags=4 gives 0, so n; and a missing flags reads as 0, so n.
				tripData.put("running", (tripDataJsonObj.optInt("flags") & 0x08) >0 ?"y":"n");
			}
			tripData.put("x_fuelunitcost",tripDataJsonObj.optInt("x_fuelunitcost", 0));
			tripData.put("x_fueltype",tripDataJsonObj.optInt("x_fueltype", 0));
			//2000년 1월1일 0시 0분0초
			// + sts초
			Calendar simBaseDate = Calendar.getInstance();
			// The calendar is set to its fixed base moment in the device's default zone, then sts
			// seconds are added before the result is formatted as UTC text; for example, sts=90
			// moves it 90 seconds later.
			simBaseDate.set(2000, 0,1,0,0,0);
			simBaseDate.add(Calendar.SECOND, sts);
			tripData.put("startdate",_getSqliteUTCDateString( simBaseDate.getTime() ));
			if(rawDataJsonObj != null){
				try {
					// The raw JSON is stored pretty-printed with a four-space indent; a
					// serialisation error is only printed, and the row is still saved without it.
					tripData.put("raw_data", rawDataJsonObj.toString(4));
				} catch (JSONException e) {e.printStackTrace();}
			}
			// updatedate is set on every call, createdate only when the row is inserted.
			tripData.put("updatedate", _getSqliteUTCDateString(new Date()));
			// The update runs first, keyed by vehicleuid and tsid; only when no row matched is the
			// same map inserted, with createdate added, so repeated calls for one trip keep
			// refreshing a single row.
			int updatedCnt= _db.update("tripdata",
					tripData, "vehicleuid=? and tsid=?", new String [ ]{ Integer.toString(vehicleuid), tsid });
			if( updatedCnt == 0 ){
				tripData.put("createdate", _getSqliteUTCDateString(new Date()));
				_db.insert( "tripdata", null, tripData );
			}
		}finally{
			tripData.clear();
		}
		return tsid;
	}
	public long addDrivingData(int vehicleuid, JSONObject drivingDataJsonObj){
		ContentValues _drivingData=new ContentValues();
		long newInsertDataUid =0;
		try{
			_drivingData.put("uid",(String)null);
			_drivingData.put("vehicleuid",vehicleuid);
			_drivingData.put("tsid",drivingDataJsonObj.optString("tsid", "empty"));
			_drivingData.put("ddtype",drivingDataJsonObj.optString("ddtype", "s"));
			_drivingData.put("synced", "n");
			// Missing coordinates default to -1, and speeds and counters default to 0.
			_drivingData.put("lati", drivingDataJsonObj.optDouble("lati", -1));
			_drivingData.put("longi", drivingDataJsonObj.optDouble("longi", -1));
			_drivingData.put("alti", drivingDataJsonObj.optDouble("alti", -1));
			_drivingData.put("gspeed", drivingDataJsonObj.optInt("gspeed", 0));
			_drivingData.put("speed", drivingDataJsonObj.optInt("speed", 0));
			_drivingData.put("ts", drivingDataJsonObj.optDouble("ts", 0));
			_drivingData.put("dist", drivingDataJsonObj.optDouble("dist", 0));
			_drivingData.put("fco", drivingDataJsonObj.optLong("fco", 0));
			_drivingData.put("fuelmode", drivingDataJsonObj.optInt("fuelmode", 0));
			String rawJsonData = null;
			// jsondata may arrive as a nested object, which is serialised here, or as any other
			// value, which is taken in its string form; when absent, the column holds {}.
			if(drivingDataJsonObj.has("jsondata")){
				if( drivingDataJsonObj.opt("jsondata") instanceof JSONObject ){
					rawJsonData = drivingDataJsonObj.optJSONObject("jsondata").toString();
				}else{
					rawJsonData = drivingDataJsonObj.optString("jsondata");
				}
			}
			_drivingData.put("jsondata",rawJsonData==null?"{}":rawJsonData);
			// timestamp is read as epoch milliseconds, as new Date(long) expects; without it,
			// drivingdate is not set.
			if(drivingDataJsonObj.has("timestamp")){
				_drivingData.put("drivingdate",_getSqliteUTCDateString(new Date( drivingDataJsonObj.optLong("timestamp") ) ));
			}
			_drivingData.put("createdate", _getSqliteUTCDateString(new Date()));
			_db.insert("drivingdata",null,_drivingData);
			
			// last_insert_rowid() gives the rowid of the insert just made on this connection; if
			// that insert fails, the value left by an earlier insert on this connection comes back
			// instead.
			newInsertDataUid= Long.parseLong(runSQLSelectFirstValue("select last_insert_rowid()", new String[]{}));
		}finally{
			_drivingData.clear();
		}
		return newInsertDataUid;
	}
}
