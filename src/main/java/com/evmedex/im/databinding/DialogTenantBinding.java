package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.aige.wheelpicker.WheelPicker;

import com.evmedex.im.R;

/**
 * Binding for dialog_tenant: three required children plus the LinearLayout root. Each lookup runs
 * only when the ones before it succeeded, and a missing view is reported by its id.
 */
public final class DialogTenantBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView tvCancel;
    public final TextView tvConfirm;
    public final WheelPicker wheelTenant;

    private DialogTenantBinding(LinearLayout linearLayout, TextView textView, TextView textView2, WheelPicker wheelPicker) {
        this.rootView = linearLayout;
        this.tvCancel = textView;
        this.tvConfirm = textView2;
        this.wheelTenant = wheelPicker;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogTenantBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static DialogTenantBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.dialog_tenant, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static DialogTenantBinding bind(View view) {
        int id = R.id.tv_cancel;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
        if (textView != null) {
            id = R.id.tv_confirm;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView2 != null) {
                id = R.id.wheel_tenant;
                WheelPicker wheelPicker = (WheelPicker) ViewBindings.findChildViewById(view, id);
                if (wheelPicker != null) {
                    return new DialogTenantBinding((LinearLayout) view, textView, textView2, wheelPicker);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
