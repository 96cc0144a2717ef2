/*
 * Owns the app's single SQLite database through a private SQLiteOpenHelper. The helper builds each
 * table in tables_ from its TableDef column map, along with its unique and plain indexes. myInit
 * must run first, because sql, join, the query overload without a database and the single-value
 * getters all dereference the helper with !!. myClose closes the helper and clears it, so a later
 * myInit reopens it. Reads return the ID column plus mapped columns (query), a two-table equality
 * join (join), or one column of the first matching row with -1 or null when nothing matches (the
 * getters).
 */
package p.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import p.common.LogDog
import p.ui.PApp

object DB {
    private const val DB_NAME = "PPP.DB"
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * version.
     */
    private const val VERSION = 6
    /**
     * Every TableDef listed here gets a table and its indexes created by createTables.
     */
    private val tables_ = arrayOf(TblFile)
    /**
     * Stays null until myInit runs and again after myClose.
     */
    private var imple_: Imple? = null

    // 操作入口
    private class Imple : SQLiteOpenHelper(PApp.instance_, DB_NAME, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            createTables(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Re-runs creation as is. CREATE TABLE has no IF NOT EXISTS clause, so tables that
            // already exist fail and are only logged. Only missing tables and indexes get added,
            // and columns of existing tables stay unchanged.
            createTables(db)
        }

        private fun createTables(db: SQLiteDatabase) {
            val sql = StringBuilder()
            for (t in tables_) {
                // The builder is reused, so it is cleared before each table's statement.
                sql.delete(0, sql.length)

                sql.append("CREATE TABLE ")
                sql.append(t.T_)
                sql.append(" ( ")
                sql.append(TableDef.ID_)
                sql.append(" INTEGER PRIMARY KEY ")

                // Columns follow the map's key order. A table T with keys a (TYPE_INT) and b (any
                // other type) yields "CREATE TABLE T ( <ID_> INTEGER PRIMARY KEY , a INTEGER , b
                // TEXT  ) ".
                for (i in t.COLUMN_MAP.keys.indices) {
                    sql.append(", ")
                    sql.append(t.COLUMN_MAP.keys.toList()[i])

                    // TYPE_INT 和 TYPE_DATETIME 存为 INTEGER, 其余存为 TEXT
                    val dbType = t.COLUMN_MAP[t.COLUMN_MAP.keys.toList()[i]]
                    if (dbType == TableDef.TYPE_INT
                        || dbType == TableDef.TYPE_DATETIME) {
                        sql.append(" INTEGER ")
                    } else {
                        sql.append(" TEXT ")
                    }
                }
                sql.append(" ) ")

                // A failure on one table is logged and the loop moves on to the next table.
                try {
                    db.execSQL(sql.toString())
                } catch (ex: Exception) {
                    LogDog.e(TAG, "Error run sql:" + ex.message + ", sql:" + sql.toString())
                }
            }
            // Indexes are built after all tables, since each one names columns of an existing
            // table.
            createIndexes(db)
        }

        /**
         * Index names use the table name plus the position in its list. For table T, the second
         * unique index is T_ux_1 and the first plain index is T_x_0, so the names stay distinct
         * within a table.
         */
        private fun createIndexes(db: SQLiteDatabase) {
            val x = StringBuilder()
            for (t in tables_) {
                if (t.UNIQUE_INDEXES_ != null) {
                    for (ui in t.UNIQUE_INDEXES_!!.indices) {
                        val cs = t.UNIQUE_INDEXES_!![ui]
                        x.delete(0, x.length)
                        x.append("CREATE UNIQUE INDEX ")
                        x.append(t.T_)
                        x.append("_ux_$ui ON ")
                        x.append(t.T_)
                        x.append("(")
                        for (ci in cs.indices) {
                            if (ci > 0) {
                                x.append(", ")
                            }
                            x.append(cs[ci])
                        }
                        x.append(")")
                        try {
                            db.execSQL(x.toString())
                        } catch (ex: Exception) {
                            LogDog.e(TAG, "Error run sql:" + ex.message + ", sql:" + x.toString())
                        }
                    }
                }
                if (t.OTHER_INDEXES_ != null) {
                    for (ui in t.OTHER_INDEXES_!!.indices) {
                        val cs = t.OTHER_INDEXES_!![ui]
                        x.delete(0, x.length)
                        x.append("CREATE INDEX ")
                        x.append(t.T_)
                        x.append("_x_$ui ON ")
                        x.append(t.T_)
                        x.append("(")
                        for (ci in cs.indices) {
                            if (ci > 0) {
                                x.append(", ")
                            }
                            x.append(cs[ci])
                        }
                        x.append(")")
                        try {
                            db.execSQL(x.toString())
                        } catch (ex: Exception) {
                            LogDog.e(TAG, "Error run sql:" + ex.message + ", sql:" + x.toString())
                        }
                    }
                }
            }
        }
    }

    fun myInit() {
        if (imple_ != null) {
            return
        }
        imple_ = Imple()
        // Touching readableDatabase opens the file now, so onCreate or onUpgrade runs here rather
        // than on the first query.
        imple_!!.readableDatabase		// 确保数据库被打开
    }

    fun sql(): SQLiteDatabase {
        // Returns the writable handle; it throws if myInit has not run.
        return imple_!!.writableDatabase
    }

    fun myClose() {
        LogDog.i(TAG, "Closing database")
        if (imple_ != null) {
            imple_!!.close()
        }
        // Cleared even when it was already null, so myInit can build a fresh helper.
        imple_ = null
    }

    // 查询入口
    fun query(db: SQLiteDatabase, t: TableDef, where: String?, orderBy: String? = null): Cursor {
        // The ID column comes first at cursor index 0, followed by the mapped columns in key
        // order.
        val columnExs = t.COLUMN_MAP.keys.toTypedArray()
        val columns = arrayOf(TableDef.ID_, *columnExs)
        // where is used as a literal clause with no bound arguments, and null returns every row.
        return db.query(
            t.T_,
            columns,
            where,
            null,
            null,
            null,
            orderBy
        )
    }

    fun query(t: TableDef, where: String?, orderBy: String? = null): Cursor {
        val db = imple_!!.readableDatabase
        return query(db, t, where, orderBy)
    }

    // 关联查询入口,最简单的一对一关系
    fun join(
        t1: TableDef,
        t2: TableDef,
        c1: String,
        c2: String,
        where: String?, orderBy: String?
    ): Cursor {
        // For t1 T1 with keys a and b and t2 T2 with key c, the query is "SELECT T1.a, T1.b,
        // T1.<ID_>, T2.c, T2.<ID_> FROM T1, T2 WHERE T1.c1 = T2.c2", followed by any extra where
        // and order clauses.
        val x = StringBuilder()
        x.append("SELECT ")

        for (i in t1.COLUMN_MAP.keys.indices) {
            x.append(t1.T_)
            x.append(".")
            x.append(t1.COLUMN_MAP.keys.toList()[i])
            x.append(", ")
        }
        x.append(t1.T_)
        x.append(".")
        x.append(TableDef.ID_)
        x.append(", ")

        for (i in t2.COLUMN_MAP.keys.indices) {
            x.append(t2.T_)
            x.append(".")
            x.append(t2.COLUMN_MAP.keys.toList()[i])
            x.append(", ")
        }
        x.append(t2.T_)
        x.append(".")
        x.append(TableDef.ID_)


        x.append(" FROM ")
        x.append(t1.T_)
        x.append(", ")
        x.append(t2.T_)
        x.append(" WHERE ")
        x.append(t1.T_)
        x.append(".")
        x.append(c1)
        x.append(" = ")
        x.append(t2.T_)
        x.append(".")
        x.append(c2)

        // where is joined with AND to the join condition, so it must be a bare condition without
        // the WHERE keyword.
        if (where != null) {
            x.append(" AND ")
            x.append(where)
        }
        if (orderBy != null) {
            x.append(" ORDER BY ")
            x.append(orderBy)
        }

        // Unlike query, the join reads through the writable handle from sql().
        val db = sql()
        return db.rawQuery(x.toString(), null)
    }

    ////////////////////////////////////////////////////////////
    fun getIntMinus1(t: TableDef, column: String, where: String): Int {
        val db = imple_!!.readableDatabase
        val cursor = db.query(
            t.T_,
            arrayOf(column),
            where,
            null, null,
            null, null
        )
        // Only the first row is read; -1 signals that no row matched.
        val ret = if (cursor.moveToNext()) cursor.getInt(0) else -1
        cursor.close()
        return ret
    }
    fun getIntMinus1(t: TableDef, column: String, id: Long): Int {
        // Builds a clause like "_id=42" and delegates to the where-based overload.
        return getIntMinus1(t, column, "_id=" + id)
    }

    fun getLongMinus1(t: TableDef, column: String, where: String): Long {
        val db = imple_!!.readableDatabase
        val cursor = db.query(
            t.T_,
            arrayOf(column),
            where,
            null, null,
            null, null
        )
        // Same single-row read as getIntMinus1, but reads the value as a Long.
        val ret = if (cursor.moveToNext()) cursor.getLong(0) else -1L
        cursor.close()
        return ret
    }
    fun getLongMinus1(t: TableDef, column: String, id: Long): Long {
        return getLongMinus1(t, column, "_id=" + id)
    }

    fun getString(t: TableDef, column: String, where: String?): String? {
        val db = imple_!!.readableDatabase
        val cursor = db.query(
            t.T_,
            arrayOf(column),
            where,
            null, null,
            null, null
        )
        // Null means no row matched.
        val ret = if (cursor.moveToNext()) cursor.getString(0) else null
        cursor.close()
        return ret
    }
    fun getString(t: TableDef, column: String, id: Long): String? {
        return getString(t, column, "_id=" + id)
    }

    /**
     * Log tag shared by the helper's SQL error messages and the close message.
     */
    private const val TAG = "DB"
}
