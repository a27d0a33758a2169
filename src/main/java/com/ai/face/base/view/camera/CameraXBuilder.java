package com.ai.face.base.view.camera;

import java.io.Serializable;

/**
 * CameraX 相机配置：前/后摄像头、缩放、画面旋转、是否高分辨率
 */
public class CameraXBuilder implements Serializable {
    private final int cameraLensFacing; //0 前置，1 后置
    private final float linearZoom; //0-1
    private final int rotation; //Surface.ROTATION_*
    private final boolean cameraSizeHigh; //高分辨率

    private CameraXBuilder(Builder builder) {
        this.cameraLensFacing = builder.cameraLensFacing;
        this.linearZoom = builder.linearZoom;
        this.rotation = builder.rotation;
        this.cameraSizeHigh = builder.cameraSizeHigh;
    }

    public int getCameraLensFacing() {
        return cameraLensFacing;
    }

    public float getLinearZoom() {
        return linearZoom;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isCameraSizeHigh() {
        return cameraSizeHigh;
    }

    public static class Builder {
        private int cameraLensFacing = 0;
        private float linearZoom = 0f;
        private int rotation = 0;
        private boolean cameraSizeHigh = false;

        public CameraXBuilder create() {
            return new CameraXBuilder(this);
        }

        public Builder setCameraLensFacing(int lensFacing) {
            this.cameraLensFacing = lensFacing;
            return this;
        }

        public Builder setLinearZoom(float zoom) {
            this.linearZoom = zoom;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setCameraSizeHigh(boolean high) {
            this.cameraSizeHigh = high;
            return this;
        }
    }
}
