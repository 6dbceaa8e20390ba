/*
 * SQLiteOpenHelper for a key/value table named authtokenmap at schema version 1.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HalDBOpenHelper extends SQLiteOpenHelper
{
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    protected HalDBOpenHelper()
    {
        // Context and name are null; version 1 with default open parameters.
        super((Context) null, (String) null, 1, new SQLiteDatabase.OpenParams.Builder().build());
    }
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        // Key is a varchar(50) and value is free text; no primary key or uniqueness is declared,
        // so the table itself does not block duplicate keys.
        String sql = "CREATE TABLE authtokenmap (" + KEY_KEY + " varchar(50), " + KEY_VALUE + " TEXT);";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade drops the table and creates it again empty, so any stored tokens are lost.
		db.execSQL("DROP TABLE authtokenmap;");
        String sql = "CREATE TABLE authtokenmap (" + KEY_KEY + " varchar(50), " + KEY_VALUE + " TEXT);";
		db.execSQL(sql);
	}
}
