/*
 * Paints a still bitmap, scaled by one factor so that all of it fits, from the view's top-left
 * corner. It then outlines each detected face in green, using the same factor. setContent stores
 * both and asks for a redraw. Nothing is painted until a bitmap with a nonzero size is set.
 */
package com.lannodor.identify.vision.patch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.face.Face;

/**
 * Shows a still picture, fitted to the view, with a box around each face found in it.
 */
public class FaceView extends View {

    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private SparseArray<Face> faces;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
    }

    public void setContent(Bitmap bitmap, SparseArray<Face> faces) {
        this.bitmap = bitmap;
        this.faces = faces;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also prevents dividing by a zero bitmap dimension in the scale below.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        // A 1080x1600 view and a 2000x3000 bitmap give min(0.54, 0.533) = 0.533, so the height
        // fills the view and the drawn width is 1066.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        canvas.drawBitmap(bitmap, null,
                new Rect(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale)), null);
        // faces must be non-null whenever a bitmap is set, because it is read without a check.
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.valueAt(i);
            // Face positions are in bitmap pixels, so multiplying by scale lands them on the drawn
            // image; no offset is added because the image is drawn at the origin.
            float x = face.getPosition().x * scale;
            float y = face.getPosition().y * scale;
            canvas.drawRect(x, y, x + face.getWidth() * scale, y + face.getHeight() * scale, paint);
        }
    }
}
