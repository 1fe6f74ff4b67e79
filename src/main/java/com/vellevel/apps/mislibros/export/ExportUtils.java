/*
 * Backs up and restores the app's data as a flat zip. Export packs the database file and the plain
 * files in the private imageDir folder. Import unpacks such a zip into imageDir and then moves the
 * database file out of it into the database location. Both return 0 on success and 1 on failure,
 * catching exceptions instead of throwing them, and unzip is the extraction step that Import
 * relies on.
 */
package com.vellevel.apps.mislibros.export;

import android.content.Context;
import android.content.ContextWrapper;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ExportUtils
{
    public ExportUtils() {

    }

    public int Export(Context context, String destinationPath)
    {
        // 0 means success; any exception while collecting the files or zipping them turns it into
        // 1.
        int status = 0;

        try {
            ArrayList<String> filesPathList = new ArrayList<>();

            //Image files path.
            ContextWrapper cw = new ContextWrapper(context);
            File imagesDir = cw.getDir("imageDir", Context.MODE_PRIVATE);

            //Database path.
            filesPathList.add(cw.getDatabasePath(MyBooksDBHelper.DATABASE_NAME).getAbsolutePath());

            //Add images to files path.
            File[] files = imagesDir.listFiles();
            for (File file : files) {
                // Only plain files are taken; subfolders of imageDir are not descended into.
                if (!file.isDirectory()) filesPathList.add(file.getAbsolutePath());
            }

            String[] _files = new String[filesPathList.size()];
            _files = filesPathList.toArray(_files);

            zip(_files, destinationPath);
        }
        catch(Exception ex)
        {
            status = 1;
        }
        return status;
    }

    private void zip(String[] _files, String zipFileName) throws IOException
    {
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            byte data[] = new byte[BUFFER];

            for (String aFile : _files)
            {
                FileInputStream fi = new FileInputStream(aFile);
                try{
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Entries are named by the text after the last '/', so the zip is flat. The
                    // database and each image sit at its root under their bare file names, which
                    // is where Import looks for the database after unpacking.
                    ZipEntry entry = new ZipEntry(aFile.substring(aFile.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) out.write(data, 0, count);
                } finally {
                    // Each input stream is closed after its entry even if copying throws.
                    if (origin != null) {
                        try{origin.close();} catch(IOException e){/*just closing*/}
                    }
                }
            }
        } finally {
            if (out != null) {
                // Closing the zip stream also finishes it and writes its central directory;
                // without this step the output is not a readable zip.
                try{out.close();} catch(IOException e){/*just closing*/}
            }
        }
    }

    public int Import(Context context, String zipPath)
    {
        // Starts at 1 so that every early return reports failure; only a run through the whole
        // path below sets 0.
        int status = 1;
        try {
            //Image files path.
            ContextWrapper cw = new ContextWrapper(context);
            File imagesDir = cw.getDir("imageDir", Context.MODE_PRIVATE);
            String destImagesPath = imagesDir.getAbsolutePath();

            File zip = new File(zipPath);
            //If zip file exists..
            if(zip.exists()) {
                // Existing thumbnails are removed only once the zip is known to exist and to open
                // whole, so a wrong path, or an unreadable, cut short or non-zip file, leaves
                // current data untouched.
                new ZipFile(zip).close();
                HelperClass.removeThumbnailsFolder(context);
            }
            else
            {
                // A missing zip returns 1 without touching any data.
                return status;
            }

            // unzip builds each output path as location plus the entry name, so the folder needs a
            // trailing '/'; otherwise "imageDir" plus "a.jpg" becomes "imageDira.jpg".
            if (!destImagesPath.endsWith("/")) {
                destImagesPath = destImagesPath.concat("/");
            }

            // The database file is unpacked into the images folder along with the images and is
            // moved out below.
            boolean unzipped = unzip(zipPath, destImagesPath);

            //If the files has been extracted ok, overwrite the current database.
            if (unzipped)
            {
                //Database path.
                File bd = new File(destImagesPath, MyBooksDBHelper.DATABASE_NAME);
                // A zip without the database file still counts as success and restores only the
                // images.
                if(bd.exists()) {
                    File destDBPath = cw.getDatabasePath(MyBooksDBHelper.DATABASE_NAME);
                    boolean renamed = bd.renameTo(destDBPath);
                    // If the move fails, 1 is returned even though the images have already been
                    // unpacked.
                    if(!renamed) return status;
                }
                status = 0; //Ok.
            }
        }
        catch(Exception e){
            status = 1;
        }
        return status;
    }

    public boolean unzip(String zipFile,String location)
    {
        // Extracts each file entry of zipFile into location, creating location first if needed,
        // and returns true only if every entry is handled without an exception.
        int size;
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        FileInputStream fin = null;
        ZipInputStream zin = null;

        try {
            File f = new File(location);
            if (!f.isDirectory())
            {
                f.mkdirs();
            }

            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null)
            {
                try
                {
                    // Directory entries are skipped and no subfolders are created, so a file
                    // inside a folder that does not exist yet makes FileOutputStream throw and
                    // unzip return false.
                    if (ze.isDirectory())
                    {
                        continue;
                    }
                    //Skip entries that would be written outside the destination folder.
                    File outFile = new File(location + ze.getName());
                    // Appending the separator to the folder's canonical path means a sibling such
                    // as "imageDir2/x" also fails the prefix test, along with paths that climb out
                    // with "..".
                    if (!outFile.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator))
                    {
                        continue;
                    }
                    BufferedOutputStream bufout = null; FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(location + ze.getName());
                        bufout = new BufferedOutputStream(fout);
                        // zin.read returns -1 at the end of the current entry, not at the end of
                        // the whole zip, so this loop copies exactly one file.
                        while ((size = zin.read(buffer)) != -1) {
                            bufout.write(buffer, 0, size);
                        }
                    } finally {
                        if(bufout != null) {
                            try{bufout.close();} catch(IOException e){/*just closing*/}
                        }
                        if(fout != null) {
                            try{fout.close();} catch(IOException e){/*just closing*/}
                        }
                    }
                }
                finally
                {
                   // closeEntry runs in finally, so the stream moves past the entry even when it
                   // was skipped or failed to write.
                   try{zin.closeEntry();} catch(IOException e){/*just closing*/}
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally {
            // Both streams are closed here on success and on failure alike.
            if (zin != null) {
                try{zin.close();} catch(IOException e){/*just closing*/}
            }
            if (fin != null) {
                try{fin.close();} catch(IOException e){/*just closing*/}
            }
        }
    }
}
