/*
 * Defines the File table: a unique text path column and a datetime column.
 */
package p.data

object TblFile : TableDef() {
    const val path_: String = "path_"
    const val time_: String = "time_"

    init {
        T_ = "File"
        COLUMN_MAP = mapOf(path_ to TYPE_TEXT, time_ to TYPE_DATETIME)

        UNIQUE_INDEXES_ = arrayOf(arrayOf(path_))
    }


    /**
     * Keeps the text after the last '/': "/a/b.jpg" gives "b.jpg", and a string with no slash
     * comes back unchanged.
     */
    fun getPureFileName(full: String): String {
        val i = full.lastIndexOf('/')

        if(i >= 0) {
            return full.substring(i + 1)
        }

        return full
    }
}
