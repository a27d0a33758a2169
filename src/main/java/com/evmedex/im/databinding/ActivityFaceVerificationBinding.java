/*
 * Binds the views of the activity_face_verification layout: a base face image, a
 * FaceVerifyCoverView overlay, a camera fragment container and two tip text views. bind resolves
 * them by id in one pass. The result keeps the root twice: privately for getRoot and as a public
 * field.
 */
package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evmedex.im.R;
import com.evmedex.im.widget.FaceVerifyCoverView;

public final class ActivityFaceVerificationBinding implements ViewBinding {
    public final ImageView baseFace;
    public final FaceVerifyCoverView faceCover;
    public final FragmentContainerView fragmentCamerax;
    /**
     * Public handle on the root layout. bind passes the same view here as for rootView_, so this
     * field and getRoot refer to one ConstraintLayout.
     */
    public final ConstraintLayout rootView;
    private final ConstraintLayout rootView_;
    public final TextView secondTipsView;
    public final TextView tipsView;

    private ActivityFaceVerificationBinding(ConstraintLayout constraintLayout, ImageView imageView, FaceVerifyCoverView faceVerifyCoverView, FragmentContainerView fragmentContainerView, ConstraintLayout constraintLayout2, TextView textView, TextView textView2) {
        this.rootView_ = constraintLayout;
        this.baseFace = imageView;
        this.faceCover = faceVerifyCoverView;
        this.fragmentCamerax = fragmentContainerView;
        this.rootView = constraintLayout2;
        this.secondTipsView = textView;
        this.tipsView = textView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView_;
    }

    public static ActivityFaceVerificationBinding inflate(LayoutInflater layoutInflater) {
        // Inflates detached with no parent, so the root carries no parent layout parameters.
        return inflate(layoutInflater, null, false);
    }

    public static ActivityFaceVerificationBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflates without attaching and then adds the view manually. Either way bind gets the
        // layout root, and viewGroup must be non-null when attachToParent is true.
        View inflate = layoutInflater.inflate(R.layout.activity_face_verification, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Lookup order is base_face, face_cover, fragment_camerax, second_tips_view, tips_view. id is
     * set before each lookup so the exception below can name the first missing view.
     */
    public static ActivityFaceVerificationBinding bind(View view) {
        int id = R.id.base_face;
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
        if (imageView != null) {
            id = R.id.face_cover;
            FaceVerifyCoverView faceVerifyCoverView = (FaceVerifyCoverView) ViewBindings.findChildViewById(view, id);
            if (faceVerifyCoverView != null) {
                id = R.id.fragment_camerax;
                FragmentContainerView fragmentContainerView = (FragmentContainerView) ViewBindings.findChildViewById(view, id);
                if (fragmentContainerView != null) {
                    // The root is not looked up by id; view itself is cast and later stored as the
                    // public rootView. This cast runs before the tip views are checked, so a root
                    // of another type fails with ClassCastException even if later views are
                    // missing.
                    ConstraintLayout constraintLayout = (ConstraintLayout) view;
                    id = R.id.second_tips_view;
                    TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                    if (textView != null) {
                        id = R.id.tips_view;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                        if (textView2 != null) {
                            return new ActivityFaceVerificationBinding((ConstraintLayout) view, imageView, faceVerifyCoverView, fragmentContainerView, constraintLayout, textView, textView2);
                        }
                    }
                }
            }
        }
        // For example, if every view except tips_view is present, id holds R.id.tips_view and the
        // message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
