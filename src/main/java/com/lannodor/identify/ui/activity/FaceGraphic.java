/*
 * updateFace stores the latest face from the tracker and asks for a redraw. draw maps that face's
 * box from camera frame coordinates onto the overlay, then strokes it in green with its id above
 * it.
 */
package com.lannodor.identify.ui.activity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;
import com.lannodor.identify.vision.camara.GraphicOverlay;

/**
 * A box around one tracked face in the camera preview, with the face's id.
 */
class FaceGraphic extends GraphicOverlay.Graphic {

    private final Paint paint = new Paint();
    /**
     * volatile because updateFace can run on the detector's thread while draw runs on the UI
     * thread. draw reads it once into a local, so one frame uses one face.
     */
    private volatile Face face;
    private int faceId;

    FaceGraphic(GraphicOverlay overlay) {
        super(overlay);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setTextSize(40);
    }

    void setId(int id) {
        faceId = id;
    }

    void updateFace(Face face) {
        this.face = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Face face = this.face;
        if (face == null) {
            return;
        }
        // getPosition is the top-left corner, so adding half the size gives the center, e.g.
        // position (100, 200) with size 80×120 gives (140, 260) and half-sizes 40 and 60 before
        // scaling.
        float x = translateX(face.getPosition().x + face.getWidth() / 2);
        float y = translateY(face.getPosition().y + face.getHeight() / 2);
        float halfWidth = scaleX(face.getWidth() / 2);
        float halfHeight = scaleY(face.getHeight() / 2);
        canvas.drawRect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight, paint);
        // The label sits 10 pixels above the box's top edge.
        canvas.drawText("id: " + faceId, x - halfWidth, y - halfHeight - 10, paint);
    }
}
