package com.vellevel.apps.mislibros.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;
import android.view.View;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bd.DraggableItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void firstStartCreatesTheDefaultFoldersAndOpensTheFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        DragListView drawer = (DragListView) activity.findViewById(R.id.navigation_drawer_list);
        assertEquals("[En progreso, Pendientes, Leídos]", folderNames((DraggableItemAdapter) drawer.getAdapter()));
        assertEquals("En progreso", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layNoBooks).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layRecyclerView).getVisibility());
    }

    private static String folderNames(DraggableItemAdapter adapter) {
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (Pair<Long, String> folder : adapter.getItemList()) {
            names.add(folder.second);
        }
        return names.toString();
    }
}
