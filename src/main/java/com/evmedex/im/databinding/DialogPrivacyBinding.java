package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evmedex.im.R;

/**
 * Binding for dialog_privacy: three required children plus the LinearLayout root. Each lookup runs
 * only when the ones before it succeeded, and a missing view is reported by its id.
 */
public final class DialogPrivacyBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView tvAgree;
    public final TextView tvRefuse;
    public final WebView webView;

    private DialogPrivacyBinding(LinearLayout linearLayout, TextView textView, TextView textView2, WebView webView) {
        this.rootView = linearLayout;
        this.tvAgree = textView;
        this.tvRefuse = textView2;
        this.webView = webView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogPrivacyBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static DialogPrivacyBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.dialog_privacy, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static DialogPrivacyBinding bind(View view) {
        int id = R.id.tv_agree;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
        if (textView != null) {
            id = R.id.tv_refuse;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView2 != null) {
                id = R.id.web_view;
                WebView webView = (WebView) ViewBindings.findChildViewById(view, id);
                if (webView != null) {
                    return new DialogPrivacyBinding((LinearLayout) view, textView, textView2, webView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
