/*
 * The host's launcher: starts Mis Libros in Robolectric as a device's launcher would start it,
 * through MainActivity, with the book services' stand-in up for the app's online search, draws its
 * screen into target/screens/main.png and prints what it shows. Run it with the README's start
 * command.
 */
package com.vellevel.apps.mislibros;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.vellevel.apps.mislibros.activities.MainActivity;
import com.vellevel.apps.mislibros.bd.DraggableItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import bookservices.BookServices;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BookServices services = BookServices.start();
        try {
            run();
        } finally {
            services.stop();
        }
    }

    private void run() throws Exception {
        // Unlike a device's launcher, this starts MainActivity with a bare intent that has no MAIN
        // action or LAUNCHER category.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder folders = new StringBuilder();
        DragListView drawer = (DragListView) activity.findViewById(R.id.navigation_drawer_list);
        for (Object folder : ((DraggableItemAdapter) drawer.getAdapter()).getItemList()) {
            folders.append(folders.length() > 0 ? ", " : "").append(((Pair<?, ?>) folder).second);
        }
        System.out.println("Mis Libros started: " + activity.getTitle()
                + " | " + ((TextView) activity.findViewById(R.id.txvCount)).getText()
                + " | folders: " + folders
                + " | screen: " + png.getAbsolutePath());
    }
}
