package com.vellevel.apps.mislibros;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.models.Book;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests need from their host, Robolectric. */
public final class TestHost {

    private TestHost() {
    }

    /** Waits for background work (AsyncTasks, the book services' stand-in) by running the main looper. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 750 rounds of at least 20 ms each: about 15 s before giving up.
        for (int i = 0; i < 750; i++) {
            // The looper is idled before each check, so results posted back to the main thread are
            // delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Stores a book as MainActivity stores one from the new-book form (ids count from 1), with a
     * cover of one colour unless the colour is 0.
     */
    public static void addBook(Context context, String title, String author, int folderId, int rating,
                               long dateEnded, int coverColour) {
        byte[] cover = null;
        if (coverColour != 0) {
            Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(coverColour);
            cover = HelperClass.bitmapToByteArray(bitmap);
        }
        MyBooksDBHelper helper = MyBooksDBHelper.getInstance(context);
        // The added time is fixed, so assertions on the shown added date do not depend on the
        // clock.
        helper.addNewBook(new Book(cover, title, author, 1000000000000L, dateEnded, folderId, rating,
                "Descripción de " + title, "Comentario de " + title), context, helper.getWritableDatabase());
    }

    /**
     * Closes and forgets the database helper, a process-wide singleton: Robolectric keeps static
     * fields from one test to the next, while each test starts with a new app and its own files.
     */
    public static void forgetDatabase() throws Exception {
        // This must match the name of the helper's private static field. If it does not, every
        // test's teardown fails with NoSuchFieldException.
        Field instance = MyBooksDBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        MyBooksDBHelper helper = (MyBooksDBHelper) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        // Cleared even when no helper was open, so the next getInstance always builds one on the
        // current app's files.
        instance.set(null, null);
    }
}
