/*
 * Runs as a foreground service that keeps a static queue of SMS records, reads the head record
 * aloud with text-to-speech and then marks it read. Each start intent without the "czytaj" flag
 * appends a record. A start with "czytaj" true begins reading, but only once the engine has
 * initialised and nothing is already being spoken. When an utterance finishes, onDone waits 3 s
 * and speaks the next head, so the whole queue is read one record at a time. Global.read is set
 * while speech is in progress, which keeps utterances from overlapping. Sound raises the volume to
 * maximum while reading and restores the saved level when the queue runs empty or an error occurs.
 */
package com.sydetro.root.nearsmsreader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(15)
public class ReadSms extends Service implements TextToSpeech.OnInitListener{

    private String TAG = "ReadSms";
    /**
     * Each record is a list of four strings in the order body, time ("HH:mm"), name, number. Index
     * 0 is always the next record to read. The list is static, so it outlives a single service
     * instance and is shared with the worker threads.
     */
    static ArrayList<ArrayList> messages=new ArrayList<ArrayList>();
    /**
     * A fresh list is assigned for every new record, so records already in the queue are never
     * changed by a later intent.
     */
    static ArrayList<String> message=new ArrayList<String>();
    private NotificationManager mNM;
    private Notification notification;
    private TextToSpeech tts;
    public HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Remembers whether the last start asked for reading, so onInit can still start speaking if
     * the engine becomes ready after that request.
     */
    private boolean czytaj =false;
    /**
     * Stays false until onInit reports success; until then onStartCommand never speaks.
     */
    static boolean ivonaReady=false;

    private Sound sound =null;
    @Override
    public void onCreate() {
        if (tts == null) {
            // Passing this service as the listener means onInit is called later, asynchronously,
            // once the engine is ready.
            tts = new TextToSpeech(this, this);
            tts.setOnUtteranceProgressListener(utteranceProgressListener);
        }
        if (sound == null) {
            sound = new Sound(this);
        }
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            Log.d(TAG, "onStart ( utteranceId :" + utteranceId + " ) ");
            // Callers of speakOut test this flag, so a second record is not spoken over the
            // current one.
            Global.read=true;
        }

        @Override
        public void onError(String utteranceId) {
            Log.d(TAG, "onError ( utteranceId :" + utteranceId + " ) ");
            Global.read=false;
            // Restores the level that saveSoundLevel stored in Global.
            sound.setBeforeSoundLevel();

        }

        @Override
        public void onDone(String utteranceId) {
            Global.read=false;
            Log.d(TAG, "onDone ( utteranceId :" + utteranceId + " ) ");
            Log.d("DEBUG", "kolejka pusta "+messages.size());
            // Global.read has just been cleared, so in practice this test only checks that the
            // queue is not empty.
            if (messages.size()!=0 && !Global.read) {
                Log.d("DEBUG", "pozostało "+messages.size());
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            // The size is checked again after the 3 s pause because the queue may
                            // have been emptied in the meantime.
                            if (messages.size()>0)
                                speakOut("" + messages.get(0).get(0), "" + messages.get(0).get(1) + " " + messages.get(0).get(2),"");
                        } catch (InterruptedException e) {
                            Log.w("Debug", "Exception while sleeping markSmsAsReadThread: " + e.getMessage());
                        }
                    }
                }).start();
            }else{
                // Nothing is left to read, so the user's earlier volume is put back.
                sound.setBeforeSoundLevel();
            }

        }

    };


    @Override
    @TargetApi(5)
    public int onStartCommand(Intent intent, int flags, int startId) {

        notification = new Notification(R.drawable.ic_launcher, getString(R.string.app_name), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MyActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
               notificationIntent, 0);

        notification.setLatestEventInfo(this, getString(R.string.app_name),
               getString(R.string.app_name), pendingIntent);
        // The fixed id 4711 belongs to the notification that keeps this service in the foreground;
        // tapping it reopens MyActivity.
        startForeground(4711, notification);
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        Log.d("CZAS", today.format("%H.%M"));

        // Drops records older than 5 minutes. For example, a record at "9:58" seen at 10:04 gives
        // 604 - 598 = 6, so it is removed. The i-- makes the loop recheck the element that shifted
        // into slot i.
        for (int i=0;i<messages.size();i++){
            if (Integer.parseInt(howLongAgo(""+messages.get(i).get(1)))>5){
                //Starsza niż 5 minut, np. z 9:58 o 10:04
                messages.remove(i);
                i--;

            }

        }

        // The intent is null when the system restarts this sticky service, so only the pruning
        // above runs in that case.
        if(intent!=null) {
            czytaj=intent.getBooleanExtra("czytaj", false);

            if (!czytaj) {
                message = new ArrayList<String>();
                message.add(intent.getStringExtra("message"));
                message.add(intent.getStringExtra("time"));
                message.add(intent.getStringExtra("name"));
                message.add(intent.getStringExtra("number"));
                messages.add(message);
                Log.d("DEBUGG", "FROM SERVICE SMS" + messages.get(0).get(0) + messages.get(0).get(1) + " " + messages.get(0).get(2));
            } else {
                // The current volume is saved only when nothing is being spoken, so the later
                // restore returns to the user's own level and not to the maximum.
                if (!Global.read)
                    sound.saveSoundLevel();
                // If the engine is not ready yet, onInit picks up the read; if speech is in
                // progress, onDone picks it up.
                if (messages.size() != 0 && ivonaReady==true && Global.read==false) {

                    speakOut("" + messages.get(0).get(0), "" + messages.get(0).get(1) + " " + messages.get(0).get(2),"");
                }
            }
            Log.d("DEBUG", message.size() + " " + messages.size());

        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deactivateTTS();
    }


    @TargetApi(4)
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            ivonaReady=true;
            // Handles a read request that arrived before the engine finished initialising.
            if (messages.size()!=0 && Global.read==false && czytaj) {
                speakOut(""+messages.get(0).get(0), ""+messages.get(0).get(1) + " " + messages.get(0).get(2),"");
            }
        }
    }

    @TargetApi(4)
    private void speakOut(String message, String from, String when) {
        sound.setMaxSoundLevel();

        Log.d("DEBUG", "czytam, usuwam pozycje, mam w kolejce " + messages.size());

        markSmsAsRead(String.valueOf(messages.get(0).get(3)), message);
        messages.remove(0);
        Log.d("DEBUG", "po usunieciu mam w kolejce "+messages.size());
        // This string is used only for the emptiness test; the spoken text also inserts
        // R.string.at.
        String text = message+getString(R.string.wrote)+when+" "+from;
        // A fixed utterance id is what makes the engine report progress to
        // utteranceProgressListener. QUEUE_FLUSH drops anything the engine still has queued.
        map.put(
                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID"
        );

        if (text.length()==0)
            tts.speak("You haven't typed text", TextToSpeech.QUEUE_FLUSH,map);

        else
            tts.speak(message+getString(R.string.wrote)+getString(R.string.at)+when+" "+from, TextToSpeech.QUEUE_FLUSH,map);
    }

    @TargetApi(4)
    private void deactivateTTS(){
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    public void markSmsAsRead(final String from, final String body){
        // Works on a background thread after a 3 s sleep. Before API 19 it updates inbox rows
        // directly. From API 19 on, it instead opens a SENDTO screen addressed to the sender with
        // an empty body.
        Thread markSmsAsReadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.w("Debug", "Exception while sleeping markSmsAsReadThread: " + e.getMessage());
                }

                if (Build.VERSION.SDK_INT < 19) {
                    Uri uri = Uri.parse("content://sms/inbox");
                    // Only unread rows whose address and body match exactly are changed. Several
                    // identical unread messages from the same sender are all marked together.
                    String where = "address = ? AND body = ? AND read = ?";
                    String[] whereArgs = new String[]{from, body, "0"};
                    ContentValues values = new ContentValues();
                    values.put("read", true);
                    int rows = getContentResolver().update(uri, values, where, whereArgs);
                    Log.i("TAGGG", "rows updated: " + rows);
                } else {
                    Uri sms_uri = Uri.parse("smsto:" + from);
                    Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    sms_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sms_intent.putExtra("sms_body", "");
                    startActivity(sms_intent);
                }
            }
        });
        markSmsAsReadThread.start();
    }

    /*
     * Minutes from the given HH:mm time to now, within today.
     */
    public  String howLongAgo(String string){
        String[] hourAndMinute=string.split(":");
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        int i=today.hour*60+today.minute-(Integer.parseInt(hourAndMinute[0])*60+Integer.parseInt(hourAndMinute[1]));
        return ""+i;
    }
}
