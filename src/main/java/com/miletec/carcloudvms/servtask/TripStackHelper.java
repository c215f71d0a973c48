/*
 * Persists one trip-data snapshot, with optional driving data, into the vehicle database. Driving
 * data is inserted first to get its row id. The vehicle's status row is then overwritten with the
 * latest trip state. Finally the trip row is updated by vehicle and trip ID, and inserted when the
 * update matched no row. The method is static and synchronized, so calls run one at a time and the
 * shared date formatters are never used concurrently.
 */
package com.miletec.carcloudvms.servtask;

import com.miletec.app.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class TripStackHelper {
	
	/**
	 * Local-time formatter for the driving date and UTC formatter for the stored trip start date;
	 * both are created on the first call.
	 */
	static SimpleDateFormat _simpleUTCDateFormat, _simpleLocalDateFormat;
	private static final boolean trace = false;
	
	public synchronized static void stackTripDataWithDrivingData(MainServ.ServiceContext context, VehicleDataDB vehicleDataDb, int vehicleuid, JSONObject tripdata, JSONObject drivingdata) {
		// A missing trip ID is stored as "empty" in the status row.
		String tsid = tripdata.optString("tsid","empty");
		
		if(_simpleUTCDateFormat == null){
			_simpleLocalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			_simpleUTCDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			_simpleUTCDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		// Stays -1, and is written as the status row's dduid, when no driving data is given.
		long __drivingdatauid = -1;
		
		if (drivingdata != null) {
			// 1. 드라이빙 데이터 삽입(우선 삽입후 시퀀스 번호를 받아온다)
			__drivingdatauid = vehicleDataDb.addDrivingData(vehicleuid, drivingdata);

			// Writes the new row id back into the caller's driving-data object.
			JSONHelper.silentPut(drivingdata, "dduid", __drivingdatauid);
		}

		// Shared by the status-row and trip-row WHERE clauses.
		String vehicuid_str = Integer.toString(vehicleuid);

		// Formatted in local time; the status update converts this string to UTC with SQLite's
		// 'utc' modifier. A missing timestamp becomes 0, which is the Unix epoch.
		String date_str = _simpleLocalDateFormat.format(new Date(tripdata.optLong("timestamp")));
		// Start distance plus the truncated trip distance, for example sdst 12000 and dist 35.7
		// gives 12035.
		long mileage = tripdata.optLong("sdst") + (long) tripdata.optDouble("dist");

		// Adds the date to the caller's trip-data object as well. The later trip update and insert
		// truncate "dist" to a whole number the same way. The status row's running flag defaults
		// to "u", and its jsondata defaults to "{}" when the driving data has none.
		JSONHelper.silentPut(tripdata, "drivingdate", date_str);

		//2. vehiclestatus에 누적 업데이트
		vehicleDataDb.runSQLUpdate("update vehiclestatus set tsid=?,running=?,mileage=?,dduid=?,jsondata=?,drivingdate=datetime(?,'utc'),updatedate=datetime(?,'utc') where vehicleuid=? ",
				new Object[] {
				tsid,
				tripdata.optString("running", "u"),
						Long.toString(mileage),
						Long.toString(__drivingdatauid),
						(drivingdata != null && drivingdata.has("jsondata")) ? drivingdata.optJSONObject("jsondata").toString() : "{}",
						date_str,
						date_str,
						vehicuid_str,

				});

		//3. 트립데이터 업데이트
		int affected = vehicleDataDb.runSQLUpdate("update tripdata set synced='n',ts=?,dist=?,fco=?,idlfco=?,idlts=?,accts=?,acccnt=?,declts=?,declcnt=?,running=?,x_fuelunitcost=?,x_fueltype=?,raw_data=?,updatedate=datetime('now') where vehicleuid=? and tsid=?",
				new String[] {

						tripdata.optString("ts", "0"),
						Long.toString((long) tripdata.optDouble("dist", 0)),
						tripdata.optString("fco", "0"),
						tripdata.optString("idlfco", "0"),
						tripdata.optString("idlts", "0"),
						tripdata.optString("accts", "0"),
						tripdata.optString("acccnt", "0"),
						tripdata.optString("declts", "0"),
						tripdata.optString("declcnt", "0"),
						tripdata.optString("running", "n"),
						tripdata.optString("x_fuelunitcost", "0"),

						tripdata.optString("x_fueltype", "0"),
						tripdata.optString("raw_data", null),

						vehicuid_str,

						tripdata.optString("tsid", "empty"),
				});

		//4. tripdata 추가 
		if (affected == 0) {
			// The start date is stored in UTC, as are drivingdate and updatedate above.
			vehicleDataDb.runSQLUpdate("insert into tripdata (uid,vehicleuid,tsid,synced,startdate,sts,sdst,sfco,ts,dist,fco,idlfco,idlts,accts,acccnt,declts,declcnt,running,x_fuelunitcost, x_fueltype,raw_data,updatedate,createdate) values (null,?,?,'n',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,datetime('now'),datetime('now') )",
					new String[] {
							vehicuid_str,
									tripdata.optString("tsid", "empty"),
									_simpleUTCDateFormat.format(new Date(tripdata.optLong("stimestamp"))),
									tripdata.optString("sts", "0"),
									tripdata.optString("sdst", "0"),
									tripdata.optString("sfco", "0"),
									tripdata.optString("ts", "0"),
									Long.toString((long) tripdata.optDouble("dist", 0.0)),
									tripdata.optString("fco", "0"),
									tripdata.optString("idlfco", "0"),
									tripdata.optString("idlts", "0"),
									tripdata.optString("accts", "0"),
									tripdata.optString("acccnt", "0"),
									tripdata.optString("declts", "0"),
									tripdata.optString("declcnt", "0"),
									tripdata.optString("running", "n"),

									tripdata.optString("x_fuelunitcost", "0"),
									tripdata.optString("x_fueltype", "0"),
									tripdata.optString("raw_data", null),
							});
		}
	}
}
