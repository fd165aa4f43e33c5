/*
 * SQLite helper for PSShareData.db, schema version 2, whose sharedData table holds all-games data,
 * a last-update time and cross-game progress. Writes target one row with id 52. Upgrading drops
 * and recreates the table, losing stored rows, while downgrading keeps them and only makes sure
 * the table exists.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ShareDataHelper extends SQLiteOpenHelper {
  public ShareDataHelper(Context context) {
    super(context, "PSShareData.db", null, 2);
  }
  
  /**
   * Uses "if not exists", so running it against an existing table changes nothing; onDowngrade
   * depends on that.
   */
  public final void createTable(SQLiteDatabase database) {
    database.execSQL("create table if not exists sharedData (id int, allGamesData text, lastUpdate int8, crossGameProgress text)");
  }
  
  /**
   * Returns the count of deleted rows, boxed; 0 when no row has that id.
   */
  public Integer deleteContact(Integer id) {
    return Integer.valueOf(getWritableDatabase().delete("sharedData", "id = ?", new String[] { Integer.toString(id.intValue()) }));
  }
  
  /**
   * The caller owns the returned cursor and must close it; id is an int, so the built query stays
   * numeric.
   */
  public Cursor getData(int id) {
    return getReadableDatabase().rawQuery("select * from sharedData where id=" + Integer.toString(id), null);
  }
  
  // All shared data is kept in a single row with the fixed id 52.
  public boolean insertContact(String allGamesData, long lastUpdate, String crossGameProgress) {
    Log.i("solitaireassociation", "this is sql insert");
    SQLiteDatabase database = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(52));
    contentValues.put("allGamesData", allGamesData);
    contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
    contentValues.put("crossGameProgress", crossGameProgress);
    // Inserts only when the table is empty; otherwise it updates the row with id 52.
    if (numberOfRows() == 0) {
      database.insert("sharedData", null, contentValues);
    } else {
      database.update("sharedData", contentValues, "id = ?", new String[] { Integer.toString(52) });
    } 
    return true;
  }
  
  public int numberOfRows() {
    return (int)DatabaseUtils.queryNumEntries(getReadableDatabase(), "sharedData");
  }
  
  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL("create table sharedData (id int, allGamesData text, lastUpdate int8, crossGameProgress text)");
  }
  
  @Override
  public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Keeps existing rows; only ensures the table is present at the older version.
    createTable(database);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Any upgrade discards all stored shared data before the table is recreated.
    database.execSQL("DROP TABLE IF EXISTS sharedData");
    onCreate(database);
  }
  
  /**
   * Updates row 52 only and never inserts, so on an empty table nothing is written, though true is
   * still returned.
   */
  public boolean updateContact(String allGamesData, long lastUpdate, String crossGameProgress) {
    SQLiteDatabase database = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(52));
    contentValues.put("allGamesData", allGamesData);
    contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
    contentValues.put("crossGameProgress", crossGameProgress);
    database.update("sharedData", contentValues, "id = ?", new String[] { Integer.toString(52) });
    return true;
  }
}
