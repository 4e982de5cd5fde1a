/*
 * Keeps a set of graphics and paints them over a camera preview, converting preview-frame
 * coordinates to this view's pixels. add, remove and setCameraInfo change the shared state under
 * one lock and then call postInvalidate, so they can be called from a worker thread. onDraw takes
 * the same lock while it paints. Each Graphic keeps its overlay and reads the preview size and
 * camera facing from it to place itself. Until a nonzero preview size is set, coordinates pass
 * through unscaled.
 */
package com.lannodor.identify.vision.camara;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview, mapped from preview coordinates to this view's size.
 * Graphics are added and removed from the detector's thread.
 */
public class GraphicOverlay extends View {

    /**
     * Guards the graphics set, the preview size and the facing against onDraw running on the UI
     * thread while a worker thread changes them.
     */
    private final Object lock = new Object();
    /**
     * As a set, adding the same graphic twice keeps one copy, and the order in which graphics are
     * painted is not defined.
     */
    private final Set<Graphic> graphics = new HashSet<>();
    /**
     * These stay zero until setCameraInfo is called, and zero makes the translate and scale
     * methods return their input unchanged.
     */
    private int previewWidth, previewHeight;
    /**
     * Starts as the back camera, so translateX does not mirror until setCameraInfo reports a front
     * camera.
     */
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // postInvalidate, not invalidate, because callers may be off the UI thread; it is called
        // after the lock is released.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Iterating inside the lock stops a concurrent add or remove from changing the set
            // during the loop.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * One item drawn over the preview, such as a face.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Horizontal preview coordinate to view coordinate; the front camera's image is mirrored. */
        public float translateX(float x) {
            // With a 640-wide preview on a 1080-wide view, x=100 becomes 100*1080/640 = 168.75;
            // for the front camera it becomes 1080-168.75 = 911.25.
            float scaled = overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        /**
         * Widths are distances, not positions, so unlike translateX this never mirrors.
         */
        public float scaleX(float width) {
            return overlay.previewWidth == 0 ? width : width * overlay.getWidth() / overlay.previewWidth;
        }

        public float scaleY(float height) {
            return overlay.previewHeight == 0 ? height : height * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
