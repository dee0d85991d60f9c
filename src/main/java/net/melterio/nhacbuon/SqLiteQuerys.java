/*
 * Opens nhacbuon.db at version 1 and creates the DSNhac table the first time the file is created.
 * SELECTSQL runs raw read queries against it, and CloseBD closes the helper's database.
 */
package net.melterio.nhacbuon;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: DSNhac, the catalogue of songs on the server.
 */
public class SqLiteQuerys extends SQLiteOpenHelper {

    public SqLiteQuerys(Context context) {
        super(context, "nhacbuon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Like is quoted because LIKE is an SQL keyword. Declaring _id as INTEGER PRIMARY KEY
        // makes it the rowid.
        db.execSQL("CREATE TABLE DSNhac(_id INTEGER PRIMARY KEY, CatId INTEGER, Link TEXT,"
                + " Icon TEXT, Title TEXT, \"Like\" INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor SELECTSQL(String sql) {
        // The caller owns the returned cursor and must close it; sql runs as given, with no bound
        // arguments.
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void CloseBD() {
        close();
    }
}
