/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry reachable
 * here serves. It plays the watch's screen: invalidate() draws a frame of the size that
 * onSurfaceChanged gave through onDraw into a bitmap, which getFrame() hands to the host.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private Bitmap frame;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Draws at once into this stub's bitmap, while the library's engine schedules its draw
         * onto the surface.
         */
        public void invalidate() {
            if (frame != null) {
                onDraw(new Canvas(frame), new Rect(0, 0, frame.getWidth(), frame.getHeight()));
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public Bitmap getFrame() {
            return frame;
        }
    }
}
