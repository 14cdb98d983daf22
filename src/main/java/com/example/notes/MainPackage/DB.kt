/*
 * Keeps notes in one SQLite table and turns rows into NoteInfo objects and back. Each method opens
 * a readable or writable database from the helper and closes it before returning, so no connection
 * stays open between calls. The read methods step a cursor over the matching rows and build
 * NoteInfo from id, title, text, tag and the creation time that the table fills in itself. addNote
 * writes the id it is given, and maxPlusId gives one above the largest stored id; getminId and
 * getmaxId report the range of ids.
 */
package com.example.notes.MainPackage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalrovia.NoteInfo
import java.util.ArrayList

/**
 * SQLiteOpenHelper creates the table on first open and calls onUpgrade when dbVersion differs from
 * the version stored in the file.
 */
class DB(context: Context) : SQLiteOpenHelper(context, dbname, null, dbVersion) {

    companion object {
        private const val dbname = "myDB"
        /**
         * Raising this value makes onUpgrade run on existing installs, and onUpgrade deletes every
         * stored note.
         */
        private const val dbVersion = 2
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // created_at defaults to the local time as text, so inserts leave it out and reads get it
        // back as a string.
        db?.execSQL("CREATE TABLE Note " +
                "(Note_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Note_Title TEXT," +
                "Note_Text TEXT," +
                "created_at DATETIME DEFAULT (DATETIME('now','localtime'))," +
                "Note_Tag TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // The table is dropped rather than altered, so any version change starts over with an
        // empty Note table.
        db?.execSQL("DROP TABLE IF EXISTS Note")

        onCreate(db)
    }

    fun addNote(noteInfo: NoteInfo) {
        val database = this.writableDatabase

        val values = ContentValues()
        // The id is stored as text, but the INTEGER PRIMARY KEY column turns numeric text into an
        // integer, so later lookups by number still match.
        values.put("Note_ID", noteInfo.id.toString())
        values.put("Note_Title", noteInfo.title)
        values.put("Note_Text", noteInfo.text)
        values.put("Note_Tag", noteInfo.tag)

        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back. An insert that hits an existing Note_ID returns -1 and adds no row.
        database.beginTransaction()
        try {
            database.insert("Note", null, values)

            database.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            database.endTransaction()
            database.close()
        }
    }

    fun viewNotes(): ArrayList<NoteInfo> {
        val notes = ArrayList<NoteInfo>()

        val database = this.readableDatabase

        var cursor: Cursor
        try {
            // If the query fails, for example because the table is missing, the caller gets an
            // empty list and the database is closed first.
            cursor = database.rawQuery("SELECT * FROM Note", null)
        } catch (e: Exception) {
            database.close()
            return ArrayList()
        }

        // moveToFirst returns false when there are no rows, so an empty table gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("Note_ID"))
                val title = cursor.getString(cursor.getColumnIndex("Note_Title"))
                val text = cursor.getString(cursor.getColumnIndex("Note_Text"))
                val tag = cursor.getString(cursor.getColumnIndex("Note_Tag"))

                // The OrThrow lookup makes a missing created_at column throw instead of giving
                // index -1.
                val created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))

                notes.add(NoteInfo(id, title, text, tag, created_at))
            } while (cursor.moveToNext())
        }

        cursor.close()
        database.close()

        return notes
    }

    /**
     * Updates the row whose Note_ID equals noteInfo.id. The result is true unless an exception
     * occurs, so an id that matches no row still returns true.
     */
    fun updateNote(noteInfo: NoteInfo): Boolean {
        val database = writableDatabase

        val values = ContentValues()
        values.put("Note_ID", noteInfo.id)
        values.put("Note_Title", noteInfo.title)
        values.put("Note_Text", noteInfo.text)
        values.put("Note_Tag", noteInfo.tag)

        database.beginTransactionNonExclusive()
        var hasStatus = true
        // status becomes the row count as text. It stays "-1" only when the first update threw
        // before returning.
        var status = "-1"
        try {

            status = database.update("Note", values, "Note_ID = " + noteInfo.id, null).toString()

            database.setTransactionSuccessful()

        } catch (e: Exception) {
            hasStatus =false
            // Retry once if the first update never returned a row count
            if (status.equals("-1")) {
                database.update("Note", values,"Note_ID = "+ noteInfo.id, null)
            }
        } finally {
            database.endTransaction()

            // Closing is guarded by isOpen. The check after the finally block normally finds the
            // database already closed.
            if (database.isOpen)
                database.close()
        }

        if (database.isOpen)
            database.close()

        return hasStatus

    }


    /**
     * Removes every row but keeps the table. Returns false only when the statement throws.
     */
    public fun deleteAllNotes(): Boolean {
        val db = writableDatabase
        var hasCompleted: Boolean = true
        try {
            db.execSQL("Delete From Note")
        }
        catch (e : Exception)
        {
            println(e.message)

            hasCompleted = false
        }finally {
            if (db.isOpen)
                db.close()
        }

        return hasCompleted
    }
    public fun maxPlusId(): Int {
        val db = this.readableDatabase
        var Note_ID: Int = 0


        // MAX over the table yields one row even when the table is empty, so count is 1 in that
        // case too. For example, stored ids 3, 7 and 9 give 9, and the method returns 10.
        val cursor = db.rawQuery("SELECT MAX(Note_ID) AS Note_ID FROM Note", null)

        try
        {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                Note_ID = cursor.getInt(cursor.getColumnIndex("Note_ID"))
            }
        }
        catch (e : Exception)
        {
            println(e.message)
        }
        finally {
            if (!cursor.isClosed)
                cursor.close()
            if(db.isOpen)
                db.close()
        }
        return (Note_ID + 1)
    }

    /**
     * Returns true when at least one row has this id. A failing count is treated as not found.
     */
    public fun hasNote(id: Int) : Boolean {
        var hasCompleted = false
        val dbRead = this.readableDatabase

        val cursor = dbRead.rawQuery("SELECT * " +
                " FROM Note" +
                " WHERE Note_ID = " + id, null)
        try {
            if (cursor.count > 0) {
                hasCompleted = true
            }
        }
        catch (e : Exception)
        {
            hasCompleted = false
        }
        finally {
            cursor.close()
            dbRead.close()
        }

        return hasCompleted
    }



    /**
     * The result is true whenever the statement runs, even when no row had this id. It is false
     * only on an exception.
     */
    fun deleteSingleNote(id  : Int) : Boolean
    {
        var hasCompleted: Boolean = true
        val db = writableDatabase

        try
        {
            db.execSQL("Delete From Note WHERE Note_ID = " + id)
        }
        catch (e : Exception)
        {
            println(e.message)
            hasCompleted = false
        }
        finally {
            if (db.isOpen)
                db.close()

        }

        return hasCompleted
    }


    /**
     * Matches s anywhere in the title or the text. For example, s = "ab" finds "cab" and "abc".
     * SQLite's LIKE ignores ASCII case, and % or _ inside s act as wildcards because they are
     * passed through as they are.
     */
    fun searchBaseText(s : String): java.util.ArrayList<NoteInfo>
    {
        val notes = ArrayList<NoteInfo>()

        val database = this.readableDatabase

        var cursor : Cursor
        try {

            cursor = database.rawQuery(" Select * From   " +
                    " Note " +
                    "  WHERE  Note_Title   like   ? OR " +
                    " Note_Text  like ? ", arrayOf("%$s%", "%$s%"))
        } catch (e: Exception) {
            // A failing query returns an empty list instead of throwing.
            return ArrayList()
        }

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getInt(cursor.getColumnIndex("Note_ID"))
                val title = cursor.getString(cursor.getColumnIndex("Note_Title"))
                val text = cursor.getString(cursor.getColumnIndex("Note_Text"))
                val tag = cursor.getString(cursor.getColumnIndex("Note_Tag"))

                val created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))

                notes.add(NoteInfo(id, title, text,tag,created_at))
            } while (cursor.moveToNext())
        }

        if (database.isOpen)
            database.close()

        if (!cursor.isClosed)
            cursor.close()

        return notes
    }


    /**
     * Returns the smallest stored id. Note_ID stays 0 if the read throws.
     */
    public fun getminId() : Int
    {
        val db = this.readableDatabase
        var Note_ID: Int = 0


        val cursor = db.rawQuery("SELECT MIN(Note_ID) AS Note_ID FROM Note", null)

        try
        {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                Note_ID = cursor.getInt(cursor.getColumnIndex("Note_ID"))

            }

        }
        catch (e : Exception)
        {
            println(e.message)
        }
        finally {
            if (!cursor.isClosed)
                cursor.close()
            if(db.isOpen)
                db.close()

        }
        return Note_ID
    }

    /**
     * Runs the same query as maxPlusId but returns the largest id itself. For ids 3, 7 and 9 it
     * returns 9.
     */
    public fun getmaxId() : Int
    {
        val db = this.readableDatabase
        var Note_ID: Int = 0


        val cursor = db.rawQuery("SELECT MAX(Note_ID) AS Note_ID FROM Note", null)

        try
        {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                Note_ID = cursor.getInt(cursor.getColumnIndex("Note_ID"))

            }

        }
        catch (e : Exception)
        {
            println(e.message)
        }
        finally {
            if (!cursor.isClosed)
                cursor.close()
            if(db.isOpen)
                db.close()

        }
        return Note_ID
    }

    public fun searchNotebyId(search : Int): NoteInfo
    {
        // This placeholder, with id 0, is returned when the query fails or no row has the
        // requested id.
        var note : NoteInfo = NoteInfo(0, "," , "" ,"" ,"" )

        val query = "SELECT * FROM Note " +
                "WHERE Note_ID = " + search + " "

        val database = this.readableDatabase

        var cursor : Cursor
        try {
            cursor =  database.rawQuery(query, null)
        } catch (e: Exception) {
            return note
        }
        // Only the first row is read. Because Note_ID is the primary key, at most one row can
        // match.
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex("Note_ID"))
            val title = cursor.getString(cursor.getColumnIndex("Note_Title"))
            val text = cursor.getString(cursor.getColumnIndex("Note_Text"))
            val tag = cursor.getString(cursor.getColumnIndex("Note_Tag"))

            val created_at = cursor.getString(cursor.getColumnIndexOrThrow("created_at"))

            note = NoteInfo(id, title, text,tag,created_at)
        }

        if (database.isOpen)
            database.close()

        if (!cursor.isClosed)
            cursor.close()


        return note
    }
}
