/*
 * Drives the app end to end under Robolectric. It builds real SMS broadcasts, lets SmsReceiver
 * react, and then checks the recorded activity and ReadSms starts, what text-to-speech spoke, the
 * music volume and the saved settings. A provider class replaces the contacts, at() sets the wall
 * clock, and idle() advances the main looper's virtual time. runReadSms replays the recorded
 * service starts into one ReadSms instance. Each test relies on setUp clearing the static state
 * that ReadSms and Global keep.
 */
package com.sydetro.root.nearsmsreader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NearSmsReaderTest {
    /**
     * Only ANNA has a row in Contacts, so the tests expect messages from STRANGER to be read with
     * the bare number in place of a name.
     */
    static final String ANNA = "+481234567890", STRANGER = "+480987654321";

    /* The phone's contacts: Anna alone */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * PhoneBook appends the Uri-encoded number, and getLastPathSegment decodes it again, so
         * "+481234567890" matches. Any other number gets an empty cursor that still has the
         * requested columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (ANNA.equals(uri.getLastPathSegment()))
                cursor.addRow(new Object[]{"Anna"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * JUnit builds a fresh test object for every test method, so service and tts start out null in
     * each test.
     */
    ReadSms service;
    ShadowTextToSpeech tts;

    @Before
    public void setUp() {
        // Static queues and flags outlive a single test, so they are reset here before every test.
        ReadSms.messages.clear();
        ReadSms.ivonaReady = false;
        Global.read = Global.block[0] = Global.dodajDoKolejki = false;
        // Registers Contacts under the contacts authority, so the PhoneLookup queries from
        // PhoneBook reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Every test starts at 12:00, which the expected "wrote at 12:00" relies on, with the
        // screen not interactive.
        at(12, 0);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    void at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the clock lands exactly on the minute.
        c.clear();
        c.set(2026, Calendar.DECEMBER, 16, hour, minute);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    void idle(long millis) {
        // Runs every task due within the given span of paused-looper time; idle(0) runs only the
        // tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /* Real SMS-DELIVER PDUs stamped now, one a part, broadcast as the phone's radio does */
    void sms(String number, String... parts) throws Exception {
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMddHHmmss");
        // The stamp is formatted in UTC from the clock that at() sets.
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        // address, PID 0, DCS 0, time stamp, zone 0: swapped BCD digit pairs
        String digits = number.substring(1) + "0000" + stamp.format(ShadowSystem.currentTimeMillis()) + "00";
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // Every part gets the same header and time stamp, because digits is built once before
            // the loop.
            pdu.write(new byte[]{0, 4, 12, (byte) 0x91});
            for (int i = 0; i < digits.length(); i += 2)
                pdu.write(digits.charAt(i + 1) - '0' << 4 | digits.charAt(i) - '0');
            pdu.write(GsmAlphabet.stringToGsm7BitPacked(parts[p]));
            pdus[p] = pdu.toByteArray();
        }
        // All parts travel in one broadcast's pdus array, as a single multi-part delivery, and
        // idle(0) then lets the receiver run.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        idle(0);
    }

    void prefs(String key, int value) {
        // commit writes synchronously, so the value is in place before the next SMS is sent.
        app.getSharedPreferences(Global.prefs, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /* MyActivity as SmsReceiver opened it */
    MyActivity opened() {
        // Taking the recorded start removes it, so later null checks see only starts made after
        // this one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity from onCreate through onResume, with the intent SmsReceiver
        // sent.
        return Robolectric.buildActivity(MyActivity.class, intent).setup().get();
    }

    /* Runs the recorded starts of ReadSms, in order, in one service whose speech engine is ready */
    void runReadSms() {
        // Drains the recorded starts one by one until none is left, so a later call sees only new
        // ones.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // create() delivers no intent, so the first intent also goes through
                // onStartCommand below.
                service = Robolectric.buildService(ReadSms.class, intent).create().get();
                tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
                // Reports SUCCESS to the listener that ReadSms registered, which makes the engine
                // count as initialised before any start is handled.
                tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Every start is handed over with the same startId 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    String spoken() {
        // Null when no ReadSms was ever built in this test, for example when no start was
        // recorded.
        return tts == null ? null : tts.getLastSpokenText();
    }

    @Test
    public void smsWithScreenOffIsReadAtFullVolumeThenVolumeRestoredAndMarkedRead() throws Exception {
        // With the prompt off, the receiver is expected to read without asking by voice.
        prefs("prompt", 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The two parts of one delivery should be joined in order, giving the expected text
        // "Hello".
        sms(ANNA, "Hel", "lo");
        opened();
        // The two-part message opens the screen only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Waits for the delay that Global keeps before ReadSms starts are expected.
        idle(Global.delayVoiceRecognation);
        runReadSms();
        assertEquals("Hello wrote at 12:00 Anna", spoken());
        // While reading, the music volume is raised from 7 to 15, and the next looper run puts it
        // back to 7.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(0);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent smsApp = null;
        // Waits up to 50 × 100 ms = 5 s of real time for the messaging screen to be started for
        // the sender's smsto: address.
        for (int i = 0; i < 50 && smsApp == null; i++) {
            Thread.sleep(100);
            smsApp = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("smsto:" + ANNA, smsApp.getDataString());
    }

    @Test
    public void voicePromptReadsOnlyOnYes() throws Exception {
        sms(ANNA, "Hello");
        Activity activity = opened();
        // The prompt setting is at its default of 1, so after 2 s the screen starts the speech
        // recognizer for a result.
        idle(2000);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // Answers the same request with "no" first and then "yes"; nothing is spoken after "no",
        // and only the "yes" result gets the message read.
        for (String answer : new String[]{"no", "yes"}) {
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(answer))));
            runReadSms();
            assertEquals(answer.equals("yes") ? "Hello wrote at 12:00 Anna" : null, spoken());
        }
    }

    @Test
    public void secondSmsWithin30sIsReadAfterTheFirstAndStrangerByNumber() throws Exception {
        prefs("prompt", 0);
        sms(ANNA, "One");
        opened();
        idle(2000);
        // The screen is on when the second SMS arrives 2 s after the first.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        sms(STRANGER, "Two");
        idle(500);
        runReadSms();
        assertEquals("One wrote at 12:00 Anna", spoken());
        idle(0);
        // Waits real time for the first reading to finish; the second message then follows, named
        // by its number because Contacts has no row for it.
        Thread.sleep(3500);
        assertEquals("Two wrote at 12:00 " + STRANGER, spoken());
        // Once 30 s of looper time have passed, a further SMS starts no ReadSms within a second.
        idle(30000);
        sms(ANNA, "Three");
        idle(1000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messageOlderThanFiveMinutesIsDroppedButOneFromJustBeforeTheHourIsRead() throws Exception {
        sms(ANNA, "Old");
        opened();
        idle(2000);
        runReadSms();
        // After the first round, the queue holds one message, "Old".
        assertEquals(1, ReadSms.messages.size());
        // Fifty-eight minutes later the queue still holds one message: "Old", being older than
        // five minutes, is dropped, and "Fresh" is kept.
        at(12, 58);
        sms(ANNA, "Fresh");
        MyActivity activity = opened();
        idle(2000);
        runReadSms();
        assertEquals(1, ReadSms.messages.size());
        // At 13:00 "Fresh" is two minutes old, across the hour boundary. Clicking the seventh
        // child next to the state group makes it get read.
        at(13, 0);
        ((ViewGroup) activity.findViewById(R.id.state).getParent()).getChildAt(6).performClick();
        runReadSms();
        assertEquals("Fresh wrote at 12:58 Anna", spoken());
    }

    @Test
    public void readSmsRunsInForegroundWithNotificationOpeningMyActivity() {
        // Started with no extras at all; the service still runs in the foreground with its
        // notification.
        ReadSms readSms = Robolectric.buildService(ReadSms.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(readSms).getLastForegroundNotification();
        assertEquals("NearSmsReader", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MyActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /* Sets the five settings on MyActivity's screen and presses save */
    void save(int state, String start, String stop, boolean prompt, boolean allowTransmission) {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.state);
        // The radio button is chosen by its index, which is the value saveSettings stores.
        group.check(group.getChildAt(state).getId());
        ((EditText) activity.findViewById(R.id.state_start)).setText(start);
        ((EditText) activity.findViewById(R.id.state_stop)).setText(stop);
        ((CheckBox) activity.findViewById(R.id.prompt)).setChecked(prompt);
        ((CheckBox) activity.findViewById(R.id.allowTransmission)).setChecked(allowTransmission);
        ((ViewGroup) group.getParent()).getChildAt(5).performClick();
    }

    @Test
    public void savedSettingsComeBackAndDecideWhetherTheReceiverReacts() throws Exception {
        // "22.30" is stored as the float 22.3 and shown as "22.3". The empty stop field keeps the
        // default 8, shown as "8.0".
        save(1, "22.30", "", false, true);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.state);
        assertEquals(1, group.indexOfChild(activity.findViewById(group.getCheckedRadioButtonId())));
        assertEquals("22.3", ((EditText) activity.findViewById(R.id.state_start)).getText().toString());
        assertEquals("8.0", ((EditText) activity.findViewById(R.id.state_stop)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.prompt)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.allowTransmission)).isChecked());
        // With state 1, an SMS at noon opens nothing, while one at 23:00, after the start hour,
        // opens the screen.
        sms(ANNA, "Noon");
        assertNull(shadowOf(app).getNextStartedActivity());
        at(23, 0);
        sms(ANNA, "Night");
        opened();
        idle(2000);
        // The first recorded start is skipped; the second carries czytaj true because the prompt
        // is off.
        shadowOf(app).getNextStartedService();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("czytaj", false));

        // With state 0, the receiver ignores SMS whatever the hours are.
        save(0, "", "", true, true);
        sms(ANNA, "Never");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void assertPromptAfter(long millis) {
        // For example, received = 100 and millis = 2000 with the clock at 100 after opened() give
        // idle(1999): no start yet. The next idle(1) reaches 2100 and must show one.
        long received = SystemClock.uptimeMillis();
        opened();
        idle(received + millis - 1 - SystemClock.uptimeMillis());
        assertNull(shadowOf(app).getNextStartedService());
        idle(1);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mobileDataDownIsSwitchedOnOnlyWhenAllowed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(false);
        sms(ANNA, "Hello");
        // With mobile data down and transmission allowed, data is switched on and the prompt waits
        // 10 s.
        assertTrue(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());
        assertPromptAfter(10000);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // With transmission set to 0 and Wi-Fi off, Wi-Fi is turned on, and the prompt comes after
        // 2 s.
        prefs("allowTransmission", 0);
        sms(ANNA, "Hello");
        assertTrue(wifi.isWifiEnabled());
        assertPromptAfter(2000);
    }

    @Test
    public void sleepBroadcastIgnoresSmsForThatManyMinutes() throws Exception {
        // An explicit broadcast to SmsReceiver with sleep 1 makes it ignore SMS for one minute.
        app.sendBroadcast(new Intent(app, SmsReceiver.class).putExtra("sleep", 1));
        idle(0);
        sms(ANNA, "Hello");
        assertNull(shadowOf(app).getNextStartedActivity());
        // 61 s is past the one-minute pause, so this SMS opens the screen again.
        idle(61000);
        sms(ANNA, "Hello");
        opened();
    }
}
