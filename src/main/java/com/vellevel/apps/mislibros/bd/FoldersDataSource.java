/*
 * Holds the folders table's name, column names and its create statement.
 */
package com.vellevel.apps.mislibros.bd;

public class FoldersDataSource {

    public static final String TABLE_NAME = "Carpetas";

    public static final String STRING_TYPE = "text";
    public static final String INT_TYPE = "integer";

    /**
     * _id is a plain integer primary key without autoincrement, position may be null, and name is
     * required.
     */
    public static final String CREATE_FOLDERS_TABLE_SCRIPT = "create table "
            + TABLE_NAME + "("
            + TableColumns._id + " " + INT_TYPE + " primary key,"
            + TableColumns.POSITION + " " + INT_TYPE + ","
            + TableColumns.NAME + " " + STRING_TYPE + " not null)";

    public static class TableColumns{
        public static final String _id = "_id";
        public static final String POSITION = "position";
        public static final String NAME = "nombre";
    }
}
