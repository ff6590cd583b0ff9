/*
 * Draws a digital clock on a black background in one of four colour schemes, in 12- or 24-hour
 * form, with a date line and an optional spoken caption or logo. The settings live in static
 * fields. onCreate loads them from SharedPreferences, and configReceiver updates and saves them
 * when the config activity broadcasts a choice. The receiver raises configChanged, and the next
 * onDraw calls Engine.setMode to rebuild the colours and the logo bitmaps. While the face is
 * visible and interactive, the Engine redraws through a Handler loop; otherwise it redraws from
 * onTimeTick. Ambient and mute modes change paint colours and alpha and hide the seconds.
 */
package com.mimetix.retrowatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DigitalWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "Retro Watch";

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 500;

    /**
     * Update rate in milliseconds for mute mode. We update every minute.
     */
    private static final long MUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Set from an asset in Engine.onCreate and given to every paint.
     */
    private static Typeface TYPEFACE;

    private enum ColorMode {
        green, amber, red, white
    }

    /**
     * These statics are shared between the service's receiver and the engine's drawing code.
     * configChanged is the hand-off flag that tells onDraw to reapply them.
     */
    private static ColorMode colorMode = ColorMode.green;
    private static String text = "";
    private static boolean time24 = false;
    private static boolean configChanged = false;
    private SharedPreferences pref;

    @Override
    public void onCreate() {
        super.onCreate();
        // If reading fails, only text is reset. time24 and colorMode keep whatever values they
        // held before.
        try {
            pref = getSharedPreferences("invaderswatch", Context.MODE_PRIVATE);

            time24 = pref.getBoolean("time24", false);
            text = pref.getString("text", "");
            String color = pref.getString("color", ColorMode.green.toString());
            // A stored string that isn't one of the four names gives null, which falls back to
            // green.
            ColorMode cm = getColorMode(color);
            if (cm != null) {
                colorMode = cm;
            } else {
                colorMode = ColorMode.green;
            }
        }catch (Exception ex) {
            text = "";
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mimetix.retrowatch");
        // Stays registered for the service's lifetime and is removed in onDestroy.
        registerReceiver(configReceiver, intentFilter);
        Log.d(TAG, "Register configuration receiver.");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Unregister configuration receiver.");
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mimetix.retrowatch")) {
                String type = intent.getStringExtra("type");
                if (type.equals("time12")) {
                    time24 = false;
                } else if (type.equals("time24")) {
                    time24 = true;
                } else if (type.equals("white")) {
                    colorMode = ColorMode.white;
                } else if (type.equals("amber")) {
                    colorMode = ColorMode.amber;
                } else if (type.equals("red")) {
                    colorMode = ColorMode.red;
                } else if (type.equals("green")) {
                    colorMode = ColorMode.green;
                } else {
                    // A type that matches none of the names above, such as "text" from the speech
                    // path, stores the "text" extra as the caption.
                    ColorMode cm = getColorMode(type);
                    if (cm != null) {
                        colorMode = cm;
                    } else {
                        text = intent.getStringExtra("text");
                    }
                }
                // The engine reads this flag on its next draw instead of being called directly
                // from here.
                configChanged = true;
                try {
                    // All three settings are written on every broadcast, so the stored values
                    // mirror the static fields. commit writes them synchronously.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("time24", time24);
                    editor.putString("text", text);
                    if (colorMode == ColorMode.white) {
                        editor.putString("color", "white");
                    } else if (colorMode == ColorMode.amber) {
                        editor.putString("color", "amber");
                    } else if (colorMode == ColorMode.red) {
                        editor.putString("color", "red");
                    } else {
                        editor.putString("color", "green");
                    }
                    editor.commit();

                }catch (Exception ex) {}
            }
        }
    };

    /**
     * Matches only the exact lowercase names. Anything else returns null, and the caller chooses
     * the fallback.
     */
    public ColorMode getColorMode(String color) {
        ColorMode result;
        if (color.equals("white")) {
            result = ColorMode.white;
        } else if (color.equals("red")) {
            result = ColorMode.red;
        } else if (color.equals("amber")) {
            result = ColorMode.amber;
        } else if (color.equals("green")) {
            result = ColorMode.green;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Decodes the drawable at full size, then scales it with filtering to exactly width × height
     * pixels.
     */
    private final Bitmap getBitmap(int drawable, int width, int height) {
        return Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), drawable), width, height, true);
    }


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds the paints and layout sizes for one drawing surface. onApplyWindowInsets sets the
     * sizes, setMode and the ambient and mute callbacks set colours and alpha, and onDraw lays the
     * digits out left to right.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        static final int MSG_UPDATE_TIME = 0;

        /**
         * How often {@link #updateTimeHandler} ticks in milliseconds.
         */
        long userUpdateRateMs = NORMAL_UPDATE_RATE_MS;

        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler updateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        // Rescheduling stops once the face is hidden or in ambient mode;
                        // updateTimer restarts the loop later.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns each tick to a multiple of the rate. With 500 ms and a time
                            // of 1234 ms, 1234 % 500 = 234, so the delay is 266 and the next tick
                            // lands at 1500, in step with the half-second colon blink.
                            long delayMs = userUpdateRateMs - (timeMs % userUpdateRateMs);
                            updateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Filled by setMode. In ambient mode the hour and minute paints switch to dateDigitsColor.
         */
        int dateDigitsColor;
        int hourDigitsColor;
        int minuteDigitsColor;
        int secondDigitsColor;

        Time currentTime;

        static final String COLON_STRING = ":";

        Paint textPaint;
        Paint datePaint;
        Paint hourPaint;
        Paint minutePaint;
        Paint secondPaint;
        Paint ampmPaint;
        Paint colonPaint;
        float colonWidth;

        boolean lowBitAmbient;
        boolean mute;

        String amString;
        String pmString;
        boolean registeredTimeZoneReceiver = false;
        float yOffset;
        float dateSize;
        float textSize;
        float digitSize;
        float amPmSize;
        /**
         * Alpha used on the hour, minute, colon and AM/PM paints while in mute mode, compared with
         * fully opaque normally.
         */
        static final int MUTE_ALPHA = 100;
        static final int NORMAL_ALPHA = 255;
        /**
         * Non-null only when the caption selects the logo; onDraw checks these to choose its
         * layout.
         */
        Bitmap logoBitmap = null;
        Bitmap dimBitmap = null;
        int logoWidth;
        int logoHeight;
        boolean shouldDrawColons;
        boolean isRound;
        String date = "";

        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the time to the zone named in the broadcast, so the next draw shows local
                // time.
                currentTime.clear(intent.getStringExtra("time-zone"));
                currentTime.setToNow();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            TYPEFACE = Typeface.createFromAsset(getAssets(), "printchar.ttf");

            setWatchFaceStyle(new WatchFaceStyle.Builder(DigitalWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            datePaint = new Paint();
            datePaint.setTextAlign(Paint.Align.CENTER);
            datePaint.setTypeface(TYPEFACE);

            textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(TYPEFACE);

            hourPaint = new Paint();
            hourPaint.setTypeface(TYPEFACE);
            minutePaint = new Paint();
            minutePaint.setTypeface(TYPEFACE);
            secondPaint = new Paint();
            // secondDigitsColor is still 0 at this point; setMode below assigns the real colour.
            secondPaint.setColor(secondDigitsColor);
            secondPaint.setTypeface(TYPEFACE);
            ampmPaint = new Paint();
            ampmPaint.setTypeface(TYPEFACE);
            colonPaint = new Paint();
            colonPaint.setTypeface(TYPEFACE);

            // Must run after the paints exist, because setMode sets their colours.
            setMode();
            currentTime = new Time();
        }

        public void setMode() {
            // Shows the logo when the caption is "apple" in any letter case, or exactly "苹果"; the
            // bitmaps are scaled to 64 × 74 px.
            if (text.toLowerCase().equals("apple")|| text.equals("苹果")) {
                logoWidth = 64;
                logoHeight = 74;
                logoBitmap = getBitmap(R.drawable.apple, logoWidth, logoHeight);
                dimBitmap = getBitmap(R.drawable.apple_dim, logoWidth, logoHeight);
            } else {
                logoBitmap = null;
                dimBitmap = null;
            }
            Resources resources = DigitalWatchFaceService.this.getResources();
            amString = resources.getString(R.string.digital_am);
            pmString = resources.getString(R.string.digital_pm);

            // Any colour mode other than amber, green or red falls through to the white scheme,
            // which uses fixed colours rather than resources.
            if (colorMode == ColorMode.amber) {
                hourDigitsColor = resources.getColor(R.color.amber_hour);
                minuteDigitsColor = resources.getColor(R.color.amber_minute);
                secondDigitsColor = resources.getColor(R.color.amber_second);
                dateDigitsColor = resources.getColor(R.color.amber_date);

                ampmPaint.setColor(resources.getColor(R.color.amber_am_pm));
                colonPaint.setColor(resources.getColor(R.color.amber_colons));
            } else if (colorMode == ColorMode.green) {
                hourDigitsColor = resources.getColor(R.color.green_hour);
                minuteDigitsColor = resources.getColor(R.color.green_minute);
                secondDigitsColor = resources.getColor(R.color.green_second);
                dateDigitsColor = resources.getColor(R.color.green_date);

                ampmPaint.setColor(resources.getColor(R.color.green_am_pm));
                colonPaint.setColor(resources.getColor(R.color.green_colons));
            } else if (colorMode == ColorMode.red) {
                hourDigitsColor = resources.getColor(R.color.red_hour);
                minuteDigitsColor = resources.getColor(R.color.red_minute);
                secondDigitsColor = resources.getColor(R.color.red_second);
                dateDigitsColor = resources.getColor(R.color.red_date);

                ampmPaint.setColor(resources.getColor(R.color.red_am_pm));
                colonPaint.setColor(resources.getColor(R.color.red_colons));
            } else {
                hourDigitsColor = Color.WHITE;
                minuteDigitsColor = Color.WHITE;
                secondDigitsColor = Color.LTGRAY;
                dateDigitsColor = Color.LTGRAY;
                ampmPaint.setColor(Color.GRAY);
                colonPaint.setColor(Color.GRAY);
            }
            // setColor resets the alpha, so the mute dimming is applied again.
            ampmPaint.setAlpha(mute ? MUTE_ALPHA : NORMAL_ALPHA);
            colonPaint.setAlpha(mute ? MUTE_ALPHA : NORMAL_ALPHA);
            // The four digit and date colours are kept in fields so onAmbientModeChanged can
            // switch between them. Seconds aren't drawn in ambient mode.
            datePaint.setColor(dateDigitsColor);
            // Chooses between the scheme colour and the date colour according to the current
            // ambient state.
            adjustPaintColorToCurrentMode(hourPaint, hourDigitsColor, dateDigitsColor);
            adjustPaintColorToCurrentMode(minutePaint, minuteDigitsColor, dateDigitsColor);
            secondPaint.setColor(secondDigitsColor);

        }

        @Override
        public void onDestroy() {
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                // Reapplies the device's default zone when the face becomes visible again. The
                // time-zone receiver only covers changes that happen while it is visible.
                currentTime.clear(TimeZone.getDefault().getID());
                currentTime.setToNow();
                // The pattern gives the abbreviated month, the day of the month padded with a
                // space, and the abbreviated weekday.
                date = currentTime.format("%b %e %a");
            } else {
                unregisterReceiver();
            }

            updateTimer();
        }

        private void registerReceiver() {
            // The flag keeps registration balanced, so the receiver is never registered twice or
            // unregistered when it isn't registered.
            if (registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DigitalWatchFaceService.this.registerReceiver(timeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!registeredTimeZoneReceiver) {
                return;
            }
            registeredTimeZoneReceiver = false;
            DigitalWatchFaceService.this.unregisterReceiver(timeZoneReceiver);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Load resources that have alternate values for round watches.
            Resources resources = DigitalWatchFaceService.this.getResources();
            isRound = insets.isRound();
            // Round screens use a different vertical baseline for the clock line.
            yOffset = resources.getDimension(isRound
                    ? R.dimen.y_offset_round : R.dimen.y_offset);
            digitSize = resources.getDimension(R.dimen.digit_size);
            amPmSize = resources.getDimension(R.dimen.am_pm_size);
            dateSize = resources.getDimension(R.dimen.date_size);
            textSize = resources.getDimension(R.dimen.text_size);
            textPaint.setTextSize(textSize);
            datePaint.setTextSize(dateSize);
            hourPaint.setTextSize(digitSize);
            minutePaint.setTextSize(digitSize);
            // The seconds share the small AM/PM size, because the two never appear together.
            secondPaint.setTextSize(amPmSize);
            ampmPaint.setTextSize(amPmSize);
            colonPaint.setTextSize(digitSize);

            // Cached for onDraw, which steps x by this width. It must be measured after colonPaint
            // gets its text size.
            colonWidth = colonPaint.measureText(COLON_STRING);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            hourPaint.setTypeface(TYPEFACE);

            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the Handler loop is stopped, so this once-a-minute tick is what
            // redraws.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            adjustPaintColorToCurrentMode(hourPaint, hourDigitsColor, dateDigitsColor);
            adjustPaintColorToCurrentMode(minutePaint, minuteDigitsColor, dateDigitsColor);
            // The seconds paint is adjusted too, even though the seconds are only drawn when
            // interactive.
            adjustPaintColorToCurrentMode(secondPaint, secondDigitsColor, dateDigitsColor);

            invalidate();
            // Stops the Handler loop when entering ambient mode and restarts it when leaving.
            updateTimer();
        }

        private void adjustPaintColorToCurrentMode(Paint paint, int interactiveColor, int ambientColor) {
            // setColor also sets the alpha, so the current (mute) alpha is put back.
            int alpha = paint.getAlpha();
            paint.setColor(isInAmbientMode() ? ambientColor : interactiveColor);
            paint.setAlpha(alpha);
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the "none" interruption filter counts as mute. It also slows the interactive
            // tick to once a minute.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            /* Dim display in mute mode. */
            setInteractiveUpdateRateMs(inMuteMode ? MUTE_UPDATE_RATE_MS : NORMAL_UPDATE_RATE_MS);
            // Alpha changes only on a real transition. The seconds paint is left alone because the
            // seconds aren't drawn in mute mode.
            if (mute != inMuteMode) {
                mute = inMuteMode;
                int alpha = inMuteMode ? MUTE_ALPHA : NORMAL_ALPHA;
                hourPaint.setAlpha(alpha);
                minutePaint.setAlpha(alpha);
                colonPaint.setAlpha(alpha);
                ampmPaint.setAlpha(alpha);
                invalidate();
            }
        }

        public void setInteractiveUpdateRateMs(long updateRateMs) {
            // An unchanged rate does nothing. Otherwise updateTimer clears the pending tick and
            // sends a new one, so the new rate takes effect at once.
            if (updateRateMs == userUpdateRateMs) {
                return;
            }
            userUpdateRateMs = updateRateMs;

            // Stop and (potentially) start our timer to pick up the new rate.
            if (shouldTimerBeRunning()) {
                updateTimer();
            }
        }

        private void updatePaintIfInteractive(Paint paint, int interactiveColor) {
            if (!isInAmbientMode() && paint != null) {
                paint.setColor(interactiveColor);
            }
        }

        private String formatTwoDigitNumber(int number) {
            return String.format("%02d", number);
        }

        /**
         * Maps 0 to 12, 13 to 1, and 12 to 12.
         */
        private int convertTo12Hour(int hour) {
            int r = hour % 12;
            return (r == 0 ? 12 : r);
        }

        private String getAmPmString(int hour) {
            // Hours 0 to 11 are AM; hours 12 to 23 are PM.
            return (hour < 12 ? amString : pmString);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            int width = bounds.width();
            int height = bounds.height();

            // Applies settings that configReceiver changed since the last frame.
            if (configChanged) {
                configChanged = false;
                this.setMode();
            }

            // Show colons for the first half of each second so the colons blink on when the time
            // updates.
            currentTime.setToNow();
            // Rebuilt on every frame so the date turns over at midnight.
            date = currentTime.format("%b %e %a");
            // For example, at 1730 ms 1730 % 1000 = 730, which is not below 500, so the blinking
            // colons are hidden for that frame.
            shouldDrawColons = (System.currentTimeMillis() % 1000) < 500;

            if (isInAmbientMode()) {
                canvas.drawColor(Color.BLACK);

                if (dimBitmap != null) {
                    // The logo is centred horizontally, with its bottom edge 40 px above the
                    // bottom of the screen.
                    canvas.drawBitmap(dimBitmap, (width-logoWidth)/2, height-40-logoHeight, null);
                }

            } else {
                canvas.drawColor(Color.BLACK);

                // With the logo shown, the date moves to 50 px below the clock line and the
                // caption text itself isn't drawn. Without a logo, the date sits at three-quarters
                // height unless a caption takes that place.
                if (logoBitmap != null) {
                    canvas.drawText(date, width/2, yOffset+50, datePaint);
                    canvas.drawBitmap(logoBitmap, (width-logoWidth)/2, height-40-logoHeight, null);
                } else {
                    if (text.length() == 0) {
                        canvas.drawText(date, width/2, height-(height/4), datePaint);
                    } else {
                        canvas.drawText(date, width / 2, yOffset + 50, datePaint);
                        canvas.drawText(text, width / 2, height - (height / 4), datePaint);
                    }
                }
            }


            // Left margin: integer division of the width by 9 on round screens or by 32 on square
            // ones. For example, a 320 px round screen gives 35.
            float x = isRound ? width / 9 : width / 32;
            String hourString = String.valueOf(time24 ?
                    currentTime.hour : convertTo12Hour(currentTime.hour));
            // A single-digit hour is padded to "07" in 24-hour mode. In 12-hour mode it is instead
            // shifted right by half a digit size.
            if (hourString.length() == 1) {
                if (time24) {
                    hourString = "0"+hourString;
                } else {
                    x += digitSize / 2;
                }
            }
            canvas.drawText(hourString, x, yOffset, hourPaint);

            x += hourPaint.measureText(hourString);
            // The first colon stays steady in ambient or mute mode and blinks otherwise.
            if (isInAmbientMode() || mute || shouldDrawColons) {
                canvas.drawText(COLON_STRING, x, yOffset, colonPaint);
            }

            x += colonWidth;
            String minuteString = formatTwoDigitNumber(currentTime.minute);
            canvas.drawText(minuteString, x, yOffset, minutePaint);

            x += minutePaint.measureText(minuteString);
            // In ambient or mute mode the seconds are dropped, and in 12-hour mode AM/PM follows
            // the minutes after a colon-wide gap. Interactive mode instead shows a blinking colon
            // and the seconds, with no AM/PM.
            if (isInAmbientMode() || mute) {
                if (!time24) {
                    x += colonWidth;
                    canvas.drawText(getAmPmString(currentTime.hour), x, yOffset, ampmPaint);
                }
            } else {
                if (shouldDrawColons) {
                    canvas.drawText(COLON_STRING, x, yOffset, colonPaint);
                }
                x += colonWidth;
                canvas.drawText(formatTwoDigitNumber(currentTime.second), x, yOffset, secondPaint);
            }

        }

        /**
         * Starts the {@link #updateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Clearing first guarantees at most one pending tick, so repeated calls never start
            // parallel loops.
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                updateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #updateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }
    }
}
