/*
 * Checks setting tracks as ringtones from the row menu. MediaStoreStandIn is registered under the
 * media store authority, so the app's inserts land in a list the test can read. The first test
 * follows a granted storage permission through to the copied file, its media row and the default
 * ringtone URI. The second checks that a live stream is refused, and that a refused settings
 * permission leaves no service started and no sound set.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();
    private Audio54462 screen;
    private MediaStoreStandIn mediaStore;

    @After
    public void settle() {
        host.settle();
    }

    @Before
    public void openScreen() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Copying to the public Ringtones directory needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void grantedAssetBecomesTheDefaultRingtone() throws Exception {
        host.selectRowMenu(screen, 0, 1);
        // Group 1 first asks for the storage permission, with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED. The permission result is delivered to the screen
        // by hand.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.idle();
        // The ringtone setting may appear only after the idle, so the test polls for it.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        try (InputStream asset = screen.getAssets().open("Audio54462/playlist_431976_437239_54462/chime.wav")) {
            // The copy in the Ringtones directory holds exactly the asset's bytes.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues entry = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone points at that row: the media content URI for the copy's path with
        // id 1 appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1), ringtone);
    }

    @Test
    public void refusalsLeaveNothingPendingAndLiveStreamIsRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live stream row is refused with a toast.
        host.selectRowMenu(screen, 2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on WRITE_SETTINGS denies the app that permission, so group 2 shows a dialog
        // instead of setting the sound.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.selectRowMenu(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Even with the permission allowed again, the later activity result starts nothing,
        // because the dialog was refused.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        host.idle();
        // No service was started and the notification sound is still unset.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
