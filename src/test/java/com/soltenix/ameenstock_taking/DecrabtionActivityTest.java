/*
 * Drives decrabtionActivity under Robolectric with storage access denied at first: each button
 * asks for it, grantLastRequest grants it, and the screen then lists .aasf files in a picker or
 * writes the typed text to data.txt in the app folder. The activity is reached only by its
 * explicit component name.
 */
package com.soltenix.ameenstock_taking;

import static com.soltenix.ameenstock_taking.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.soltenix.ameenstock_taking.activities.decrabtionActivity;
import com.soltenix.ameenstock_taking.common.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DecrabtionActivityTest {

    @Test
    public void listsTheAasfFilesAndExportsTheTextIntoDataTxt() throws Exception {
        // Starting the main screen first loads the settings and makes the app folder that data.txt
        // is written into.
        start();
        // storage permissions not granted yet: each button asks first
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One .aasf file sits two folders deep and a .txt file sits beside the other, so a picker
        // count of 2 shows that subfolders are searched and other extensions are left out.
        new File(SDCARD, "a/b").mkdirs();
        new File(SDCARD, "a/b/one.aasf").createNewFile();
        new File(SDCARD, "two.aasf").createNewFile();
        new File(SDCARD, "three.txt").createNewFile();
        // nothing in the app starts it: it is started by its explicit name
        Intent intent = new Intent().setComponent(new ComponentName("com.soltenix.ameenstock_taking",
                "com.soltenix.ameenstock_taking.activities.decrabtionActivity"));
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        decrabtionActivity screen = Robolectric.buildActivity(decrabtionActivity.class, intent).setup().get();
        File data = new File(AppUtils.appFolderPath, "data.txt");
        type(screen.findViewById(R.id.multiAutoCompleteTextView), "line 1\nline 2");
        // This click meets the denied permission and asks for it, so the picker is only checked
        // after the second click.
        click(screen.findViewById(R.id.selectFile));
        grantLastRequest(screen);
        assertFalse(data.exists());
        click(screen.findViewById(R.id.selectFile));
        AlertDialog picker = alert();
        assertEquals(2, picker.getListView().getCount());
        assertTrue(texts(picker.getListView()).containsAll(java.util.Arrays.asList("one.aasf", "two.aasf")));

        // Unlike the picker, export goes on by itself once the grant comes back, with no second
        // click.
        click(screen.findViewById(R.id.exportFile));
        grantLastRequest(screen);
        assertEquals("Done successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("line 1\nline 2", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }

    /** The user grants what the screen asked for last, and Android hands the result back. */
    private static void grantLastRequest(decrabtionActivity screen) {
        // The shadow keeps the last request, so its code and permission names can be echoed back
        // unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs posted work so the picker or toast exists before the next assertion.
        idle();
    }
}
