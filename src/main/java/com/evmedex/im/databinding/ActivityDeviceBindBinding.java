/*
 * Binds the views of the activity_device_bind layout: a back image, title, device name and time
 * text views, an unbind button and a RecyclerView. Both inflate overloads end in bind, which
 * resolves every view by id once. Callers then read the final public fields instead of searching
 * the hierarchy again.
 */
package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evmedex.im.R;

public final class ActivityDeviceBindBinding implements ViewBinding {
    public final Button btnUnbind;
    public final ImageView ivBack;
    public final RecyclerView recycler;
    /**
     * Private; it is exposed through getRoot as the same LinearLayout that bind was given.
     */
    private final LinearLayout rootView;
    public final TextView tvDeviceName;
    public final TextView tvTime;
    public final TextView tvTitle;

    private ActivityDeviceBindBinding(LinearLayout linearLayout, Button button, ImageView imageView, RecyclerView recyclerView, TextView textView, TextView textView2, TextView textView3) {
        this.rootView = linearLayout;
        this.btnUnbind = button;
        this.ivBack = imageView;
        this.recycler = recyclerView;
        this.tvDeviceName = textView;
        this.tvTime = textView2;
        this.tvTitle = textView3;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityDeviceBindBinding inflate(LayoutInflater layoutInflater) {
        // Inflates with no parent, so the root has no parent layout parameters and is not attached
        // anywhere.
        return inflate(layoutInflater, null, false);
    }

    public static ActivityDeviceBindBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The parent is used only while inflating. Attachment happens through addView below, which
        // needs a non-null viewGroup when attachToParent is true.
        View inflate = layoutInflater.inflate(R.layout.activity_device_bind, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Runs six lookups in the order btn_unbind, iv_back, recycler, tv_device_name, tv_time,
     * tv_title. Each lookup runs only when all earlier ones succeeded, and id tracks the current
     * one.
     */
    public static ActivityDeviceBindBinding bind(View view) {
        int id = R.id.btn_unbind;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = R.id.iv_back;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView != null) {
                id = R.id.recycler;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
                if (recyclerView != null) {
                    id = R.id.tv_device_name;
                    TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                    if (textView != null) {
                        id = R.id.tv_time;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                        if (textView2 != null) {
                            id = R.id.tv_title;
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, id);
                            if (textView3 != null) {
                                // The root view itself is cast to LinearLayout. Binding a root of
                                // another type throws ClassCastException rather than the
                                // missing-view exception.
                                return new ActivityDeviceBindBinding((LinearLayout) view, button, imageView, recyclerView, textView, textView2, textView3);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, a layout lacking tv_time leaves
        // id at R.id.tv_time, and getResourceName turns it into the full resource name in the
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
