package com.evmedex.im.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ai.face.base.view.FaceCoverView;

/**
 * 人脸验证页的遮罩（圆形取景、提示语与进度环），即 SDK 的 FaceCoverView；属性与 FaceView 相同
 */
public class FaceVerifyCoverView extends FaceCoverView {
    public FaceVerifyCoverView(Context context) {
        super(context);
    }

    public FaceVerifyCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceVerifyCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
