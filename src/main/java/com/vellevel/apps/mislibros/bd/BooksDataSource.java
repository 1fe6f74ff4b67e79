/*
 * Holds the books table's name, column names and the SQL that creates it; the adapter reads cursor
 * columns by these constants. The schema makes title, date added and folder id required, and
 * leaves author, thumbnail path, finish date, rating, description and comment nullable.
 */
package com.vellevel.apps.mislibros.bd;

public class BooksDataSource {

    public static final String TABLE_NAME = "Libros";

    public static final String STRING_TYPE = "text";
    public static final String INT_TYPE = "integer";

    /**
     * Built by string concatenation; _id is an autoincrementing integer key, and dates and rating
     * are stored as integers.
     */
    public static final String CREATE_BOOKS_TABLE_SCRIPT = "create table "
            + TABLE_NAME + "("
            + TableColumns._id + " " + INT_TYPE + " primary key autoincrement, "
            + TableColumns.TITLE + " " + STRING_TYPE + " not null, "
            + TableColumns.AUTHOR + " " + STRING_TYPE + ", "
            + TableColumns.THUMBNAIL_PATH + " " + STRING_TYPE + ", "
            + TableColumns.DATE_ADDED + " " + INT_TYPE + " not null, "
            + TableColumns.DATE_ENDED + " " + INT_TYPE + ", "
            + TableColumns.FOLDER_ID + " " + INT_TYPE + " not null, "
            + TableColumns.RATING + " " + INT_TYPE + ", "
            + TableColumns.DESCRIPTION + " " + STRING_TYPE + ", "
            + TableColumns.COMMENT + " " + STRING_TYPE
            + " )";

    /**
     * The _id name is the one Android's cursor-based adapters look up; the other column names are
     * the stored identifiers and stay fixed once data exists.
     */
    public static class TableColumns{

        public static final String _id = "_id";
        public static final String TITLE = "titulo";
        public static final String AUTHOR = "autor";
        public static final String THUMBNAIL_PATH = "portada";
        public static final String DATE_ADDED = "fAnadido";
        public static final String DATE_ENDED = "fFin";
        public static final String FOLDER_ID = "idCarpeta";
        public static final String RATING = "rating";
        public static final String DESCRIPTION = "desc";
        public static final String COMMENT = "comentario";
    }
}
