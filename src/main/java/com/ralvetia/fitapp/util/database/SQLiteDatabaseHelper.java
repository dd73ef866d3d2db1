package com.ralvetia.fitapp.util.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvetia.fitapp.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Database helper class that creates and upgrades the database,
 * and imports and exports the database.
 *
 */
public class SQLiteDatabaseHelper extends SQLiteOpenHelper {
	
	//Database name
	private static final String DB_NAME = "com.ralvetia.fitapp.DATABASE.db";
	
	private static final String DB_CREATE_FILE = "create.sql";
	private static final String DB_UPGRADE_FILE = "upgrade.sql";
	private static final String SQL_DIR = "sql";

	// The Android Context (used to open files and to get databases)
	private Context context;
	
	//Instance of the helper
	private static SQLiteDatabaseHelper mInstance = null;
	
    private static final int DB_VERSION = 1;

	/**
	 * Lazily created singleton bound to the application context so no activity is kept alive; not
	 * synchronized, so it relies on being called from one thread.
	 */
	public static SQLiteDatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SQLiteDatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public SQLiteDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The locale must be set before any table is created so collation follows the device
		// locale.
		db.setLocale(Locale.getDefault());
		
		try {
			execSqlFile(DB_CREATE_FILE, db);
		} catch (IOException exception) {
			// IOExceptions are rethrown unchecked because onCreate cannot declare them.
			throw new RuntimeException("Database creation failed", exception);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
        	// The same upgrade script runs whatever oldVersion and newVersion are, so it has to
        	// work from every earlier version.
        	execSqlFile(DB_UPGRADE_FILE, db);
        } catch (IOException exception) {
            throw new RuntimeException("Database upgrade failed", exception);
        }
	}
	
	/**
	 * Executes the queries in a SQL script file.
	 * <p>
	 * This opens a SQL script file, parses the SQL statements one by one,
	 * and executes each statement with the db.execSQL() method.
	 * 
	 * @see SQLParser
	 */
	protected void execSqlFile(String sqlFile, SQLiteDatabase db)
	throws SQLException, IOException {

		// Statements are executed in file order, each as one execSQL call.
		for (String sqlInstruction : SQLParser.parseSqlFile(SQL_DIR + "/" + sqlFile, context.getAssets())) {
			db.execSQL(sqlInstruction);
		}
	}
	
	/**
	 * Imports a database file.
	 * <p>
	 * To do this, it closes the database, and copies bytes from another file.
	 * It then opens and closes the new database so that it is cached
	 * and marked as created.
	 * 
	 * @param inputFileString
	 *            - The database file to import
	 * @return <strong>true</strong> if the file to import exists and was copied.
	 */
	public boolean importDatabase(String inputFileString) throws IOException {

		// The open connection is closed first so the file is not overwritten underneath it.
		close();

		boolean success;
		File newDb = new File(inputFileString);
		File oldDb = context.getDatabasePath(DB_NAME);

		if (newDb.exists()) {
			// The imported file replaces the database in place with no schema check; a missing
			// source file leaves the current database untouched and returns false.
			Utils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
			// Access the copied database so SQLiteOpenHelper will cache it and mark
            // it as created.
			getWritableDatabase().close();
			success = true;
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Exports the database to a given file.
	 * 
	 * @param outputFile
	 *            - The file the database is copied to.
	 */
	public void exportDatabase(File outputFile) throws IOException {

		// Close the DB, to enable reading from it
		close();

		File inputFile = context.getDatabasePath(DB_NAME);

		// Copies the raw database file, so the close before it is needed for the file on disk to
		// be complete.
		Utils.copyFile(new FileInputStream(inputFile), new FileOutputStream(outputFile));
	}
}
