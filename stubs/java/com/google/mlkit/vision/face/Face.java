package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

/** Stand-in for ML Kit's Face (ML Kit face detection is not served). */
public final class Face {
    private final Rect boundingBox;
    private final List<FaceLandmark> landmarks;
    private final Float leftEyeOpen, rightEyeOpen, smiling;
    private final float eulerX, eulerY, eulerZ;

    public Face(Rect boundingBox, List<FaceLandmark> landmarks, Float leftEyeOpen, Float rightEyeOpen,
                Float smiling, float eulerX, float eulerY, float eulerZ) {
        this.boundingBox = boundingBox;
        this.landmarks = landmarks;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public FaceLandmark getLandmark(int type) {
        for (FaceLandmark l : landmarks) if (l.getLandmarkType() == type) return l;
        return null;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public Float getSmilingProbability() {
        return smiling;
    }

    public float getHeadEulerAngleX() {
        return eulerX;
    }

    public float getHeadEulerAngleY() {
        return eulerY;
    }

    public float getHeadEulerAngleZ() {
        return eulerZ;
    }
}
