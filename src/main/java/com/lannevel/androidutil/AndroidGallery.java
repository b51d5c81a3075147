/*
 * Static helpers that let a Unity game on Android open an image viewer, ask the media scanner to
 * index a saved file, and report a pictures folder path back to Unity. Results reach Unity game
 * objects by name through UnityPlayer.UnitySendMessage. The scan and the fallback path use
 * UnityPlayer.currentActivity, not an instance of this class.
 */
package com.lannevel.androidutil;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public  class AndroidGallery extends Activity {
    public AndroidGallery()
    {

    }

    /**
     * The Unity message is sent once before the viewer is started and again after startActivity
     * returns, both with the same method name and text.
     */
    public static void OpenGallery(Activity activity) {
        String CALLBACK_MESSAGE = "GalleryRefreshed";
        String ERROR_CODE = "Called From OpenGallery";
        UnityPlayer.UnitySendMessage("CaptureAndSavePlugin", CALLBACK_MESSAGE, ERROR_CODE);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("image/*");
        // NEW_TASK starts the viewer in its own task, and NO_HISTORY keeps it off the back stack
        // once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
        ERROR_CODE = "Called From OpenGallery";
        UnityPlayer.UnitySendMessage("CaptureAndSavePlugin", CALLBACK_MESSAGE, ERROR_CODE);
    }

    public static void RefreshGallery(String filePath) {
        scanFile(filePath);
    }

    public static void SetGalleryPath() {
        File mediaStorage;
        // When external storage is not mounted, the path falls back to the app's internal files
        // folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            mediaStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        }
        else
        {
            mediaStorage = new File(UnityPlayer.currentActivity.getFilesDir(), "");
        }
        String filePath = mediaStorage.getPath();
        // Sent to the CaptureAndSave object's AndroidGalleryPath method, a different receiver from
        // the one OpenGallery messages.
        UnityPlayer.UnitySendMessage("CaptureAndSave", "AndroidGalleryPath", filePath);
    }

    /**
     * The scan runs asynchronously and its completion is only logged; null MIME types let the
     * scanner infer the type from the file extension.
     */
    private static void scanFile(String path) {
        final Activity activity = UnityPlayer.currentActivity;
        MediaScannerConnection.scanFile(
            activity,
            new String[]{path},
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("TAG", "Finished scanning " + path);
                }
            }
        );
    }
}
