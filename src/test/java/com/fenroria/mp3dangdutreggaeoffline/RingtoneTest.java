/*
 * Covers setting a track as ringtone, notification or alarm sound, both through the audio screen's
 * context menu and by starting SetRingtoneService directly. Screen tests call openScreen, choose a
 * menu group and row with select, and answer the write-settings and storage-permission steps
 * through Robolectric shadows. The remote-track tests serve a file from a local HttpServer
 * instead. Every successful path ends in assertDefaultIsCopy, which runs the ServiceHost until the
 * default URI of that type is set. It then compares the copied file with the asset. Failure paths
 * end in assertNothingSet.
 */
package com.fenroria.mp3dangdutreggaeoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Setting a track as ringtone, notification or alarm sound. The audio screen's rows are the
 * assets Audio571365/a.wav, b.wav and c.wav; a remote track is served here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context-menu group ids, one per sound type; select passes them as the menu item's group, and
     * the tests use the same number as the permission request code.
     */
    private static final int GROUP_RINGTONE_ID = 1, GROUP_NOTIFICATION_ID = 2, GROUP_ALARM_ID = 3;
    /**
     * Prefix for the service's extra and action names, such as AUDIO_ITEM and ERROR.
     */
    private static final String SERVICE = "com.fenroria.mp3dangdutreggaeoffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A host with no bound services serves the tests that start SetRingtoneService directly.
     * openScreen replaces it, and a new ServiceHost shuts down the previous one.
     */
    private ServiceHost host = new ServiceHost();
    private Audio571365 activity;
    private HttpServer server;

    private void openScreen() {
        // Mounted storage, so the public sound directories can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(AudioService.class, AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio571365.class).setup().get();
        // Lets the screen's services and bind requests settle before the test acts.
        host.run();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneIsSetAfterBothPermissionDialogs() throws IOException {
        openScreen();
        // Write-settings access is refused, so choosing a ringtone must first show the explanation
        // dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(GROUP_RINGTONE_ID, 0);
        // Settings access first: OK opens the system screen, where the user allows it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Pressing OK on that dialog starts the system's ACTION_MANAGE_WRITE_SETTINGS screen for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is switched before the result is delivered, so the activity finds access held
        // when the result comes back.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        // The storage result is delivered by hand, with the ringtone group id as the request code.
        activity.onRequestPermissionsResult(GROUP_RINGTONE_ID, storage,
                                            new int[] { PackageManager.PERMISSION_GRANTED });

        // Row 0 is the asset a.wav.
        assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "a.wav");
    }

    @Test
    public void alarmIsSetAtOnceWhenAccessIsHeld() throws IOException {
        openScreen();
        // With both accesses already held, no dialog or permission request comes between the
        // selection and the copy.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(GROUP_ALARM_ID, 2);

        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "c.wav");
    }

    @Test
    public void notificationSoundIsFetchedFromARemoteTrack() throws IOException {
        // The server must run before url, which reads its port.
        serve(200);
        // This test never opens the screen: the intent goes straight to the service, with the
        // default host from the field.
        start(new AudioItem(url("/tones/b.wav"), "Second Tone", null, AudioItem.Type.REMOTE),
              RingtoneManager.TYPE_NOTIFICATION);

        // The server answers with the bytes of the asset b.wav, so the downloaded copy must equal
        // that asset.
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "b.wav");
    }

    @Test
    public void failedDownloadIsReportedAndSetsNothing() throws IOException {
        final boolean[] reported = new boolean[1];
        IntentFilter filter = new IntentFilter(SERVICE + "ERROR");
        // An IntentFilter matches an intent only if it holds every category the intent carries, so
        // adding DEFAULT lets this receiver also catch a broadcast sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = true;
            }
        }, filter);
        // Every request gets 404 with no body.
        serve(404);
        start(new AudioItem(url("/gone.wav"), "Gone", null, AudioItem.Type.REMOTE),
              RingtoneManager.TYPE_NOTIFICATION);
        // The download runs on another thread, so the host keeps polling until the ERROR broadcast
        // arrives.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return reported[0];
            }
        });

        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void liveStreamIsRefused() {
        openScreen();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity's own playlist is read by reflection so that row 1 can be marked LIVE
        // before it is chosen.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.itemAt(1).type = AudioItem.Type.LIVE;
        select(GROUP_ALARM_ID, 1);
        host.run();

        // A live stream is refused with a toast, before any copy is made.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNothingSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        openScreen();
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Storage permission was never granted, so choosing the notification sound requests it;
        // the result below denies it.
        select(GROUP_NOTIFICATION_ID, 0);
        activity.onRequestPermissionsResult(GROUP_NOTIFICATION_ID,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            new int[] { PackageManager.PERMISSION_DENIED });
        host.run();

        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    private void select(int group, int position) {
        // The row's position goes in as the menu item's id, and the group selects the sound type.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void setWriteSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op, which stands in for the user's switch.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        // The folder name matches the screen whose assets the tracks come from.
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio571365");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
    }

    /** Answers every request with the given status, and with b.wav as the body for 200. */
    private void serve(final int status) throws IOException {
        // Kept in a field so that stopServer stops it after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = status == 200 ? asset("b.wav") : new byte[0];
                // A 404 has an empty body, so -1 tells HttpExchange to send none; writing the
                // empty array afterwards sends nothing.
                exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private byte[] asset(String name) throws IOException {
        // Reads from the same asset folder as the screen's rows, to get the bytes the copy is
        // compared with.
        InputStream in = app.getAssets().open("Audio571365/" + name);
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /** The track's copy is in shared storage and is the default sound of that type. */
    private void assertDefaultIsCopy(final int type, String directory, String name) throws IOException {
        // Polls until the default URI of the type is set; ServiceHost.runUntil fails after about
        // ten seconds.
        host.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
            }
        });
        // The copy keeps the asset's file name inside the public directory for its type.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(asset(name), Files.readAllBytes(file.toPath()));
        // The default is the file URI of that copy, not the asset or the remote URL.
        assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private void assertNothingSet(int type, String directory) {
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // list() returns null when the directory was never created, which also counts as empty.
        String[] files = Environment.getExternalStoragePublicDirectory(directory).list();
        assertTrue(files == null || files.length == 0);
    }
}
