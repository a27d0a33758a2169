/*
 * Binds the views of the activity_add_face_image layout. It finds the face cover, the camera
 * fragment container and two tip text views by id and holds them in final fields. Both inflate
 * overloads end in bind, so callers get a fully resolved object or an exception.
 */
package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ai.face.base.view.FaceCoverView;
import com.evmedex.im.R;

public final class ActivityAddFaceImageBinding implements ViewBinding {
    public final FaceCoverView faceCover;
    public final FragmentContainerView fragmentCamerax;
    /**
     * Kept private; callers reach the root only through getRoot, which returns it typed as a
     * RelativeLayout.
     */
    private final RelativeLayout rootView;
    public final TextView secondTipsView;
    public final TextView tipsView;

    private ActivityAddFaceImageBinding(RelativeLayout relativeLayout, FaceCoverView faceCoverView, FragmentContainerView fragmentContainerView, TextView textView, TextView textView2) {
        this.rootView = relativeLayout;
        this.faceCover = faceCoverView;
        this.fragmentCamerax = fragmentContainerView;
        this.secondTipsView = textView;
        this.tipsView = textView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent and false, so the inflated root gets no parent layout parameters and
     * stays detached.
     */
    public static ActivityAddFaceImageBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityAddFaceImageBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflates detached and then adds the view itself, so bind always receives the layout
        // root. When attachToParent is true, viewGroup must be non-null.
        View inflate = layoutInflater.inflate(R.layout.activity_add_face_image, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Looks up each required child in a fixed order and writes its id into id first. After a
     * failed lookup, id still names the view that was missing.
     */
    public static ActivityAddFaceImageBinding bind(View view) {
        int id = R.id.face_cover;
        FaceCoverView faceCoverView = (FaceCoverView) ViewBindings.findChildViewById(view, id);
        if (faceCoverView != null) {
            id = R.id.fragment_camerax;
            FragmentContainerView fragmentContainerView = (FragmentContainerView) ViewBindings.findChildViewById(view, id);
            if (fragmentContainerView != null) {
                id = R.id.second_tips_view;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                if (textView != null) {
                    id = R.id.tips_view;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                    if (textView2 != null) {
                        return new ActivityAddFaceImageBinding((RelativeLayout) view, faceCoverView, fragmentContainerView, textView, textView2);
                    }
                }
            }
        }
        // For example, if face_cover and fragment_camerax are found but second_tips_view is not,
        // id holds R.id.second_tips_view and the message ends with that resource's name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
