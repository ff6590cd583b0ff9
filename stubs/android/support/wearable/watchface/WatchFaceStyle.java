/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry reachable here
 * serves: the style a face asks of the watch's system, which this host takes and leaves aside.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        /**
         * Builds an empty style that keeps none of the settings given, unlike the library's
         * builder.
         */
        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
