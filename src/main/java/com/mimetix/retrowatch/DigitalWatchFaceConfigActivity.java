/*
 * Lets the user pick a watch-face setting, either with a button handler or by speaking, and passes
 * it to the watch face service as a broadcast with action "com.mimetix.retrowatch" and a "type"
 * extra. Each button handler calls send with a fixed type string, and the activity closes after
 * one choice. The speech path first starts the system recognizer. On a successful result,
 * onActivityResult broadcasts type "text" and puts the recognized phrase in a "text" extra.
 */
package com.mimetix.retrowatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class DigitalWatchFaceConfigActivity extends Activity {
    private final static String TAG = "Retro Watch";
    static final String PATH = "/watch_face_config/Digital";
    private static final int SPEECH_REQUEST_CODE = 0;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_config);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The receiver in DigitalWatchFaceService turns the type string into a setting. finish closes
     * the screen, so each visit applies exactly one choice.
     */
    public void send(String type) {
        Intent intent = new Intent();
        intent.setAction("com.mimetix.retrowatch");
        intent.putExtra("type", type);
        sendBroadcast(intent);
        finish();
    }

    public void time12(View view) {
        send("time12");
    }

    public void time24(View view) {
        send("time24");
    }

    public void selectGreen(View view) {
        send("green");
    }

    public void selectAmber(View view) {
        send("amber");
    }

    public void selectRed(View view) {
        send("red");
    }

    public void selectWhite(View view) {
        send("white");
    }

    /**
     * Reached from the layout like the other handlers; the text is not sent from here but later
     * from onActivityResult once recognition finishes.
     */
    public void setText(View view) {
        displaySpeechRecognizer();
    }

    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The request code is checked in onActivityResult so that only this recognizer result is
        // handled there.
        startActivityForResult(intent, SPEECH_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled recognition or any other request sends nothing and leaves the activity open.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognized phrase is used as the caption.
            String spokenText = results.get(0);

            Intent intent = new Intent();
            intent.setAction("com.mimetix.retrowatch");
            intent.putExtra("type", "text");
            intent.putExtra("text", spokenText);
            sendBroadcast(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
