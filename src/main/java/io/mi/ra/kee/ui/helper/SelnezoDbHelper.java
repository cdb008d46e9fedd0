/*
 * SQLite helper for a version 1 database with a notifications table and table_selnezo, a table of
 * name/value rows; every query shown uses table_selnezo. Rows map to Hashtag objects through their
 * name and value. Each method opens the database itself. getAllItems, deleteAllItems and
 * insertItem close it before returning, while queryByName and deleteByName leave it open.
 */
package io.mi.ra.kee.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import io.mi.ra.kee.ui.model.Hashtag;

import java.util.ArrayList;
import java.util.List;

/**
 * Database "selnezo_db_manager" at schema version 1.
 */
public class SelnezoDbHelper extends SQLiteOpenHelper {


    public SelnezoDbHelper(Context context) {
        super(context, "selnezo_db_manager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_selnezo_notifications(" +
                "username TEXT,photo TEXT,message TEXT,tag TEXT,timestamp TEXT,postId TEXT,created_at DATETIME DEFAULT CURRENT_TIMESTAMP,read TEXT,Id INTEGER PRIMARY KEY AUTOINCREMENT )");
        db.execSQL("CREATE TABLE table_selnezo(name TEXT,value TEXT,autoId INTEGER PRIMARY KEY AUTOINCREMENT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS  " + "table_selnezo");
        db.execSQL("DROP TABLE IF EXISTS  " + "table_selnezo_notifications");
        onCreate(db);
    }

    public List<Hashtag> getAllItems()  // Method to get every Item stored in the database
    {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor c;
        List<Hashtag> itemList = new ArrayList<>();

        database.beginTransaction();
        // Newest rows come first because autoId grows with each insert. Columns 0 and 1 are name
        // and value, in the order the table was created.
        c = database.rawQuery("SELECT  * FROM " + "table_selnezo" + " Order by autoId desc ", null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Hashtag Hashtag = new Hashtag(c.getString(0), c.getString(1));
                itemList.add(Hashtag);
            } while (c.moveToNext());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // The database is closed before the cursor; the list is already filled, so nothing more is
        // read.
        database.close();
        c.close();
        return itemList;
    }

    public void deleteAllItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        // AUTOINCREMENT keeps its counter after this delete, so later rows get autoId values above
        // any deleted ones.
        db.execSQL("delete from " + "table_selnezo");

        db.close();
    }

    public void insertItem(Hashtag Hashtag) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            // Any exception here is caught and dropped, so callers are not told whether a row was
            // written. The finally block ends any open transaction and closes the database if it is open.
            synchronized (database) {
                database.beginTransaction();
                // Placeholders keep names and values out of the SQL text; bindString throws on a
                // null argument.
                String Insert = "insert into " + "table_selnezo" + " (name,value) values (?,?);";
                SQLiteStatement statement = database.compileStatement(Insert);

                statement.bindString(1, Hashtag.getName());
                statement.bindString(2, Hashtag.getValue());

                statement.execute();
                statement.clearBindings();

                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (Exception e) {
        } finally {
            if (null != database)
                if (database.isOpen()) {
                    if (database.inTransaction())
                        database.endTransaction();
                    database.close();
                }
        }
    }

    public Cursor queryByName(Hashtag Hashtag) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{"name", "value", "autoId"};
        String str1 = "name";
        // sqlEscapeString wraps the name in single quotes and doubles any quote inside, so it's
        // becomes 'it''s'. A null name becomes the text null.
        String sql2 = DatabaseUtils.sqlEscapeString(String.valueOf(Hashtag.getName()));
        String str2;
        str2 = str1 + " = " + sql2;
        // Distinct query over name, value and autoId. The caller owns the returned cursor and must
        // close it.
        Cursor cursor = db.query(true, "table_selnezo", columns, str2, null, null,
                null, null, null);

        if ((cursor.getCount() > 0) || (cursor != null)) {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public boolean deleteByName(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns true when at least one row matched; the name is escaped the same way as in
        // queryByName.
        return db.delete("table_selnezo", "name" + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(name)), null) > 0;
    }
}
