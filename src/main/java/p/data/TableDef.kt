/*
 * Holds one table's name, its column-to-type-code map and optional unique and other index column
 * groups; a subclass must set the lateinit fields before they are read.
 */
package p.data

open class TableDef {
    companion object {
        const val ID_ = "_id"

        const val TYPE_INT = 1
        const val TYPE_TEXT = 2
        const val TYPE_DATETIME = 3
    }

    lateinit var T_: String
    lateinit var COLUMN_MAP: Map<String, Int>
    var UNIQUE_INDEXES_: Array<Array<String>>? = null
    var OTHER_INDEXES_: Array<Array<String>>? = null
}
