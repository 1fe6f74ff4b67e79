/*
 * Drives the backup screen under Robolectric: each test stores two books with covers, opens
 * BackupActivity from MainActivity's drawer, and sets the storage state and the permission answers
 * before clicking export or import. Exports and imports run in the background, so the tests turn
 * the looper until the clicked button is enabled again, then read the .books file, a zip of the
 * database and the cover images. A finished import ends with the app calling System.exit, which
 * the import test catches with a SecurityManager before starting MainActivity again on the
 * restored data. The database singleton is forgotten after every test.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.confirm;
import static com.vellevel.apps.mislibros.activities.Screens.drawerButton;
import static com.vellevel.apps.mislibros.activities.Screens.latestAlert;
import static com.vellevel.apps.mislibros.activities.Screens.pick;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    MainActivity main;
    ActivityController<BackupActivity> controller;
    BackupActivity backup;

    @Before
    public void openBackupFromTheDrawer() {
        // The two books get ids 1 and 2, sit in different folders and have a cover each, which is
        // why the exports hold img1.png and img2.png.
        Context app = RuntimeEnvironment.getApplication();
        TestHost.addBook(app, "Trafalgar", "Galdós", 0, 3, -1, 0xFFFF0000);
        TestHost.addBook(app, "Niebla", "Unamuno", 1, 4, -1, 0xFF0000FF);
        main = startMain();
        drawerButton(main, R.string.copia_seguridad).performClick();
        // BackupActivity is built from the intent MainActivity started, and setup takes it through
        // create, start and resume so its buttons can be clicked.
        controller = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        backup = controller.get();
    }

    /**
     * Runs after every test, so the next one opens the database of its own fresh app.
     */
    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void exportWritesTheDatabaseAndTheCoversToExternalStorage() throws Exception {
        exportToExternalStorage(R.id.btnExport);

        // Only one export has run, so the single .books file is the one just written.
        File exported = backups(Environment.getExternalStorageDirectory()).get(0);
        // entries() sorts the names, so the order the zip was written in does not matter.
        assertEquals("[MisLibrosDB.db, img1.png, img2.png]", entries(exported).toString());
        // The alert that ends the export names where the file went.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains(exported.getPath()));
    }

    @Test
    public void withThePermissionRefusedTheExportGoesToInternalStorage() throws Exception {
        // Storage is mounted but no permission is granted, so the click asks for the permissions,
        // and the test answers as the system dialog would, with both refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backup.findViewById(R.id.btnExport).performClick();
        answerThePermissionRequest(PackageManager.PERMISSION_DENIED);
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnExport).isEnabled());

        // A refused permission still gives one backup, written to the app's own files folder.
        assertEquals(1, backups(backup.getFilesDir()).size());
    }

    @Test
    public void anExportAfterAnImportThatAskedForThePermissionRuns() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Here the import is what asks for the permissions; granting them in the shadow
        // application before answering makes later checks see them as held.
        backup.findViewById(R.id.btnImport).performClick();
        shadowOf(backup.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerThePermissionRequest(PackageManager.PERMISSION_GRANTED);
        // The export after this must not be held back by the request the import made.
        confirm();

        backup.findViewById(R.id.btnExport).performClick();
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnExport).isEnabled());
        assertEquals(1, backups(Environment.getExternalStorageDirectory()).size());
    }

    @Test
    public void exportByMailSharesTheFile() throws Exception {
        exportToExternalStorage(R.id.btnExportMail);

        // The started activity is a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent it
        // offers.
        Intent mail = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File exported = backups(Environment.getExternalStorageDirectory()).get(0);
        // The shared stream is the file URI of the one backup on external storage.
        assertEquals(Uri.fromFile(exported), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void importBringsBackTheExportedBooks() throws Exception {
        // With external storage removed the export goes to the app's files folder, where the
        // import below finds it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backup.findViewById(R.id.btnExport).performClick();
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnExport).isEnabled());
        MyBooksDBHelper helper = MyBooksDBHelper.getInstance(backup);
        // The reset plus one other book makes the database differ from the backup, so the import
        // has to replace it, not add to it.
        helper.factoryReset(helper.getWritableDatabase());
        TestHost.addBook(backup, "Otro", "Nadie", 0, 1, -1, 0);

        backup.findViewById(R.id.btnImport).performClick();
        // pick(0) chooses the only backup offered.
        pick(0);
        SecurityManager before = System.getSecurityManager();
        final int[] exitStatus = {-1};
        // The replacement manager lets every permission check pass, so the finally below can put
        // the old manager back, and turns System.exit into a SecurityException after noting the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("the app ends its process to restart");
            }
        });
        try {
            confirm();
            // The exit may come during confirm itself or on a later turn of the looper inside
            // waitUntil; either way the SecurityException lands in the catch below.
            TestHost.waitUntil(() -> exitStatus[0] == 0);
        } catch (SecurityException expected) {
            // the app's System.exit, kept from ending the test run
        } finally {
            System.setSecurityManager(before);
        }
        // 0 shows the app asked for a normal exit; -1 would mean it never called exit.
        assertEquals(0, exitStatus[0]);

        // The helper opened before the import still holds the replaced database, so it is dropped
        // and the restarted activity opens the restored file.
        TestHost.forgetDatabase();
        MainActivity restarted = startMain();
        // The book added after the export is gone, and only the exported book of folder 0 is back.
        assertEquals("[Trafalgar]", MainActivityTest.titles(restarted));
        Screens.openFolder(restarted, 1);
        assertEquals("[Niebla]", MainActivityTest.titles(restarted));
        // The second book's cover is restored into the covers folder too.
        assertTrue(new File(restarted.getDir("imageDir", Context.MODE_PRIVATE), "img2.png").exists());
    }

    @Test
    public void aBackupCutShortIsRefusedAndTheCoversStay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backup.findViewById(R.id.btnExport).performClick();
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnExport).isEnabled());
        Path exported = backups(backup.getFilesDir()).get(0).toPath();
        byte[] whole = Files.readAllBytes(exported);
        // Keeping half the bytes, for example 1000 of a 2000-byte file, cuts the zip short so it
        // cannot be read whole.
        Files.write(exported, Arrays.copyOf(whole, whole.length / 2));

        backup.findViewById(R.id.btnImport).performClick();
        pick(0);
        confirm();
        // This time the import button is waited on, since the import is what runs in the
        // background.
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnImport).isEnabled());
        assertEquals(backup.getString(R.string.error_importacion), ShadowToast.getTextOfLatestToast());
        // Both covers of the books stored before the test are still there, so a refused import
        // leaves the existing images in place.
        String[] covers = backup.getDir("imageDir", Context.MODE_PRIVATE).list();
        Arrays.sort(covers);
        assertEquals("[img1.png, img2.png]", Arrays.toString(covers));
    }

    @Test
    public void aFolderWithoutBackupsShowsTheAlert() {
        // No export ran in this test and external storage is removed, so no .books file is there
        // to offer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backup.findViewById(R.id.btnImport).performClick();
        assertEquals(backup.getString(R.string.sin_resultados), shadowOf(latestAlert()).getTitle().toString());
    }

    /** The system's dialog for the storage permissions, answered and closed. */
    private void answerThePermissionRequest(int result) {
        // Pausing before the answer and resuming after it follows the system dialog covering the
        // activity, so onResume runs after the result as on a device.
        controller.pause();
        // Both permissions get the same answer.
        backup.onRequestPermissionsResult(BackupActivity.REQUEST_CODE_PERMISSIONS, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{result, result});
        controller.resume();
    }

    /** Storage mounted and the storage permissions granted, as on most devices. */
    private void exportToExternalStorage(int button) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(backup.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backup.findViewById(button).performClick();
        // The mail export is waited on through the export button as well.
        TestHost.waitUntil(() -> backup.findViewById(R.id.btnExport).isEnabled());
    }

    private static ArrayList<File> backups(File folder) {
        ArrayList<File> found = new ArrayList<>();
        // listFiles gives no order, so callers take get(0) only where a single backup exists.
        for (File file : folder.listFiles()) {
            if (file.getName().endsWith(".books")) {
                found.add(file);
            }
        }
        return found;
    }

    private static ArrayList<String> entries(File zip) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // Sorting makes the list comparable as a string whatever order the entries were written
        // in.
        java.util.Collections.sort(names);
        return names;
    }
}
