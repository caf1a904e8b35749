/*
 * Shows and saves the app's settings, and acts as a static bridge between SMS handling and
 * ReadSms. onCreate loads five values from the shared preferences file into the views, and
 * saveSettings writes them back. passMessage keeps one message in static fields, and addMessage
 * sends it to ReadSms to queue. readMessage, or a "yes" answer from the speech recognizer, asks
 * ReadSms to read. The static methods go through instance, so they only work after onCreate has
 * run at least once.
 */
package com.sydetro.root.nearsmsreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MyActivity extends Activity {

    /**
     * Pairs the launch in promptSpeechInput with the check in onActivityResult; other request
     * codes are ignored there.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;
    private static MyActivity instance;
    /**
     * Hold only the last message passed: a second passMessage overwrites the first before
     * addMessage sends it.
     */
    private static String message, time, name, number;

    private RadioGroup state;
    private EditText stateStart, stateStop;
    private CheckBox prompt, allowTransmission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static methods start services and activities through this reference, which always
        // points at the most recently created screen.
        instance = this;
        //Opened by SmsReceiver while the screen is off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_my);
        state = findViewById(R.id.state);
        stateStart = findViewById(R.id.state_start);
        stateStop = findViewById(R.id.state_stop);
        prompt = findViewById(R.id.prompt);
        allowTransmission = findViewById(R.id.allowTransmission);

        SharedPreferences settings = getSharedPreferences(Global.prefs, MODE_PRIVATE);
        ((RadioButton) state.getChildAt(settings.getInt("state", 2))).setChecked(true);
        // The hours are stored as floats and shown through string concatenation, so a stored 22
        // appears as "22.0" and 22.3 as "22.3".
        stateStart.setText("" + settings.getFloat("state_start", 22));
        stateStop.setText("" + settings.getFloat("state_stop", 8));
        // Both checkboxes are stored as ints, 1 for checked and 0 for unchecked, and both default
        // to checked.
        prompt.setChecked(settings.getInt("prompt", 1) == 1);
        allowTransmission.setChecked(settings.getInt("allowTransmission", 1) == 1);
    }

    public void saveSettings(View view) {
        SharedPreferences.Editor editor = getSharedPreferences(Global.prefs, MODE_PRIVATE).edit();
        // Saves the index of the checked button, which is the same index onCreate passes to
        // getChildAt.
        editor.putInt("state", state.indexOfChild(findViewById(state.getCheckedRadioButtonId())));
        //An empty field keeps the saved hour
        if (stateStart.length() > 0)
            editor.putFloat("state_start", Float.parseFloat(stateStart.getText().toString()));
        if (stateStop.length() > 0)
            editor.putFloat("state_stop", Float.parseFloat(stateStop.getText().toString()));
        editor.putInt("prompt", prompt.isChecked() ? 1 : 0);
        editor.putInt("allowTransmission", allowTransmission.isChecked() ? 1 : 0);
        // apply writes in the background, and the in-memory preferences are updated at once.
        editor.apply();
    }

    public static void passMessage(String message, String time, String name, String number) {
        MyActivity.message = message;
        MyActivity.time = time;
        MyActivity.name = name;
        MyActivity.number = number;
    }

    /*
     * Queues the passed message in ReadSms.
     */
    public static void addMessage(View view) {
        Intent intent = new Intent(instance, ReadSms.class);
        intent.putExtra("message", message);
        intent.putExtra("time", time);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        // czytaj false tells ReadSms only to queue the message, while readMessage sends true.
        intent.putExtra("czytaj", false);
        instance.startService(intent);
    }

    /*
     * Makes ReadSms read its queue aloud.
     */
    public static void readMessage(View view) {
        Intent intent = new Intent(instance, ReadSms.class);
        // Carries no message extras, only the read flag.
        intent.putExtra("czytaj", true);
        instance.startService(intent);
    }

    public static void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, instance.getString(R.string.speech_prompt));
        instance.startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first, best recognition candidate counts. It matches after lowercasing and
            // by substring, so an answer such as "yes please" also triggers reading.
            if (result != null && result.get(0).toLowerCase().contains(getString(R.string.yes)))
                readMessage(null);
        }
    }
}
