/*
 * Handles incoming SMS broadcasts and a "sleep" command. Before acting, it loads settings from
 * shared preferences into Global and switches on either mobile data or Wi-Fi. The settings decide
 * whether to react at all, either never, always or only outside a daily window. Each SMS is joined
 * from its PDUs and the sender's name is looked up. If the screen is off, it wakes MyActivity and
 * hands the message over, then prompts for voice input or reads after a delay, and opens a 30 s
 * window. While that window is open, further SMS that arrive with the screen on are appended. A
 * "sleep" extra blocks all SMS handling for the given number of minutes.
 */
package com.sydetro.root.nearsmsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.gsm.SmsMessage;
import android.text.format.Time;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {

    private PhoneBook phoneBook;
    private static TextToSpeech tts;
    private String senderName;
    private DataConnection DC=null;
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences settingsAndroid;
        settingsAndroid = context.getSharedPreferences(Global.prefs, Context.MODE_PRIVATE);
        // The default of 1 treats mobile transmission as allowed when the setting has never been
        // saved.
        Global.allowTransmission=settingsAndroid.getInt("allowTransmission", 1);

        // When mobile data is off but allowed, it is switched on and the voice prompt waits 10000
        // ms instead of 2000 ms.
        if (!new DataConnection(context).isOnlineMobile() && Global.allowTransmission==1) {
            //Mobile data is off but allowed: switch it on
            Global.delayVoiceRecognation = 10000; //10sekund
            new DataConnection(context).Switch(true);
        } else {
            Global.delayVoiceRecognation = 2000;
            new DataConnection(context).SwitchWiFi(true);
        }

        // Defaults are state 2 (always react) and a window from 22 to 8.
        Global.state=settingsAndroid.getInt("state", 2);
        Global.state_start=settingsAndroid.getFloat("state_start", 22);
     	Global.state_stop=settingsAndroid.getFloat("state_stop", 8);

        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();


        Global.prompt=settingsAndroid.getInt("prompt", 1);
//         Global.state = 0 => nie reaguj na przychodzące sms
//		 Global.state = 1 => reaguj na przychodzące sms między oststatni stop a pierwszym start
//		 Global.state = 2 => zawsze reaguj na przychodzące sms
        if(Global.state!=0) {


            if (Global.state==1) {
                Log.d("SmsReciver", Global.state_start + " " + Global.state_stop+"\n "+today.format("%H.%M"));
                // The time is compared as an H.MM number. With start 22 and stop 8, a time of
                // 14.30 is below 22 and above 8, so the SMS is ignored, while 23.15 is handled.
                if ((Float.parseFloat(today.format("%H.%M")) < Global.state_start) && (Float.parseFloat(today.format("%H.%M")) > Global.state_stop)) {
                    //Jeżeli aktualna godzinia plasuje sie miedzy stop start to nie serwis nie uruchamia sie
                    return;
                }
            }


            phoneBook = new PhoneBook(context);
            SmsMessage[] msgs = null;
            String msgbody = "";
            Bundle bundle = intent.getExtras();

            DateFormat formater = new SimpleDateFormat("HH:mm");
            if (bundle != null) {

                // The sleep value is in minutes. When it is present, this broadcast is a snooze
                // command, not an SMS.
                int result = bundle.getInt("sleep", -1);
                if (result != -1) {
                    new CountDownTimer(result*1000*60, 1000) {

                        public void onTick(long millisUntilFinished) {
                            Log.d("DEBUG", "sleep --- " + millisUntilFinished / 1000);
                            Global.block[0] =true;
                        }

                        public void onFinish() {
                            Global.block[0] =false;

                        }
                    }.start();
                    Log.d("DEBUG",result+"-result");
                    // The flag is set at once, so an SMS that arrives before the timer's first
                    // tick is already blocked.
                    Global.block[0] =true;
                } else {

                    // While blocked, incoming SMS are only logged and then dropped.
                    if (Global.block[0]) {
                        Log.d("DEBUG", "Tak się składa iż uśpiłem sie na 30 sekund");
                    } else {
                        Object[] pdus = (Object[]) bundle.get("pdus");

                        Log.d("DEBUGG", "Amount of pdus = " + String.valueOf(pdus.length));
                        msgs = new SmsMessage[pdus.length];

                        // Parts of a long SMS are joined into msgbody, and only the last part
                        // continues on to use its sender and timestamp.
                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            msgbody += msgs[i].getMessageBody().toString();
                            if (i < msgs.length - 1)
                                continue; //A long SMS is passed once, with all its parts

                            String senderNumber = msgs[i].getOriginatingAddress().toString();

                            senderName = phoneBook.getName(senderNumber);

                            // The "HH:mm" format here matches what ReadSms.howLongAgo splits on
                            // ':'.
                            String receiveTime = formater.format(new Date(msgs[i].getTimestampMillis()));


                            Log.d("DEBUGG", "Cuttent increment = " + String.valueOf(i));

                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            boolean isScreenOn = pm.isScreenOn();
                            // With the screen off, it starts MyActivity, passes the message, and
                            // after delayVoiceRecognation adds it, then either prompts for speech
                            // or reads it directly, depending on Global.prompt.
                            if (!isScreenOn) {


                                Global.dodajDoKolejki=true;

                                Intent intentSender = new Intent();
                                intentSender.setClassName("com.sydetro.root.nearsmsreader","com.sydetro.root.nearsmsreader.MyActivity");
                                intentSender.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                context.startActivity(intentSender);
                                final Handler handler = new Handler();
                                MyActivity.passMessage(msgbody,  receiveTime,  senderName,  senderNumber);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyActivity.addMessage(null);
                                        if(Global.prompt==1)
                                            MyActivity.promptSpeechInput();
                                        else
                                            MyActivity.readMessage(null);
                                    }
                                }, Global.delayVoiceRecognation);
                                // For 30 s, the flag is set again on every tick. When it finishes,
                                // SMS that arrive with the screen on are no longer queued.
                                new CountDownTimer(30000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        Log.d("debug", "--- " + millisUntilFinished / 1000);
                                        Global.dodajDoKolejki = true;
                                    }

                                    public void onFinish() {
                                        Log.d("debug", "koniec możliwości dodania SMSa do kolejki");
                                        Global.dodajDoKolejki = false;

                                    }
                                }.start();
                            } else {
                                Log.d("debug", "dodajDoKolejki - " + Global.dodajDoKolejki);
                                // With the screen on and no window open, the message is not passed
                                // on.
                                if (Global.dodajDoKolejki) {
                                    final Handler handler = new Handler();

                                    MyActivity.passMessage(msgbody, receiveTime, senderName, senderNumber);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyActivity.addMessage(null);
                                        }
                                    }, 500);
                                }

                            }


                        }
                    }
                }
            }
        }



    }


}
