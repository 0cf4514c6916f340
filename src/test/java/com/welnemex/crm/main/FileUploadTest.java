/*
 * Exercises the WebView file chooser. The web chrome client shows a two-item dialog, and the
 * chosen item triggers a permission request that the test answers. Only then does the activity
 * start a chooser intent for the camera or a content picker. The chooser's result flows back to
 * the ValueCallback the page passed in, which the test captures in fields shared by every test.
 */
package com.welnemex.crm.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import com.welnemex.crm.AppStarter;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An input of type file opens the chooser; the user takes a photo or picks files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * Last array the page callback received; null until an answer arrives.
     */
    private Uri[] chosen;
    /**
     * Set whenever the callback runs, so a test can tell an answer with nothing chosen from no
     * answer at all.
     */
    private boolean answered;
    private final ValueCallback<Uri[]> page = value -> {
        chosen = value;
        answered = true;
    };

    /**
     * Starts the app, limits the accepted type to images and opens the chooser as the page would.
     * It then clicks item 0 to take a photo or item 1 to pick files, and answers the permission
     * request with grantResults in the order the activity asked for them.
     */
    private MainActivity openChooserAndChoose(int item, int... grantResults) {
        MainActivity activity = AppStarter.start();
        activity.javascriptContext.setAccept("image/*");
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"拍照", "选择"}, dialog.getItems());
        dialog.clickOnItem(item);

        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The request code is taken from the recorded request, so the activity matches this answer
        // to the request it made.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, grantResults);
        AppStarter.idleUntil(() -> true);
        return activity;
    }

    @Test
    public void photoIsTakenIntoTheCaptureFile() throws Exception {
        // Taking a photo requests two permissions, and both are granted here.
        MainActivity activity = openChooserAndChoose(0, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is handed out as a content URI from the app's file provider, not as a
        // file path.
        assertEquals("content://com.welnemex.crm/files/mrcrm/capture.jpg", output.toString());

        // The test writes to the capture file and returns a null intent, as a camera does when
        // EXTRA_OUTPUT is given. The page then receives the capture URI itself.
        FileUtils.writeStringToFile(activity.getCaptureFile(), "jpeg", "UTF-8");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{output}, chosen);
    }

    @Test
    public void deniedCameraPermissionIsToldAndNothingStarts() {
        // Only the first result, the camera permission, is denied. The toast appears and no
        // chooser starts, yet the page's callback still runs.
        MainActivity activity = openChooserAndChoose(0, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        assertEquals("没有拍照权限", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(answered);
    }

    @Test
    public void severalPickedFilesAreHandedBack() {
        MainActivity activity = openChooserAndChoose(1, PackageManager.PERMISSION_GRANTED);
        // Picking requests only the storage permission, hence the single grant result.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri a = Uri.parse("content://media/external/images/1");
        Uri b = Uri.parse("content://media/external/images/2");
        // Two URIs in ClipData, as a multi-select pick returns them; both reach the page in order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);

        assertArrayEquals(new Uri[]{a, b}, chosen);
    }

    @Test
    public void onePickedPhotoIsCopiedAndHandedBack() throws Exception {
        MainActivity activity = openChooserAndChoose(1, PackageManager.PERMISSION_GRANTED);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        FileUtils.writeStringToFile(picked, "photo", "UTF-8");

        // A single picked file comes back in getData instead. It is copied into the app's external
        // files folder, and the page gets a provider URI for the copy rather than the original
        // file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertArrayEquals(new Uri[]{Uri.parse("content://com.welnemex.crm/files/mrcrm-capture.jpg")}, chosen);
        assertEquals("photo", FileUtils.readFileToString(new File(activity.getExternalFilesDir(null), "mrcrm-capture.jpg"), "UTF-8"));
    }
}
