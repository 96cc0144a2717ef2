/*
 * Checks DB's query, join and single-value readers against rows that the tests insert directly.
 * TblTag defines a second table for the join. The join test creates that table with its own SQL
 * before inserting tags, so the other tests never touch it.
 */
package p.data

import android.content.ContentValues
import android.database.Cursor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import p.AppTest

class DBTest : AppTest() {
    private object TblTag : TableDef() {
        init {
            T_ = "Tag"
            COLUMN_MAP = mapOf("file_" to TYPE_INT, "name_" to TYPE_TEXT)
        }
    }

    private fun tag(fileId: Long, name: String?) {
        val cv = ContentValues()
        cv.put("file_", fileId)
        cv.put("name_", name)
        DB.sql().insertOrThrow(TblTag.T_, null, cv)
    }

    private fun rows(c: Cursor, row: () -> String): List<String> {
        val ret = ArrayList<String>()
        while (c.moveToNext()) ret.add(row())
        c.close()
        return ret
    }

    @Test
    fun queryGivesIdThenTheColumnsInTheOrderAsked() {
        val a = addRow("/a.jpg", 2)
        val b = addRow("/b.jpg", 1)
        // Null columns means every column, with _id first. Ordering by time_ ascending puts b
        // (time 1) before a (time 2).
        val c = DB.query(TblFile, null, "time_")
        assertArrayEquals(arrayOf("_id", "path_", "time_"), c.columnNames)
        assertEquals(listOf("$b /b.jpg 1", "$a /a.jpg 2"), rows(c) { "${c.getLong(0)} ${c.getString(1)} ${c.getLong(2)}" })
    }

    @Test
    fun joinKeepsOnlyMatchedRowsFilteredAndOrdered() {
        DB.sql().execSQL("CREATE TABLE Tag (_id INTEGER PRIMARY KEY, file_ INTEGER, name_ TEXT)")
        val a = addRow("/a.jpg", 1)
        val b = addRow("/b.jpg", 2)
        addRow("/untagged.jpg", 3)
        tag(a, "x")
        tag(b, "y")
        tag(b, null)
        tag(99, "orphan")
        // Joins the file _id to Tag.file_. The untagged file, the null-named tag and the orphan
        // tag for id 99 must all drop out, and the DESC order puts "y" before "x". The row reader
        // takes column 0 as the path, columns 2 and 3 as the two equal ids, and column 4 as the
        // name.
        val c = DB.join(TblFile, TblTag, "_id", "file_", "Tag.name_ IS NOT NULL", "Tag.name_ DESC")
        assertEquals(listOf("/b.jpg $b $b y", "/a.jpg $a $a x"),
            rows(c) { "${c.getString(0)} ${c.getLong(2)} ${c.getLong(3)} ${c.getString(4)}" })
    }

    @Test
    fun singleValueReadersGiveMinusOneOrNullWithoutARow() {
        val id = addRow("/a.jpg", 7)
        assertEquals(7, DB.getIntMinus1(TblFile, "time_", id))
        assertEquals(7L, DB.getLongMinus1(TblFile, "time_", id))
        assertEquals("/a.jpg", DB.getString(TblFile, "path_", id))
        // id + 1 has no row, so the int and long readers give -1 and the string reader gives null.
        assertEquals(-1, DB.getIntMinus1(TblFile, "time_", id + 1))
        assertEquals(-1L, DB.getLongMinus1(TblFile, "time_", id + 1))
        assertNull(DB.getString(TblFile, "path_", id + 1))
    }
}
