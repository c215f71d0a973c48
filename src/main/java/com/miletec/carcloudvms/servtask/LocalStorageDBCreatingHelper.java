/*
 * Creates and maintains the SQLite schema of the local trip store: the tables vehicles, tripdata,
 * drivingdata, drivingdata_ref, vehiclestatus, diagdata and telediagnostics, plus their indexes.
 * onCreate builds everything in one pass. onUpgrade drops every table and calls onCreate again, so
 * any schema version change discards all stored rows. truncateAll keeps the schema but empties
 * every table, resets the autoincrement counters and compacts the file.
 */
package com.miletec.carcloudvms.servtask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalStorageDBCreatingHelper extends SQLiteOpenHelper {
    private static final boolean trace = true;
    private String TAG = getClass().getName();
    public static final int DBVERSION = 50;

    /**
     * SQLiteOpenHelper compares version with the one stored in the database on first open. With no
     * database it runs onCreate, and with a lower stored version it runs onUpgrade.
     */
    public LocalStorageDBCreatingHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, dbname, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e(TAG, "LocalDB creating !!!!! ");
        // One buffer is reused for every statement, and setLength(0) clears it before each new one
        // so statements never run together.
        StringBuffer sb = new StringBuffer();
        sb.append("create table ");
        sb.append("vehicles");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement, ");
        // unique makes the database reject a second row for the same vehicleid.
        sb.append("vehicleid integer not null unique,");
        sb.append("vaccesskey varchar(64),");
        // datetime('now') fills the column with the current UTC time as text, in the form
        // YYYY-MM-DD HH:MM:SS, when the insert leaves it out.
        sb.append("createdate datetime default (datetime('now')) ) ");
        Log.e(TAG, sb.toString());
        // Each statement runs in its own try block, so a failure is logged and the remaining
        // tables and indexes are still attempted. onCreate itself does not throw.
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("tripdata");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement, ");
        sb.append("vehicleuid integer not null,");
        // SQLite does not enforce the declared length of varchar, so a longer tsid is still
        // stored; only not null is checked.
        sb.append("tsid varchar(33) not null,");
        // Rows start with synced and running set to 'n' unless the insert supplies other values.
        sb.append("synced char(1) not null default 'n',");
        sb.append("sts bigint not null,");
        sb.append("sdst bigint not null,");
        sb.append("sfco bigint not null,");
        sb.append("ts bigint not null,");
        sb.append("dist double not null,");
        sb.append("fco bigint not null,");
        sb.append("idlfco bigint not null,");
        sb.append("idlts int not null,");
        sb.append("accts  int not null,");
        sb.append("acccnt  int not null,");
        sb.append("declts  int not null,");
        sb.append("declcnt  int not null,");
        sb.append("running char(1) not null default 'n',");
        sb.append("x_fuelunitcost int not null,");
        sb.append("x_fueltype int not null,");
        sb.append("startdate datetime default (datetime('now')), ");
        sb.append("raw_data text,");
        sb.append("updatedate datetime default (datetime('now')), ");
        sb.append("createdate datetime default (datetime('now')) ");
        sb.append("); ");
        Log.e(TAG, sb.toString());
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("drivingdata");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement,");
        sb.append("vehicleuid integer not null,");
        sb.append("tsid varchar(33) not null,");
        sb.append("synced char(1) not null default 'n',");
        sb.append("ddtype char(1) not null,");
        // double(10,7) gets REAL affinity in SQLite; the precision and scale are not enforced, so
        // values keep full floating-point precision.
        sb.append("lati double(10,7) not null,");
        sb.append("longi double(10,7) not null,");
        sb.append("alti double(10,7) not null,");
        sb.append("gspeed int not null,");
        sb.append("speed int not null,");
        sb.append("ts int not null,");
        sb.append("dist double not null,");
        sb.append("fco bigint not null,");
        sb.append("fuelmode int default 0,");
        sb.append("jsondata text default null,");
        sb.append("drivingdate datetime default (datetime('now')),");
        sb.append("createdate datetime default (datetime('now'))");
        sb.append("); ");
        Log.e(TAG, sb.toString());
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("drivingdata_ref");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement, ");
        sb.append("vehicleuid integer not null,");
        sb.append("tsid varchar(33) not null,");
        sb.append("ts int not null,");
        sb.append("dist double not null,");
        sb.append("speed int not null,");

        // These reading columns have no default, unlike r1 to r4 below, so every insert into
        // drivingdata_ref must supply them.
        sb.append("rval_fuel double(10,7) not null,");
        sb.append("rval_batt double(10,7) not null,");
        sb.append("rval_dpf double(10,7) not null,");
        sb.append("percent_dpf int not null,");
        sb.append("tval_dpf double(10,7) not null,");
        sb.append("dval_dpf bigint not null,");

        // r1 to r4 default to -1 when an insert omits them.
        sb.append("r1 double(10,7) default -1,");
        sb.append("r2 double(10,7) default -1,");
        sb.append("r3 int default -1,");
        sb.append("r4 double(10,7) default -1,");
        sb.append("createdate datetime default (datetime('now'))");
        sb.append("); ");
        Log.e(TAG, sb.toString());
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("vehiclestatus");
        sb.append(" (");
        // uid here is a plain integer primary key without autoincrement. So vehiclestatus gets no
        // sqlite_sequence entry, and new ids are the largest current uid plus one.
        sb.append("uid integer primary key,");
        // With vehicleuid unique, the table holds at most one status row per vehicle, and a second
        // insert for the same vehicle fails on the constraint.
        sb.append("vehicleuid integer not null unique,");
        sb.append("tsid varchar(33) default null,");
        sb.append("running char(1) not null,");
        sb.append("dduid bigint default 0,");
        sb.append("mileage bigint default 0,");
        sb.append("jsondata text default null,");
        sb.append("drivingdate datetime not null,");
        sb.append("updatedate datetime default (datetime('now')),");
        sb.append("createdate datetime default (datetime('now'))");
        sb.append("); ");
        Log.e(TAG, sb.toString());
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("diagdata");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement, ");
        sb.append("vehicleuid integer not null,");
        // Together with the unique tb_addr index below, each vehicle has at most one diagdata row
        // per qaddr.
        sb.append("qaddr varchar(10) not null,");
        sb.append("synced char(1) not null default 'n',");
        sb.append("cnt integer not null,");
        sb.append("troublecodes text default null,");
        sb.append("resultval integer not null default 0,");
        sb.append("parameters text default null,");
        sb.append("diagdate datetime default null,");
        sb.append("updatedate datetime default (datetime('now')),");
        sb.append("createdate datetime default (datetime('now'))");
        sb.append("); ");
        Log.e(TAG, sb.toString());
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        sb.setLength(0);
        sb.append("create table ");
        sb.append("telediagnostics");
        sb.append(" (");
        sb.append("uid integer primary key autoincrement, ");
        sb.append("vehicleuid integer not null,");
        sb.append("req_script text default null,");
        sb.append("step int default null,");
        sb.append("res_prescription text default null,");
        sb.append("reqdate datetime default null,");
        sb.append("resdate datetime default null,");
        sb.append("updatedate datetime default (datetime('now')),");
        sb.append("createdate datetime default (datetime('now'))");
        sb.append("); ");
        try {
            db.execSQL(sb.toString());
        }catch (Throwable t) {
            Log.e(TAG, "err", t);
        }
        // Indexes are created after all tables because each one names a table that must already
        // exist. The unique ones allow one tripdata row per vehicle and tsid, and one
        // drivingdata_ref row per vehicle, tsid and ts. drivingdata is indexed without uniqueness,
        // so a trip can hold many points.
        String [] extra_index = {
                "create UNIQUE index ddr_tsid_idx on drivingdata_ref (vehicleuid,tsid,ts)",
                "create index dd_tsid_idx on drivingdata (vehicleuid,tsid)",

                "create UNIQUE index td_tsid_idx on tripdata (vehicleuid,tsid)",
                "create index td_sts_idx on tripdata(vehicleuid,sts)",
                "create index td_startdate_idx on tripdata(vehicleuid,startdate)",

                "create UNIQUE index vs_tsid_idx on vehiclestatus (vehicleuid,tsid)",
                "create UNIQUE index tb_addr on diagdata (vehicleuid,qaddr)",
        };
        // Same error handling as for the tables: an index whose statement fails is logged and
        // skipped, and the loop continues with the next one.
        for(int i = 0 ; i < extra_index.length; i++) {
            sb.setLength(0);
            sb.append(extra_index[i]);
            Log.e(TAG, sb.toString());
            try {
                db.execSQL(sb.toString());
            }catch (Throwable t) {
                Log.e(TAG, "err", t);
            }
        }

        sb.setLength(0);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion is, so an upgrade loses all local rows. DROP
        // TABLE IF EXISTS tolerates a table that was never created, and dropping a table removes
        // its indexes, so onCreate can recreate them without name clashes. These statements are
        // not wrapped in try blocks, so a failure here propagates to whoever opened the database.
        Log.e(TAG, "DBHelper update !!!!! ");
        db.execSQL("DROP TABLE IF exists tripdata; ");
        db.execSQL("DROP TABLE IF exists drivingdata; ");
        db.execSQL("DROP TABLE IF exists vehiclestatus; ");
        db.execSQL("DROP TABLE IF exists vehicles; ");
        db.execSQL("DROP TABLE IF exists diagdata; ");
        db.execSQL("DROP TABLE IF exists telediagnostics; ");
        db.execSQL("DROP TABLE IF exists drivingdata_ref; ");
        onCreate(db);
    }

    /**
     * Empties all seven tables but keeps the schema and indexes. The caller must not hold an open
     * transaction on db, because the closing VACUUM fails inside one.
     */
    public static void truncateAll(SQLiteDatabase db) {
        /**
         * delete
         * 이 명령이 정상적으로 수행된 후, SELECT COUNT(*) FROM [table name];을 사용해서
         * 레코드 수를 쿼리 할 때 0을 반환하지만, sqlite_sequence 테이블에 레코드가 남아있.
         * 보통의 경우, 이 행즉, sqlite_sequence 내의 없애는 것은 위험하다. 다른 테이블들은
         * 그 테이블 스스로 autoincrement에 의존하여 행 id 를 생성해 내는 것이기 때문이다.
         * 하지만, 경우에 따라서 자동 생성 증가를 없애야 할때가 있다.
         */
        db.execSQL("delete from tripdata; ");
        db.execSQL("delete from drivingdata; ");
        db.execSQL("delete from vehiclestatus; ");
        db.execSQL("delete from vehicles; ");
        db.execSQL("delete from diagdata; ");
        db.execSQL("delete from telediagnostics; ");
        db.execSQL("delete from drivingdata_ref; ");
        // truncate : 을 수행하면 위와 같은 상황에서 테이블이 제대로 pruge 된다.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'tripdata';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'drivingdata';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'vehiclestatus';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'vehicles';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'diagdata';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'telediagnostics';");
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'drivingdata_ref';");

        // VACUUM rebuilds the database file so that pages freed by the deletes are released and
        // the file shrinks.
        db.execSQL("vacuum;");
    }
}
