package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (not served; its models run only on Android). It finds at
 * most one face: the box around the frame's lit pixels (luma 80 or more) on a dark ground, if it
 * is at least minFaceSize of the frame's width. It measures no pose or expression: the face is
 * reported frontal, eyes open, not smiling, with its landmarks at a face's usual proportions (the
 * subject's left eye on the image's right, as ML Kit reports it).
 */
public final class FaceDetector implements AutoCloseable {
    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Task.forException(new IllegalStateException("detector is closed"));
        Bitmap bitmap = image.getBitmapInternal();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int luma = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
                if (luma >= 80) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right > left && right - left >= options.minFaceSize * w) {
            Rect box = new Rect(left, top, right, bottom);
            float bw = box.width(), bh = box.height();
            List<FaceLandmark> marks = options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL
                    ? Arrays.asList(
                    new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(left + 0.7f * bw, top + 0.4f * bh)),
                    new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(left + 0.3f * bw, top + 0.4f * bh)),
                    new FaceLandmark(FaceLandmark.NOSE_BASE, new PointF(box.exactCenterX(), top + 0.65f * bh)),
                    new FaceLandmark(FaceLandmark.MOUTH_BOTTOM, new PointF(box.exactCenterX(), top + 0.85f * bh)))
                    : new ArrayList<>();
            boolean classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            faces.add(new Face(box, marks, classify ? 1f : null, classify ? 1f : null, classify ? 0f : null, 0f, 0f, 0f));
        }
        return Task.forResult(faces);
    }

    @Override
    public void close() {
        closed = true;
    }
}
