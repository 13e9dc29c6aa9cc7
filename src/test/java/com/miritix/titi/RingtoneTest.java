/*
 * Checks the row menu's ringtone, notification and alarm entries on every screen, and
 * SetRingtoneService as it copies the chosen track to public storage and sets it as a default
 * sound. select picks a menu entry and returns the service intent the screen started, if any; run
 * handles that intent on the test thread and returns the broadcast the service sent. The setup
 * grants both permissions and mounts storage, and each test withdraws one condition at a time to
 * see the screen refuse with a toast or ask for the permission first.
 */
package com.miritix.titi;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.miritix.titi.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row menu's ringtone, notification and alarm entries, on every screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String P = "com.miritix.titi.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Action of the last broadcast received; run clears it first, so null means none came.
     */
    private String broadcast;

    @Before
    public void allowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings.System.canWrite follows the WRITE_SETTINGS grant when the app op is left at its default.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Both permissions start granted; the permission test denies them.
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.WRITE_SETTINGS);
        host = new AppHost();
        // Robolectric's stand-in MediaStore refuses DATA, as for an app with scoped storage; this app
        // targets API 28 and keeps legacy storage, so inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for either outcome; DEFAULT is added so broadcasts carrying that category match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast = intent.getAction();
            }
        }, filter);
    }

    @After
    public void noCache() {
        // Clears the map a test may have put in static state, so the next test does not find a
        // cached copy.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // Track 0 of every screen is an asset; groups 1, 2, 3 are sound types 1, 2, 4.
    @Test
    public void eachScreenMakesAnAssetEachDefaultSound() throws Exception {
        // Three tables indexed by i: directory, MediaStore flag and RingtoneManager type for menu
        // groups 1, 2 and 3.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            Activity activity = host.open(n).get();
            for (int i = 0; i < 3; i++) {
                Intent intent = select(activity, i + 1, 0);
                assertEquals(activity.getClass() + " " + types[i], P + "RINGTONE_SET", run(intent));
                AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
                // The copy goes under the type's public directory with the track's file name and
                // must match the asset byte for byte.
                File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), item.uri);
                assertArrayEquals(bytes(app.getAssets().open(intent.getStringExtra(P + "AUDIO_FOLDER") + "/" + item.uri)),
                        bytes(new FileInputStream(file)));
                List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
                // The latest insert must describe this file and title, with only the flag for this
                // sound type true.
                ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
                ContentValues row = insert.getContentValues();
                assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
                for (int j = 0; j < 3; j++) {
                    assertEquals(i == j, row.getAsBoolean(flags[j]));
                }
                String uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString();
                // The new default for the type must point at a row under the insert's table URI.
                assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
            }
        }
    }

    // Track 2 is a remote file: its cached copy first, else the server; ERROR, and no file, without either.
    @Test
    public void remoteFileComesFromItsCacheOrTheServer() throws Exception {
        // Group 2, the notification sound, on track 2.
        Intent intent = select(host.open(0).get(), 2, 2);
        String uri = ((AudioItem) intent.getParcelableExtra(P + "AUDIO_ITEM")).uri;
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Audio548682_remote.mp3");
        // With no server and no cached copy the service reports ERROR and leaves no file.
        assertEquals(P + "ERROR", run(intent));
        assertFalse(file.exists());

        // Starting the server on 8765 lets the same intent download the file.
        StandInServer server = StandInServer.start(8765);
        try {
            assertEquals(P + "RINGTONE_SET", run(intent));
        } finally {
            server.stop();
        }
        assertArrayEquals(bytes(new FileInputStream("stubs/files/Audio548682_remote.mp3")), bytes(new FileInputStream(file)));

        File cached = new File(app.getCacheDir(), "copy.mp3");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Registers a three-byte file as the uri's cached copy in the map the service reads; the
        // server is stopped, so only this copy can supply the file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setCached(uri, true);
        cache.setPath(uri, cached.getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        assertEquals(P + "RINGTONE_SET", run(intent));
        // The notification file now holds the cached bytes, not the server's.
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(new FileInputStream(file)));
    }

    // Track 3 is a live stream.
    @Test
    public void screensRefuseStreamsMissingStorageAndRingtonesWithoutPhone() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            Activity activity = host.open(n).get();
            // Group 2 on the stream track starts nothing, and the toast names the notification
            // sound.
            assertNull(select(activity, 2, 3));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());

            TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a phone the ringtone entry is refused; the type is set back to GSM for the
            // next screen.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(select(activity, 1, 0));
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // Removed storage refuses the alarm entry; storage is mounted again for the next
            // screen.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertNull(select(activity, 3, 0));
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    // Write-settings screen, then storage with its rationale: denied starts nothing, granted starts the service.
    @Test
    public void missingPermissionsAreAskedForFirst() throws Exception {
        for (int n = 0; n < MainActivity.SCREENS.length; n++) {
            Activity activity = host.open(n).get();
            // Denying both makes the screen ask for write settings first; the rationale flag puts
            // a dialog before the storage request.
            shadowOf(app).denyPermissions(STORAGE, Manifest.permission.WRITE_SETTINGS);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            assertNull(select(activity, 2, 0));
            confirm(R.string.write_settings_permission_request);
            // Confirming the dialog opens the system screen for this package and waits for its
            // result.
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:com.miritix.titi", settings.intent.getDataString());

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            // Returning from that screen with the grant moves on to the storage request.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Denied pass: the storage dialog is already up after the settings result; granted
            // pass: the entry is picked again, and must still start nothing, to reach the dialog.
            for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    assertNull(select(activity, 2, 0));
                }
                confirm(R.string.file_save_permission_request);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
                // The framework's way back: an activity result under this name ends the pending request.
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, answer);
                Intent started = started();
                // Only the granted answer starts the service, with group 2's notification type; -1
                // stands for nothing started.
                assertEquals(activity.getClass().getName(), result == PackageManager.PERMISSION_GRANTED ? RingtoneManager.TYPE_NOTIFICATION : -1,
                        started == null ? -1 : started.getIntExtra(P + "RINGTONE_TYPE", 0));
            }
            // Restores the grant for the next screen.
            shadowOf(app).grantPermissions(STORAGE);
        }
    }

    /** Picks a row menu entry; returns the SetRingtoneService intent the screen started, or null. */
    private Intent select(Activity activity, int group, int track) {
        // The item id is the track's row index and the group picks the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Lets dialogs, toasts and service starts the screen posted happen before checking.
        ShadowLooper.idleMainLooper();
        return started();
    }

    private Intent started() {
        Intent found = null;
        // Drains every started-service intent and keeps the last one for SetRingtoneService, so
        // older starts do not leak into later checks.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    private String run(Intent intent) {
        broadcast = null;
        // onHandleIntent runs on the test thread, so the job is done when it returns; idling then
        // delivers the broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return broadcast;
    }

    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button accepts the request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end in 8 KB chunks, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
