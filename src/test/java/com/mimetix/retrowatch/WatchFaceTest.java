/*
 * Checks the digital face by driving its engine the way the watch's system does and reading back
 * what one frame drew, through Robolectric's canvas shadow. Settings reach the face in two ways.
 * One is com.mimetix.retrowatch broadcasts, sent directly or through the configuration activity.
 * The other is the invaderswatch shared preferences, which the face loads when its engine starts.
 * Every case begins at 13:05:07.200 UTC on a fixed day and is moved on by at(), and timing is read
 * from the main looper's next scheduled task.
 */
package com.mimetix.retrowatch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** What the watch face and its configuration screen do, run as the watch's system runs them. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceTest {
    /**
     * Size of both the bitmap and the onDraw bounds; expected positions derive from it with
     * integer division, e.g. SIZE * 3 / 4 = 240.
     */
    private static final int SIZE = 320;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private CanvasWatchFaceService.Engine engine;
    private Canvas canvas;

    @Before
    public void setUp() {
        // Fixes the zone so the UTC instants below give the same wall-clock time on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The .200 fraction puts the next half-second redraw 300 ms away, which the timing checks
        // rely on.
        at("2030-01-01T13:05:07.200Z");
    }

    private void at(String instant) {
        SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli());
    }

    /**
     * Never calls onSurfaceChanged, so the engine has no frame bitmap and its own invalidate draws
     * nothing; calling it again makes a new engine that reloads the saved settings.
     */
    private void startFace(boolean round) {
        engine = (CanvasWatchFaceService.Engine)
                Robolectric.setupService(DigitalWatchFaceService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onVisibilityChanged(true);
    }

    /** Draws one frame and returns the texts it wrote, in order. */
    private List<TextHistoryEvent> draw() {
        canvas = new Canvas(Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888));
        engine.onDraw(canvas, new Rect(0, 0, SIZE, SIZE));
        ShadowCanvas shadow = shadowOf(canvas);
        List<TextHistoryEvent> events = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            events.add(shadow.getDrawnTextEvent(i));
        }
        return events;
    }

    /**
     * Draws a new frame on each call, so it reflects the clock and settings as they are at that
     * moment.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextHistoryEvent event : draw()) {
            texts.add(event.text);
        }
        return texts;
    }

    /**
     * Matches by resource name in the canvas description, so drewLogo with apple is true for
     * apple_dim as well; checks that must tell them apart test both.
     */
    private boolean drewLogo(String name) {
        return shadowOf(canvas).getDescription().contains("drawable/" + name);
    }

    private int color(int id) {
        return app.getResources().getColor(id, null);
    }

    private float dimen(int id) {
        return app.getResources().getDimension(id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("invaderswatch", Context.MODE_PRIVATE);
    }

    private Activity openConfig() {
        return Robolectric.buildActivity(DigitalWatchFaceConfigActivity.class).setup().get();
    }

    /**
     * Idling after the click delivers whatever broadcast the activity sent before the face is
     * drawn.
     */
    private void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        looper.idle();
    }

    /**
     * Asks for speech recognition through the voice button and answers with the given code and
     * candidates, most likely first, then delivers any resulting broadcast.
     */
    private void speak(Activity activity, int resultCode, String... results) {
        click(activity, R.id.setText);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        Intent data = new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList(results)));
        shadowOf(activity).receiveResult(started, resultCode, data);
        looper.idle();
    }

    /**
     * Counts the frames drawn into the engine's own bitmap by its draw color entries, one per
     * frame; split gives one piece more than there are matches, so two matches give 2.
     */
    private int frames() {
        return shadowOf(engine.getFrame()).getDescription().split("draw color").length - 1;
    }

    private int timeZoneReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED))
                .size();
    }

    @Test
    public void showsTheTimeInGreenWithTheDateAtTheBottom() {
        startFace(true);
        List<TextHistoryEvent> frame = draw();

        // The day is space-padded to two characters, the 12-hour hour has no leading zero, and the
        // texts run date, hour, colon, minutes, colon, seconds.
        assertEquals(asList("Jan  1 Tue", "1", ":", "05", ":", "07"), texts());
        assertEquals(SIZE * 3 / 4, frame.get(0).y, 0);
        // A one-digit hour starts half the digit size right of the round margin, 35 + digit_size /
        // 2; the two-digit 07 later starts at 35 itself.
        assertEquals(SIZE / 9 + dimen(R.dimen.digit_size) / 2, frame.get(1).x, 0);
        assertEquals(color(R.color.green_hour), frame.get(1).paint.getColor());
        assertEquals(color(R.color.green_second), frame.get(5).paint.getColor());
        assertEquals(dimen(R.dimen.am_pm_size), frame.get(5).paint.getTextSize(), 0);
        assertEquals("printchar.ttf", shadowOf(frame.get(1).paint.getTypeface())
                .getFontDescription().getFamilyName());

        at("2030-01-02T00:00:01Z");
        assertEquals("Jan  2 Wed", texts().get(0));
    }

    @Test
    public void hoursFollowTheTwelveAndTwentyFourHourRules() {
        startFace(true);
        // Ambient mode drops the date and seconds, so the checks below see hour, colon, minutes
        // and AM/PM: midnight and noon both show 12.
        engine.onAmbientModeChanged(true);
        at("2030-01-02T00:05:00Z");
        assertEquals(asList("12", ":", "05", "AM"), texts());
        at("2030-01-02T07:05:00Z");
        assertEquals(asList("7", ":", "05", "AM"), texts());
        at("2030-01-02T12:05:00Z");
        assertEquals(asList("12", ":", "05", "PM"), texts());

        // The time24 type switches the face to 24 hours, with the hour zero-padded and the AM/PM
        // text dropped, which leaves three texts.
        app.sendBroadcast(new Intent("com.mimetix.retrowatch").putExtra("type", "time24"));
        looper.idle();
        at("2030-01-03T07:05:00Z");
        List<TextHistoryEvent> frame = draw();
        assertEquals("07", frame.get(0).text);
        assertEquals(SIZE / 9, frame.get(0).x, 0);
        assertEquals(3, frame.size());
    }

    @Test
    public void redrawsEveryHalfSecondWhileVisibleAndInteractive() {
        startFace(true);
        // Only now does the engine get a frame bitmap, so the draws it makes itself start counting
        // in frames().
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, SIZE, SIZE);
        looper.idle();
        assertEquals(1, frames());
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 300),
                looper.getNextScheduledTaskTime());

        // Over 1300 ms the face redraws at 07.500, 08.000 and 08.500, three more frames, and then
        // schedules the next half second, 500 ms on.
        looper.idleFor(Duration.ofMillis(1300));
        assertEquals(4, frames());
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 500),
                looper.getNextScheduledTaskTime());

        // While hidden, the face schedules nothing, yet onTimeTick still draws one frame.
        engine.onVisibilityChanged(false);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(4, frames());
        engine.onTimeTick();
        assertEquals(5, frames());

        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        looper.idleFor(Duration.ofSeconds(2));
        // Here Duration.ZERO means no task is pending: ambient mode runs no redraw timer.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void roundAndSquareScreensTakeTheirOffsetsAndMargins() {
        startFace(true);
        TextHistoryEvent hour = draw().get(1);
        // Round screens place the digits at y_offset_round; square ones use y_offset and the
        // smaller margin SIZE / 32 = 10.
        assertEquals(dimen(R.dimen.y_offset_round), hour.y, 0);
        assertEquals(dimen(R.dimen.digit_size), hour.paint.getTextSize(), 0);

        startFace(false);
        List<TextHistoryEvent> frame = draw();
        assertEquals(dimen(R.dimen.date_size), frame.get(0).paint.getTextSize(), 0);
        assertEquals(dimen(R.dimen.y_offset), frame.get(1).y, 0);
        assertEquals(SIZE / 32 + dimen(R.dimen.digit_size) / 2, frame.get(1).x, 0);
    }

    @Test
    public void ambientModeDimsTheDigitsAndDropsTheSeconds() {
        prefs().edit().putString("text", "apple").commit();
        startFace(true);
        engine.onAmbientModeChanged(true);
        List<TextHistoryEvent> frame = draw();
        assertEquals(asList("1", ":", "05", "PM"), texts());
        // With no date drawn, index 0 is the hour; ambient digits take the dimmer green_date
        // colour.
        assertEquals(color(R.color.green_date), frame.get(0).paint.getColor());
        assertEquals(color(R.color.green_date), frame.get(2).paint.getColor());
        assertTrue(drewLogo("apple_dim"));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        engine.onAmbientModeChanged(false);
        frame = draw();
        assertEquals(asList("Jan  1 Tue", "1", ":", "05", ":", "07"), texts());
        assertEquals(color(R.color.green_hour), frame.get(1).paint.getColor());
        assertEquals(color(R.color.green_second), frame.get(5).paint.getColor());
        assertTrue(drewLogo("apple") && !drewLogo("apple_dim"));
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void muteModeDimsAndSlowsTheFaceUntilItEnds() {
        startFace(true);
        // The .700 fraction lies in the second half of the second, where the colons are hidden
        // once the face runs at full rate again.
        at("2030-01-01T13:05:07.700Z");
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        looper.idle();
        List<TextHistoryEvent> frame = draw();
        // Mute mode keeps the colons, swaps the seconds for PM and draws the four time texts at
        // alpha 100.
        assertEquals(asList("Jan  1 Tue", "1", ":", "05", "PM"), texts());
        for (TextHistoryEvent event : frame.subList(1, 5)) {
            assertEquals(100, event.paint.getAlpha());
        }
        // It redraws only at the next minute: from 13:05:07.700 to 13:06:00.000 is 52300 ms.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 52300),
                looper.getNextScheduledTaskTime());

        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE + 1);
        looper.idle();
        frame = draw();
        // Any other filter ends mute mode: full alpha and the seconds come back, the colons blink
        // off at .700, and the next redraw is 300 ms away, at 08.000.
        assertEquals(asList("Jan  1 Tue", "1", "05", "07"), texts());
        assertEquals(255, frame.get(1).paint.getAlpha());
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 300),
                looper.getNextScheduledTaskTime());
    }

    @Test
    public void followsATimeZoneChangeOnlyWhileVisible() {
        startFace(true);
        engine.onVisibilityChanged(true);
        assertEquals(1, timeZoneReceivers());
        // The face takes the zone from the broadcast's extra: 13:05 UTC is 22:05 in Tokyo, shown
        // as 10 on the 12-hour face.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Asia/Tokyo"));
        looper.idle();
        assertEquals("10", texts().get(1));

        engine.onVisibilityChanged(false);
        assertEquals(0, timeZoneReceivers());
    }

    @Test
    public void configScreenSwitchesToTwentyFourHoursAndCloses() {
        startFace(true);
        Activity activity = openConfig();
        click(activity, R.id.time24);
        assertTrue(activity.isFinishing());
        assertEquals("13", texts().get(1));
        assertTrue(prefs().getBoolean("time24", false));

        click(openConfig(), R.id.time12);
        assertEquals("1", texts().get(1));
        assertFalse(prefs().getBoolean("time24", true));
    }

    @Test
    public void configScreenSwitchesTheDigitColour() {
        startFace(true);
        Activity activity = openConfig();
        click(activity, R.id.selectAmber);
        assertTrue(activity.isFinishing());
        assertEquals(color(R.color.amber_hour), draw().get(1).paint.getColor());
        assertEquals("amber", prefs().getString("color", null));

        click(openConfig(), R.id.selectRed);
        assertEquals(color(R.color.red_minute), draw().get(3).paint.getColor());
        click(openConfig(), R.id.selectWhite);
        List<TextHistoryEvent> frame = draw();
        assertEquals(Color.WHITE, frame.get(1).paint.getColor());
        assertEquals(Color.LTGRAY, frame.get(5).paint.getColor());
        assertEquals("white", prefs().getString("color", null));
        click(openConfig(), R.id.selectGreen);
        assertEquals(color(R.color.green_hour), draw().get(1).paint.getColor());
    }

    @Test
    public void spokenTextShowsUnderTheTimeWithTheDateMovedUp() {
        startFace(true);
        Activity activity = openConfig();
        // Only the first, most likely result is kept; the text takes the date's baseline of 240
        // and the date moves to y_offset_round + 50.
        speak(activity, Activity.RESULT_OK, "hello watch", "hollow watch");
        assertTrue(activity.isFinishing());
        List<TextHistoryEvent> frame = draw();
        assertEquals(asList("Jan  1 Tue", "hello watch"), texts().subList(0, 2));
        assertEquals(dimen(R.dimen.y_offset_round) + 50, frame.get(0).y, 0);
        assertEquals(SIZE * 3 / 4, frame.get(1).y, 0);
        assertEquals("hello watch", prefs().getString("text", null));
        assertFalse(drewLogo("apple"));
    }

    @Test
    public void appleInAnyCaseOrInChineseShowsTheLogoInsteadOfTheText() {
        startFace(true);
        // Either word, in any letter case, swaps the spoken text for the logo, so the texts drawn
        // are the same as with no text at all.
        for (String word : asList("APPLE", "苹果")) {
            speak(openConfig(), Activity.RESULT_OK, word);
            assertEquals(asList("Jan  1 Tue", "1", ":", "05", ":", "07"), texts());
            assertTrue(drewLogo("apple"));
        }
    }

    @Test
    public void aCancelledRecognitionChangesNothing() {
        startFace(true);
        Activity activity = openConfig();
        // A cancelled result leaves the activity open and sends nothing, so the face keeps its
        // default.
        speak(activity, Activity.RESULT_CANCELED, "hello watch");
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals("Jan  1 Tue", texts().get(0));
    }

    @Test
    public void everyBroadcastSavesAllThreeSettingsAndUnknownTypesAreText() {
        startFace(true);
        // Every broadcast rewrites all three keys, so one that only sets time24 also stores the
        // current colour, green, and an empty text.
        app.sendBroadcast(new Intent("com.mimetix.retrowatch").putExtra("type", "time24"));
        looper.idle();
        assertEquals("green", prefs().getString("color", null));
        assertEquals("", prefs().getString("text", null));

        // A type the face does not know is taken as a text message: blue sets no colour, and the
        // text is drawn between the date and the hour.
        app.sendBroadcast(new Intent("com.mimetix.retrowatch").putExtra("type", "blue")
                .putExtra("text", "blue sky"));
        looper.idle();
        assertTrue(prefs().getBoolean("time24", false));
        assertEquals("green", prefs().getString("color", null));
        assertEquals("blue sky", prefs().getString("text", null));
        assertEquals(asList("Jan  1 Tue", "blue sky", "13"), texts().subList(0, 3));
    }

    @Test
    public void savedSettingsComeBackAndAnUnknownColourIsGreen() {
        // Saved settings are read when the engine starts; the amber hour sits at index 2 because
        // the text is drawn before it.
        prefs().edit().putBoolean("time24", true).putString("color", "amber")
                .putString("text", "hi").commit();
        startFace(true);
        List<TextHistoryEvent> frame = draw();
        assertEquals(asList("Jan  1 Tue", "hi", "13"), texts().subList(0, 3));
        assertEquals(color(R.color.amber_hour), frame.get(2).paint.getColor());

        prefs().edit().putString("color", "purple").commit();
        startFace(true);
        assertEquals(color(R.color.green_hour), draw().get(2).paint.getColor());
    }
}
