/*
 * Static helpers that store book thumbnails as PNG files in a private app directory named by
 * IMAGE_DIR, load a bitmap back from a file path, delete one or all thumbnails, and encode a
 * bitmap to PNG bytes. The save, single-delete and folder-delete methods resolve that same
 * directory through ContextWrapper.getDir, so a thumbnail saved as "img<id>.png" is the one
 * removeBookThumbnail later finds. Errors are swallowed rather than thrown: readers return null
 * and the saver still returns the path it aimed at.
 */
package com.vellevel.apps.mislibros;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HelperClass
{
	public final static String IMAGE_DIR = "imageDir";
	/**
	 * Format string whose %s receives the search query.
	 */
	public static String GoogleSearchUrl = "https://www.google.es/search?q=%s&source=lnms&tbm=isch&sa=X&ved=0ahUKEwiJv_aS5IHKAhXBvxQKHZdnB1oQ_AUIBygB&biw=1280&bih=899";
	
	/**
	 * Returns null when the file cannot be opened or read, and also when BitmapFactory cannot
	 * decode its bytes as an image.
	 */
	public static Bitmap LoadImageFromMemory(String location){
		Bitmap b = null;
		try 
		{
			File imgFile = new File(location);
			FileInputStream fis = new FileInputStream(imgFile);
			b  = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		catch (IOException e) 
		{
			// En caso de error al intentar recuperar la imagen se devuelve null
		}
		
		return b;
	}
	
	/**
	 * Writes the bitmap as PNG into the private image directory and returns the file's absolute
	 * path even when writing failed, so callers cannot tell success from the return value; the
	 * quality value is ignored for lossless PNG.
	 */
	public static String SaveThumbnailInInternalMemory(Context context, Bitmap image, String filename)
	{
		ContextWrapper cw = new ContextWrapper(context);
		
		// path to /data/data/myapp/app_data/imageDir
		File directory = cw.getDir(IMAGE_DIR, context.MODE_PRIVATE);
		// Create image 
		File mypath=new File(directory,filename);

		FileOutputStream fos = null;
		try 
		{           
			fos = new FileOutputStream(mypath);

			// Use the compress method on the BitMap object to write image to the OutputStream
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				fos.close();
			} 
			catch (Exception e) {}			
		}
		return mypath.getAbsolutePath();	
	}

	/**
	 * The name must match the one used when saving: id 42 gives "img42.png"; a file that does not
	 * exist is simply left alone.
	 */
	public static void removeBookThumbnail(Context context, long id)
	{
		//Extract file name from the id of the book.
		String filename= "img" + Long.toString(id) + ".png";

		ContextWrapper cw = new ContextWrapper(context);

		// path to /data/data/yourapp/app_data/imageDir
		File directory = cw.getDir(IMAGE_DIR, context.MODE_PRIVATE);
		// Create image 
		File file=new File(directory,filename);

		if (file.exists())
		{
			file.delete();
		}		
	}

	/**
	 * Deletes each entry in the thumbnails directory but keeps the directory itself.
	 */
	public static void removeThumbnailsFolder(Context context)
	{
		ContextWrapper cw = new ContextWrapper(context);
		
		// path to /data/data/yourapp/app_data/imageDir
		File directory = cw.getDir(IMAGE_DIR, context.MODE_PRIVATE);
		
		if(directory.exists())
		{
			String[] thumbnails = directory.list();
			
			for (String thumbnail : thumbnails)
			{
				File file=new File(directory,thumbnail);
				file.delete();				
			}			
		}
	}
	
	// convert from bitmap to byte array
	public static byte[] bitmapToByteArray(Bitmap bitmap)	
	{
		// Stays null, and is returned as null, when compressing throws.
		byte[] result = null;
		
		ByteArrayOutputStream stream = null;
		try
		{
			stream = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    result = stream.toByteArray();
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (stream != null)
				try
			    {
					stream.close();
			    }
			    catch (IOException e)
			    {
					e.printStackTrace();
			    }
		}

		return result;
	}
}
