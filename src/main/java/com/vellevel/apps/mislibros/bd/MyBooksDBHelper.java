/*
 * Stores books (table Libros) and folders (table Carpetas) in SQLite and runs every read and write
 * the app makes on them. getInstance returns one shared helper, built from the application
 * context. Its constructor reads three localized names used to seed the default folders. onCreate
 * and factoryReset both build the same two tables and insert folders 0, 1 and 2, and onUpgrade
 * adds the position column to version-1 databases. Each data method takes the SQLiteDatabase from
 * its caller instead of opening one. Books point to their folder through idCarpeta, and folders
 * are listed by position, then _id.
 */
package com.vellevel.apps.mislibros.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.Pair;
import android.util.Log;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.models.Book;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class MyBooksDBHelper extends SQLiteOpenHelper {
	
	public static String DATABASE_NAME = "MisLibrosDB.db";
	/**
	 * The constructor passes this to the superclass, and onUpgrade also assigns the new version to
	 * it.
	 */
	public static int DATABASE_VERSION = 2;
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still build only
	 * one helper.
	 */
	private static MyBooksDBHelper sInstance;
	
	/**
	 * Localized names of the three default folders, read once in the constructor and used only by
	 * addDefaultFolders.
	 */
	protected String txtInProgress;
	protected String txtUnread;
	protected String txtRead;
	
	public static synchronized MyBooksDBHelper getInstance(Context context) {
	    if (sInstance == null) {
	      // The helper keeps the application context rather than the caller's, so the long-lived
	      // instance holds no Activity.
	      sInstance = new MyBooksDBHelper(context.getApplicationContext());
	    }
	    return sInstance;
	  }	
	
	private MyBooksDBHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    txtInProgress = context.getString(R.string.en_progreso);
	    txtUnread = context.getString(R.string.pendientes);
	    txtRead = context.getString(R.string.leidos);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creation and seeding share one transaction. If any step throws, the error is logged,
		// setTransactionSuccessful is skipped and endTransaction rolls everything back, so no
		// partial schema remains.
		db.beginTransaction();
	   //create the database if it does not exist
		try{
			 // _id is an integer primary key without autoincrement, so the defaults can take
			 // explicit ids 0 to 2. Later folders get a rowid that SQLite chooses, normally one
			 // above the largest.
			 String query = "create table Carpetas(_id integer primary key,position integer,nombre text not null)";
			 db.execSQL(query);
			 // idCarpeta holds a Carpetas _id by value only. There is no foreign key constraint
			 // between the tables.
			 query = "create table Libros(_id integer primary key autoincrement, titulo text not null, autor text, portada text, fAnadido integer not null, fFin integer, idCarpeta integer not null, rating integer, desc text, comentario text )";
			 db.execSQL(query);
			 
			 //inserta las tres carpetas por defecto si y solo si se esta creando la BD
			 addDefaultFolders(db);	
			 db.setTransactionSuccessful();
		}
		catch (Exception e)	{
	        Log.e("DB", e.getMessage());
	    }
	    finally {
	        db.endTransaction();
	    }
	}
	
	private void addDefaultFolders(SQLiteDatabase db) {
		// One ContentValues is reused, and each group of puts overwrites all three keys before its
		// insert. This gives rows (0,0,in progress), (1,1,unread) and (2,2,read).
		ContentValues contenido = new ContentValues();
		 //inserta las tres carpetas por defecto
        contenido.put("_id", 0);
        contenido.put("position", 0);
        contenido.put("nombre", txtInProgress);
        db.insert("Carpetas", null, contenido);
        contenido.put("_id", 1);
        contenido.put("position", 1);
        contenido.put("nombre", txtUnread);
        db.insert("Carpetas", null, contenido);
        contenido.put("_id", 2);
        contenido.put("position", 2);
        contenido.put("nombre", txtRead);
        db.insert("Carpetas", null, contenido);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DATABASE_VERSION = newVersion;
		
		// Only the step from 1 to 2 changes the schema. Folders created before it get a null
		// position, which SQLite sorts before numbers in ascending order, so the _id tie-break
		// orders them.
		if(oldVersion == 1 && newVersion == 2){
			String upgradeQuery = "ALTER TABLE Carpetas ADD COLUMN position integer";
			db.execSQL(upgradeQuery);
		}
	}

	
    /**
     * The override declares no throws clause, so this exception type must be unchecked. It
     * propagates out of the call that opened the database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database from a newer version of the app: MainActivity catches this and offers the
        // store page.
        throw new DowngradedDatabaseException("");
    }
	
	public ArrayList<String> foldersToArray( SQLiteDatabase db)
	{
		Cursor c = null;
		ArrayList<String> folderNames = new ArrayList<String>();
		try{
			// The _id tie-break keeps the order stable when positions are equal or null. On any
			// exception the error is logged and the names read so far are returned, possibly none.
			String query = "select nombre from Carpetas order by position ASC, _id ASC";		
			c = db.rawQuery(query, null);
			
			while(c.moveToNext()){			
				String name = c.getString(c.getColumnIndex("nombre"));
				//push it into a list
				folderNames.add(name);
			}
		}catch(Exception e){
				Log.e("BD",e.getMessage());
		} finally {
			if (c != null && !c.isClosed())
		        c.close();
		}
		
		return folderNames;
	}
	
	public ArrayList<Pair<Long,String>> foldersToPairArray( SQLiteDatabase db)
	{
		Cursor c = null;
		ArrayList<Pair<Long,String>> folderNames = new ArrayList<Pair<Long,String>>();
		try{
			String query = "select _id, nombre from Carpetas order by position ASC, _id ASC";		
			c = db.rawQuery(query, null);
			
			while(c.moveToNext()){
				// _id is read with getInt and widened to long to fill the Pair.
				long id = c.getInt(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("nombre"));
				//push it into a list
				folderNames.add(new Pair<Long, String>(id, name));
			}
		} catch(Exception e) {
				Log.e("BD",e.getMessage());
		} finally {
			if (c != null && !c.isClosed())
		        c.close();
		}
		
		return folderNames;
	}	
	
	/**
	 * Drops both tables and rebuilds them with the same statements as onCreate, then reseeds the
	 * three default folders. All books and added folders are lost. Unlike onCreate, this opens no
	 * transaction of its own.
	 */
	public void factoryReset (SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS Carpetas");
		db.execSQL("DROP TABLE IF EXISTS Libros");
		
		String query = "create table Carpetas(_id integer primary key,position integer,nombre text not null)";
		db.execSQL(query);
		query = "create table Libros(_id integer primary key autoincrement, titulo text not null, autor text, portada text, fAnadido integer not null, fFin integer, idCarpeta integer not null, rating integer, desc text, comentario text )";
		db.execSQL(query);
		 
		//inserta las tres carpetas por defecto
		addDefaultFolders(db);
	}
	
	/**
	 * Returns an open cursor that the caller must close. It has at most one row because _id is the
	 * primary key.
	 */
	public Cursor retrieveBookData(long id, SQLiteDatabase db) {
		Cursor c = null;
				
		String query = "select * from Libros WHERE _id=?";
		c =  db.rawQuery(query, new String[]{String.valueOf(id)});
		
		return c;
	}
	
	public Cursor retrieveBooksFromFolder(int folderId, SQLiteDatabase db, String orderTxt, String asc_desc) {
		Cursor c = null;
		
		// folderId is an int, so only digits enter the concatenated filter.
		String filter = "idCarpeta="+ folderId;
		String groupBy = null;
		String having = null;
		// orderTxt and asc_desc go into ORDER BY unchanged. For example, "titulo" and "DESC" give
		// "titulo COLLATE LOCALIZED DESC", which sorts with Android's locale-aware collator.
		String order = orderTxt + " COLLATE LOCALIZED " + asc_desc;
	    c = db.query("Libros", null, filter, null, groupBy, having, order);

		return c;
	}
	
	/**
	 * Stores lastPosition as given. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long addNewFolder(String folder, int lastPosition, SQLiteDatabase db) {
		long id = 0;
		ContentValues contenido = new ContentValues();
		contenido.put("nombre", folder);
		contenido.put("position", lastPosition);
		//add the new folder
		id = db.insert("Carpetas", null, contenido);
		
		return id;
	}
	
	/**
	 * Each folder's list index becomes its stored position. For [(5,"A"),(0,"B")], folder 5 gets
	 * position 0 and folder 0 gets position 1. It runs one update per element, with no transaction
	 * here.
	 */
	public void updateFoldersOrder(ArrayList<Pair<Long,String>> adaptador, SQLiteDatabase db) {
		for(int i = 0; i < adaptador.size() ; i++)
		{
			ContentValues contenido = new ContentValues();
			contenido.put("position", i);
			
			String selection = "_id = ?";
			String[] selectionArgs = { Long.toString(adaptador.get(i).first) };

			db.update(
			    "Carpetas",
			    contenido,
			    selection,
			    selectionArgs);
		}		
	}
	
	/**
	 * Returns -1 when no folder has that name. With duplicate names, the first row returned wins.
	 * Exceptions are not caught and propagate after the cursor is closed.
	 */
	public int getFolderIdByName(String name, SQLiteDatabase db) {
		int id = -1;
		Cursor c = null;
		
		try{
			String query = "select _id from Carpetas WHERE nombre=?";
			c =  db.rawQuery(query, new String[]{name});
			
			if(c.moveToNext()){
				id = c.getInt(c.getColumnIndex("_id"));
			}
		} finally {
			if (c != null && !c.isClosed())
		        c.close();
		}
		
		return id;
	}
	
	/**
	 * Returns an empty string when no folder has that id.
	 */
	public String getFolderNameById(int id, SQLiteDatabase db) {
		String folderName = "";
		Cursor c = null;
		
		try{
			String query = "select nombre from Carpetas WHERE _id=?";
			c =  db.rawQuery(query, new String[]{String.valueOf(id)});
			
			if(c.moveToNext()){
				folderName = c.getString(c.getColumnIndex("nombre"));
			}
		} finally {
			if (c != null && !c.isClosed())
		        c.close();
		}
		
		return folderName;
	}
	
	public int getFolderCount(long folderId, SQLiteDatabase db){
		int total = 0;
		Cursor c = null;

		try{
			String query = "select count(*) from Libros WHERE idCarpeta=?";
			c =  db.rawQuery(query, new String[]{String.valueOf(folderId)});
			
			// count(*) yields one row, and the guard leaves total at 0 otherwise.
			if (c.moveToFirst()) {
				total = c.getInt(0);
			}
		} finally {
			if (c != null && !c.isClosed())
		        c.close();
		}
				
		return total;
	}
	
	/**
	 * Stores only the file name. The image itself is written by HelperClass in addNewBook and
	 * editBookFromDb.
	 */
	public void replaceBookThumbnail(long id, String fileName, SQLiteDatabase db) {
		ContentValues contenido = new ContentValues();
		contenido.put("portada", fileName);
		
		String selection = "_id = ?";
		String[] selectionArgs = { Long.toString(id) };

		db.update(
		    "Libros",
		    contenido,
		    selection,
		    selectionArgs);
	}	
	
	/**
	 * Removes only the row. This method leaves the file named in portada in place.
	 */
	public void deleteBook(long id, SQLiteDatabase db) {
		String where = "_id = ?";
		String[] whereArgs = {String.valueOf(id)};
		db.delete("Libros" , where, whereArgs );
	}
	
	/**
	 * A folderId of -1 searches every folder. Both terms are wrapped in %, so they match
	 * substrings, and % or _ typed by the user act as wildcards. Books with a null autor never
	 * match, because NULL LIKE gives null.
	 */
	public Cursor searchForBooks(SQLiteDatabase db, int folderId, String bookTitle, String authorName) {
		Cursor c = null;

		String selection = "titulo LIKE ? AND autor LIKE ?";
		if(folderId != -1)
			selection = selection.concat(" AND idCarpeta = " + folderId);
		
		String[] selectionArgs = {"%" + bookTitle + "%","%" + authorName + "%"};
		
		c = db.query("Libros", null, selection, selectionArgs, null, null, null);
		
		return c;
	}

	public Cursor searchForBooks(SQLiteDatabase db, Map<String,String> likeQuery, Map<String,Long> exactQuery) {
		Cursor c = null;
		StringBuilder selection = new StringBuilder("");
		ArrayList<String> selectionArgs = new ArrayList<String>();
		
		// When both maps are null or empty, every book is returned.
		if((likeQuery == null || likeQuery.size() == 0) && (exactQuery == null || exactQuery.size() == 0)) {
			//querying the entire db
			c = db.query("Libros", null, null, null, null, null, null);
			return c;
		}
		
		//if there is a like query or exact query
		//selecting
		if (likeQuery != null) {
			// Keys are trimmed and inserted as column names, while values are bound as arguments.
			// Like terms come first, then exact ones, all joined by AND. For example,
			// {titulo:"sol"} and {idCarpeta:2} give "titulo LIKE ? AND idCarpeta = ?" with
			// ["%sol%","2"].
			for (String key: likeQuery.keySet()) { 
			    if (selection.length() > 0)
			    	selection.append(" AND ");
			    selection.append(key.trim()).append(" LIKE ?");
			    selectionArgs.add("%" + likeQuery.get(key) + "%");
			}	 
		}
		
		if (exactQuery != null) {
			for (String key: exactQuery.keySet()) { 
			    if (selection.length() > 0)
			    	selection.append(" AND ");
			    selection.append(key.trim()).append(" = ?");
			    // A null map value becomes the string "null".
			    selectionArgs.add(String.valueOf(exactQuery.get(key)));
			}	
		}

		c = db.query("Libros", null, selection.toString(), selectionArgs.toArray(new String[0]), null, null, null);
		
		return c;
	}	
	
	/**
	 * The cover is saved as "img" plus the id plus ".png", e.g. img42.png for id 42, the same name
	 * addNewBook uses. portada is always written, so an edit without decodable thumbnail bytes
	 * stores an empty name. Returns the name stored.
	 */
	public String editBookFromDb(Context context, Book book, long id, SQLiteDatabase db) {
		String fileName = "";
		ContentValues contenido = new ContentValues();

		//Saving to internal storage
		if(book.getThumbnail() != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(book.getThumbnail(), 0, book.getThumbnail().length);
			// BitmapFactory returns null for bytes it cannot decode, and then no file is saved.
			if(bmp != null){
				fileName = HelperClass.SaveThumbnailInInternalMemory(context, bmp, "img" + Long.toString(id) + ".png" );
			}
		}
		
		//Set the new values
		contenido.put("titulo", book.getTitle());
		contenido.put("autor", book.getAuthor());	
		contenido.put("portada", fileName);
		contenido.put("fAnadido", book.getDateAdded());
		contenido.put("fFin", book.getDateEnded());
		contenido.put("idCarpeta", book.getFolderId());
		contenido.put("rating", book.getRating());
		contenido.put("desc", book.getDescription());
		contenido.put("comentario", book.getComment());
		
		String selection = "_id = ?";
		String[] selectionArgs = { String.valueOf(id) };

		//Change in db
		db.update(
		    "Libros",
		    contenido,
		    selection,
		    selectionArgs);		
		return fileName;
	}

	/**
	 * Sets fFin to the current time in epoch milliseconds, taken from getCurrentDateTime.
	 */
	public void setAsFinished(long id, SQLiteDatabase db) {
		ContentValues contenido = new ContentValues();
		//insert timestamp
		contenido.put("fFin", getCurrentDateTime());

		String selection = "_id = ?";
		String[] selectionArgs = { Long.toString(id) };
		
		db.update(
		    "Libros",
		    contenido,
		    selection,
		    selectionArgs);		
	}
	
	private long getCurrentDateTime(){
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();
	}
	
	/**
	 * Deletes only the folder row. Books whose idCarpeta matches stay unless moveBooksToFolder
	 * runs first.
	 */
	public void deleteFolder(int folderId, SQLiteDatabase db) {
		//select deletion criteria
		String where ="_id=?";
		String[] whereArgs = {String.valueOf(folderId)};
		//delete the folder from the db
		db.delete("Carpetas" , where, whereArgs );
	}

	/**
	 * Reassigns every book in the source folder with one update. The folders themselves are
	 * unchanged.
	 */
	public void moveBooksToFolder(int sourceFolderId, int targetFolderId, SQLiteDatabase db) {
		//Move the books from the source folder to the target folder
		ContentValues contenido = new ContentValues();
		contenido.put("idCarpeta", targetFolderId);
		
		String whereChangeFolder = "idCarpeta = ?";
		String[] whereChangeFolderArgs = {String.valueOf(sourceFolderId)};
		
		db.update("Libros",	contenido,
		    whereChangeFolder,
		    whereChangeFolderArgs);			
	}

	/**
	 * The row is inserted first with an empty portada, because the cover file name needs the
	 * generated id. The image is then saved as img<id>.png and portada is updated through
	 * replaceBookThumbnail.
	 */
	public void addNewBook(Book book, Context context, SQLiteDatabase db) {
		ContentValues contenido = new ContentValues();
		long id;
		String fileName = "";
		
		// Insert into Db
		contenido.put("titulo", book.getTitle());
		contenido.put("autor", book.getAuthor());	
		contenido.put("portada", fileName);
		contenido.put("fAnadido", book.getDateAdded());
		contenido.put("fFin", book.getDateEnded());
		contenido.put("idCarpeta", book.getFolderId());
		contenido.put("rating", book.getRating());
		contenido.put("desc", book.getDescription());
		contenido.put("comentario", book.getComment());
		id = db.insert("Libros", null, contenido);
		
		//Saving to internal storage
		if(book.getThumbnail() != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(book.getThumbnail(), 0, book.getThumbnail().length);
			if(bmp != null) {
				fileName = HelperClass.SaveThumbnailInInternalMemory(context, bmp, "img" + Long.toString(id) + ".png" );
				//change path in db
				replaceBookThumbnail( id, fileName, db );
			}
		}
	}
	
	
	/**
	 * Renames one folder by _id. Its position and its books are unchanged.
	 */
	public void updateFolderName(int folderId, String folderName, SQLiteDatabase db) {
		ContentValues contenido = new ContentValues();
		contenido.put("nombre", folderName);

		String selection = "_id = ?";
		String[] selectionArgs = { String.valueOf(folderId) };

		db.update(
		    "Carpetas",
		    contenido,
		    selection,
		    selectionArgs);			
	}
}
