/*
 * Creates, opens and migrates the app's local SQLite database and gives two helpers that run raw
 * SQL strings on it. Opening is lazy: the first getReadableDatabase or getWritableDatabase call
 * runs onCreate on a new file or onUpgrade on a file stored at a version below 37. onCreate builds
 * every table and seeds the hour, quarter-hour and version lookup rows. onUpgrade adds the tables
 * and the column that older files lack. execSql and queryFirstString share the connection the base
 * class caches.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class JobSheetDbHelper extends SQLiteOpenHelper {
	/**
	 * The database file name; changing it opens a separate, empty database and runs onCreate
	 * again.
	 */
	private static final String DATABASE_NAME = "mobjobsheet_lite"; 
	
 /**
  * The framework compares this with the version stored in the file and calls onUpgrade(old, 37)
  * when it is lower. The database_version row seeded in onCreate writes the same number as a
  * separate literal, so changing this constant alone leaves that row at '37'.
  */
 private static final int DATABASE_VERSION = 37;
    
    public JobSheetDbHelper(Context context) {
        // A null factory gives default cursors. No file is opened here; that waits for the first
        // get...Database call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }
    
    /**
     * Runs a statement that returns no rows. Any SQL error is thrown to the caller, unlike
     * queryFirstString, which swallows errors.
     */
    public void execSql(String sql){
    	
    	// The connection is not closed here because the helper caches it and the next call reuses
    	// it.
    	SQLiteDatabase db = getWritableDatabase();
    	db.execSQL(sql);
    }
    
    // Returns the first column of the last row, or "" if there are no rows or the query fails
    public String queryFirstString(String sql){
    	String toreturn = "";
    	// Declared outside the try so the finally block can close it on every exit path.
    	Cursor cursor = null;
    	try{
			// On the first call this may run onCreate or onUpgrade before the query.
			SQLiteDatabase db = getReadableDatabase();
			
			// No bind arguments are passed, so every value must be written into the SQL string
			// itself.
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
			    do {
			        // Each pass overwrites the result, so the last row wins. For example, rows 'a'
			        // then 'b' return 'b'.
			        toreturn = cursor.getString(0);
			    } while (cursor.moveToNext());
			}
			
			return toreturn;
		}catch(Exception e){
			// The log tag is "InputStream", so callers see the same "" for a failed query as for
			// an empty result.
			Log.d("InputStream", e.toString());
			return "";
		}finally{
			// Runs after both return statements, so the cursor is closed on success and on
			// failure.
			if (cursor != null) cursor.close();
		}
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
		// A single try covers every statement, so the first failure skips every later table and
		// seed row. Because the exception is caught, the framework still records version 37 for
		// the file.
		try{
		
			String sql = "";
			
			
			// The eight title columns line up with the ref1 to ref8 columns of jobs.
			sql = "CREATE TABLE if not exists reference_field_titles ( id INTEGER PRIMARY KEY AUTOINCREMENT, ref1 TEXT, ref2 TEXT , ref3 TEXT , ref4 TEXT , ref5 TEXT , ref6 TEXT , ref7 TEXT , ref8 TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			sql = "CREATE TABLE if not exists time_hours ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT) ";
			Log.d("create tables",sql);
			
			
			db.execSQL(sql);

			// Fresh AUTOINCREMENT ids start at 1, so the 24 rows get ids 1 to 24 and id = hour +
			// 1. For example, '09' has id 10. Descriptions are zero-padded text.
			db.execSQL("insert into time_hours(description) values ('00')");
			db.execSQL("insert into time_hours(description) values ('01')");
			db.execSQL("insert into time_hours(description) values ('02')");
			db.execSQL("insert into time_hours(description) values ('03')");
			db.execSQL("insert into time_hours(description) values ('04')");
			db.execSQL("insert into time_hours(description) values ('05')");
			db.execSQL("insert into time_hours(description) values ('06')");
			db.execSQL("insert into time_hours(description) values ('07')");
			db.execSQL("insert into time_hours(description) values ('08')");
			db.execSQL("insert into time_hours(description) values ('09')");
			db.execSQL("insert into time_hours(description) values ('10')");
			db.execSQL("insert into time_hours(description) values ('11')");
			db.execSQL("insert into time_hours(description) values ('12')");
			db.execSQL("insert into time_hours(description) values ('13')");
			db.execSQL("insert into time_hours(description) values ('14')");
			db.execSQL("insert into time_hours(description) values ('15')");
			db.execSQL("insert into time_hours(description) values ('16')");
			db.execSQL("insert into time_hours(description) values ('17')");
			db.execSQL("insert into time_hours(description) values ('18')");
			db.execSQL("insert into time_hours(description) values ('19')");
			db.execSQL("insert into time_hours(description) values ('20')");
			db.execSQL("insert into time_hours(description) values ('21')");
			db.execSQL("insert into time_hours(description) values ('22')");
			db.execSQL("insert into time_hours(description) values ('23')");
			Log.d("create tables","insert into time_hours(description) values ('23')");

			
			sql = "CREATE TABLE if not exists time_mins ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT) ";
			Log.d("create tables",sql);
			
			db.execSQL(sql);

			
			// Four quarter-hour values get ids 1 to 4, so '30' has id 3.
			db.execSQL("insert into time_mins(description) values ('00')");
			db.execSQL("insert into time_mins(description) values ('15')");
			db.execSQL("insert into time_mins(description) values ('30')");
			db.execSQL("insert into time_mins(description) values ('45')");
			
			
			
			sql = "CREATE TABLE if not exists users ( id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT , companyid INTEGER , fullname TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			db.execSQL("CREATE TABLE if not exists work_types ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT) ");
			
			// The action column is quoted because ACTION is an SQLite keyword.
			sql = "CREATE TABLE if not exists jobstatus ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, 'action' TEXT, addmessage TEXT,shouldStayOnMobile INTEGER ) ";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			// SQLite does not enforce VARCHAR lengths, so quantity accepts text longer than five
			// characters.
			sql = "CREATE TABLE if not exists parts ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid INTEGER, description VARCHAR(100) , quantity VARCHAR(5) ,exported TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			
			
			
			// Most job fields, eid and companyid among them, are TEXT here, while parts.eid is
			// INTEGER.
			sql = "CREATE TABLE if not exists jobs ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"custcontact TEXT, " +
					"eid TEXT," +
					"companyid TEXT, " +
					"companyname TEXT , add1 TEXT , add2 TEXT, town TEXT , " + 
					"county TEXT , " +
					"postcode TEXT, tel TEXT , mobile TEXT , " +
					"ref1 TEXT , ref2 TEXT , ref3 TEXT, ref4 TEXT , ref5 TEXT , ref6 TEXT , ref7 TEXT , ref8 TEXT , " +
					"quotecomm TEXT , " +
					"jobcomm TEXT , " +
					"internalnotes TEXT , " +
					"mystatus TEXT , " +
					"appointmentdate TEXT , " +
					"custsignature TEXT , " +
					"sitename TEXT , sitecontact TEXT , jobsheetid TEXT , custemail TEXT , server_jobtable_id TEXT,sigid TEXT,exported_job TEXT ,exported_sig TEXT, sitenotes TEXT, riskTemplateid TEXT, " +
					"appSelectedCustID TEXT, " +
					"appSelectedSiteID TEXT  )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			sql = "CREATE TABLE if not exists mileage ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT, mileage TEXT , exported TEXT , traveltime TEXT , name TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			sql = "CREATE TABLE if not exists notes ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT, note TEXT , exported TEXT , notetype TEXT , created TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			sql = "CREATE TABLE if not exists timesheets ( id INTEGER PRIMARY KEY AUTOINCREMENT, operative TEXT, timefrom TEXT , timeto TEXT , jobdate TEXT , eid TEXT , exported TEXT , duration TEXT , worktype TEXT ,latitude TEXT ,longitude TEXT ,devicePermission TEXT,i_timestamp TEXT)";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			// Holds the signed-in account's settings, including host_url and pin_number, as TEXT
			// columns.
			sql = "CREATE TABLE if not exists company ( id INTEGER PRIMARY KEY AUTOINCREMENT, fullname TEXT, companyname TEXT, companyid TEXT , userid TEXT , post_jobsheet_email_status TEXT , use_ref1_for_pdf TEXT , showmileage TEXT,signature_url TEXT,host_url TEXT,mode TEXT,pin_number TEXT,expiry TEXT ) ";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			// Links a job (jobid) to a row in another table (tableid), with type choosing which
			// table.
			sql = "CREATE TABLE if not exists jobsheet_components ( id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, tableid INTEGER, jobid INTEGER, exported TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			
			sql = "CREATE TABLE if not exists jobsheet_templates ( id INTEGER PRIMARY KEY AUTOINCREMENT, templatename TEXT, url TEXT ) ";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			
			sql = "CREATE TABLE if not exists sync_history ( id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, jobs TEXT, parts TEXT, signature TEXT, notes TEXT, timesheet TEXT, mileage TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);
			
			sql = "CREATE TABLE if not exists app_history ( id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, type TEXT, info TEXT )";
			Log.d("create tables",sql);
			db.execSQL(sql);

			
			sql = "CREATE TABLE if not exists database_version ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			// This version row is seeded only here; onUpgrade never updates it, so upgraded files
			// keep whatever row they already had.
			db.execSQL("insert into database_version(description) values ('37')");
			Log.d("modify tables","insert into database_version(description) values ('37')");

			
			// SQLite identifiers ignore case, so riskTurnedOn here and riskTurnedon in onUpgrade
			// name the same column.
			sql = "CREATE TABLE if not exists config_parameters ( id INTEGER PRIMARY KEY AUTOINCREMENT, see_all_jobs TEXT,email_cust TEXT,showadd TEXT,showmileage TEXT,showcustomers TEXT,autofill TEXT,post_jobsheet_email_status TEXT,show_appointment_mob TEXT,docson TEXT,parts_details TEXT,worktype_notes TEXT,allow_mob_new_job TEXT,riskTurnedOn TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists customers ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,companyname TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists site_addresses ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,add1 TEXT,add2 TEXT,add3 TEXT,add4 TEXT,postcode TEXT,contactname TEXT,phone TEXT,mobile TEXT,myid TEXT,siteemail TEXT,sitename TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
			sql = "CREATE TABLE if not exists ref_groups ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineGroupid INTEGER,groupname TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists ref_field_names ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineNameid INTEGER,refid INTEGER,onlineGroupid INTEGER,referencename TEXT,mandatory TEXT,yesno TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists ref_answers ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineGroupid INTEGER,refid INTEGER,description TEXT,jobid TEXT,mandatory TEXT,yesno TEXT,exported TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists risk_signatures ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT,signame TEXT,sig64base TEXT,exported TEXT ) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
			sql = "CREATE TABLE if not exists job_images ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT,imagename TEXT,sig64base TEXT,img_title TEXT,img_description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
			sql = "CREATE TABLE if not exists part_details ( id INTEGER PRIMARY KEY AUTOINCREMENT, part_no TEXT,description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
			// Each row holds one clock event (activitytype) with its time and location.
			sql = "CREATE TABLE if not exists timeclock_onoff ( id INTEGER PRIMARY KEY AUTOINCREMENT, operative TEXT, datetimefrom TEXT , eid TEXT , exported TEXT , activitytype TEXT ,latitude TEXT ,longitude TEXT ,devicePermission TEXT,i_timestamp TEXT)";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
			sql = "CREATE TABLE if not exists timeclock_types ( id INTEGER PRIMARY KEY AUTOINCREMENT, serverid TEXT,description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			
		} catch(Exception e) { 
		
			
			// Errors are logged and dropped, so a failure shows only in the log and in the missing
			// tables.
			Log.d("InputStream", e.toString());
			
		}
    	
    }
    
    // Each step runs for every older version, so upgrades fall through in order
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       
    	
    	// The test is oldVersion <= 28. The blocks are not else-ifs, so a file at version 28 runs
    	// this block and every later one in turn. A file at version 31 through 36 runs only the
    	// last block.
    	if ( oldVersion == 28 || oldVersion < 28 ) {
			
    		// The column list matches onCreate, so an upgraded file and a new file end up with the
    		// same config_parameters schema. onUpgrade has no try, so an error here propagates out
    		// of the get...Database call that opened the file.
    		String sql = "CREATE TABLE if not exists config_parameters ( id INTEGER PRIMARY KEY AUTOINCREMENT, see_all_jobs TEXT,email_cust TEXT,showadd TEXT,showmileage TEXT,showcustomers TEXT,autofill TEXT,post_jobsheet_email_status TEXT,show_appointment_mob TEXT,docson TEXT,parts_details TEXT,worktype_notes TEXT,allow_mob_new_job TEXT,riskTurnedon TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
		}
    	
    	
    	// Files at version 29 or below also run this block, after the version-28 block for files
    	// at 28 or below.
    	if ( oldVersion == 29 || oldVersion < 29 ) {
			
			String sql = "CREATE TABLE if not exists customers ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,companyname TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists site_addresses ( id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT,add1 TEXT,add2 TEXT,add3 TEXT,add4 TEXT,postcode TEXT,contactname TEXT,phone TEXT,mobile TEXT,myid TEXT,siteemail TEXT,sitename TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
		}
    	
    	
    	if ( oldVersion == 30 || oldVersion < 30 ) {
			
			String sql = "CREATE TABLE if not exists ref_groups ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineGroupid INTEGER,groupname TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists ref_field_names ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineNameid INTEGER,refid INTEGER,onlineGroupid INTEGER,referencename TEXT,mandatory TEXT,yesno TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists ref_answers ( id INTEGER PRIMARY KEY AUTOINCREMENT, onlineGroupid INTEGER,refid INTEGER,description TEXT,jobid TEXT,mandatory TEXT,yesno TEXT,exported TEXT,questionGroupType INTEGER) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			// This is the only ALTER and it has no if-not-exists guard, so it depends on the
			// version test to run once per file. Adding sitenotes again would throw.
			sql = "alter table jobs add sitenotes TEXT";
			db.execSQL(sql);
			Log.d("alter tables",sql);
			
		}
    	
    	
    	// The five tables repeat the onCreate definitions exactly, and "if not exists" makes each
    	// statement a no-op where the table is already present.
    	if ( oldVersion == 36 || oldVersion < 36 ) {
			
			String sql = "CREATE TABLE if not exists risk_signatures ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT,signame TEXT,sig64base TEXT,exported TEXT ) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists job_images ( id INTEGER PRIMARY KEY AUTOINCREMENT, eid TEXT,imagename TEXT,sig64base TEXT,img_title TEXT,img_description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists part_details ( id INTEGER PRIMARY KEY AUTOINCREMENT, part_no TEXT,description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists timeclock_onoff ( id INTEGER PRIMARY KEY AUTOINCREMENT, operative TEXT, datetimefrom TEXT , eid TEXT , exported TEXT , activitytype TEXT ,latitude TEXT ,longitude TEXT ,devicePermission TEXT,i_timestamp TEXT)";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
			sql = "CREATE TABLE if not exists timeclock_types ( id INTEGER PRIMARY KEY AUTOINCREMENT, serverid TEXT,description TEXT) ";
			db.execSQL(sql);
			Log.d("create tables",sql);
			
		}
        
	 }
}
