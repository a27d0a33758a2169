package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetectorOptions (ML Kit face detection is not served). */
public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int landmarkMode, classificationMode;
    final float minFaceSize;

    FaceDetectorOptions(Builder b) {
        landmarkMode = b.landmarkMode;
        classificationMode = b.classificationMode;
        minFaceSize = b.minFaceSize;
    }

    public static class Builder {
        int landmarkMode = 1, classificationMode = 1;
        float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarkMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
