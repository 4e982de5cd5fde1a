package com.lannodor.identify.vision.patch;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Wraps a face detector so that a detector whose native parts are not available yet answers with
 * no faces instead of being asked to detect.
 */
public class SafeFaceDetector extends Detector<Face> {

    private final Detector<Face> delegate;

    public SafeFaceDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return delegate.isOperational() ? delegate.detect(frame) : new SparseArray<>();
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public boolean setFocus(int id) {
        return delegate.setFocus(id);
    }

    @Override
    public void release() {
        delegate.release();
    }
}
