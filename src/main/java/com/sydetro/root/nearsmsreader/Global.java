/*
 * Plain static fields with no accessors, which other classes read and write directly; prefs names
 * the SharedPreferences file that MyActivity and the tests use.
 */
package com.sydetro.root.nearsmsreader;

/*
 * State shared by SmsReceiver, ReadSms, Sound and MyActivity.
 */
public class Global {
    static String prefs = "NearSmsReader";
    static boolean read;
    static int allowTransmission;
    static int delayVoiceRecognation;
    static int state;
    static float state_start, state_stop;
    static int prompt;
    static boolean[] block = new boolean[1];
    static boolean dodajDoKolejki;
    static float maxVolume, actualVolume;
}
