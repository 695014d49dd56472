/*
 * Creates the app's SQLite file with one table, CARRERAS, and forwards queries and writes to one
 * open connection. open must be called before any of the query or write methods, since only it
 * sets the connection they all use; callers close it through the inherited close.
 */
package com.belrolix.logdis_easycar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store of the device. Table CARRERAS holds the rides, with its columns in the order
 * that Carrera lists them.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "taxipago.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase database;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary key or uniqueness rule, so inserting the same ID_CARRERA twice stores two
		// rows.
		db.execSQL("CREATE TABLE CARRERAS (ID_CARRERA INTEGER, IDCLIENTE TEXT, CLIENTE TEXT, CLIENTERESERVAS INTEGER,"
				+ " DIRECCION TEXT, UBICACION TEXT, TIPO INTEGER, ESTADO INTEGER, MEDICION INTEGER, TIEMPO_DURACION TEXT,"
				+ " KMS TEXT, COSTO TEXT, TIPO_COBRO INTEGER, MOVIL TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored ride before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS CARRERAS");
		onCreate(db);
	}

	public DataBaseHelper open() {
		// Kept in a field so the wrapper methods below share one writable connection.
		database = getWritableDatabase();
		return this;
	}

	public Cursor rawQuery(String sql, String[] args) {
		return database.rawQuery(sql, args);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, ContentValues values) {
		return database.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String where) {
		// The where clause takes no arguments here, so any values must already be written into it.
		return database.update(table, values, where, null);
	}

	public int delete(String table, String where, String[] args) {
		return database.delete(table, where, args);
	}
}
