package com.fenrotia.bubbleRoot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local high score table, one instance per process. Classic scores are kept apart by colour
 * count and grid size; other rule types store zeros there.
 */
public class BubbleDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "bubble_burst.db";
	private static final int DATABASE_VERSION = 1;
	
	private static BubbleDatabase _UniqueDatabase = null;
	
	private final Context mContext;
	
	private BubbleDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * The instance is made on the application context and reused while that application lives.
	 */
	public static synchronized BubbleDatabase getInstance(Context context) {
		if (_UniqueDatabase == null || _UniqueDatabase.mContext != context.getApplicationContext())
			_UniqueDatabase = new BubbleDatabase(context.getApplicationContext());
		return _UniqueDatabase;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE scores (_id INTEGER PRIMARY KEY AUTOINCREMENT, scorer_name TEXT, score INTEGER, score_type INTEGER, colors INTEGER, width INTEGER, height INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * The ten best rows of one rule type, colour count and grid size, highest score first.
	 */
	public Cursor getScores(int iType, int iColors, int iWidth, int iHeight) {
		return getReadableDatabase().rawQuery("SELECT _id, scorer_name, score FROM scores WHERE score_type = ? AND colors = ? AND width = ? AND height = ? ORDER BY score DESC LIMIT 10",
				new String[] { String.valueOf(iType), String.valueOf(iColors), String.valueOf(iWidth), String.valueOf(iHeight) });
	}
}
