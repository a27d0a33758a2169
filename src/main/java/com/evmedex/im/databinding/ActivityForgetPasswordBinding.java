/*
 * Binds the views of the activity_forget_password layout: phone, code and password inputs, a code
 * button, a password visibility toggle, a back image, two text views and several LinearLayout
 * sections. Both inflate overloads end in bind, which resolves all twelve children by id. Callers
 * then read them from final public fields, while the root LinearLayout is reached through getRoot.
 */
package com.evmedex.im.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evmedex.im.R;

public final class ActivityForgetPasswordBinding implements ViewBinding {
    public final Button btnCode;
    /**
     * Typed as a LinearLayout, not a Button, matching the cast in bind. Changing the element type
     * in the layout means changing this field and that cast together.
     */
    public final LinearLayout btnVerifyCode;
    public final EditText etCode;
    public final EditText etPassword;
    public final EditText etPhone;
    public final ImageView ivBack;
    public final ImageView ivPasswordToggle;
    public final LinearLayout layoutChange;
    public final LinearLayout layoutMima;
    public final LinearLayout layoutVerify;
    private final LinearLayout rootView;
    public final TextView tvAccount;
    public final TextView tvVerifyCode;

    /**
     * Parameter names do not match the fields. editText, editText2 and editText3 are et_code,
     * et_password and et_phone, and linearLayout3 to linearLayout5 are layout_change, layout_mima
     * and layout_verify. bind passes them in exactly this order, so any reordering must change
     * both places.
     */
    private ActivityForgetPasswordBinding(LinearLayout linearLayout, Button button, LinearLayout linearLayout2, EditText editText, EditText editText2, EditText editText3, ImageView imageView, ImageView imageView2, LinearLayout linearLayout3, LinearLayout linearLayout4, LinearLayout linearLayout5, TextView textView, TextView textView2) {
        this.rootView = linearLayout;
        this.btnCode = button;
        this.btnVerifyCode = linearLayout2;
        this.etCode = editText;
        this.etPassword = editText2;
        this.etPhone = editText3;
        this.ivBack = imageView;
        this.ivPasswordToggle = imageView2;
        this.layoutChange = linearLayout3;
        this.layoutMima = linearLayout4;
        this.layoutVerify = linearLayout5;
        this.tvAccount = textView;
        this.tvVerifyCode = textView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityForgetPasswordBinding inflate(LayoutInflater layoutInflater) {
        // Inflates with a null parent and no attachment, so the root gets no parent layout
        // parameters.
        return inflate(layoutInflater, null, false);
    }

    public static ActivityForgetPasswordBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The inflater uses viewGroup only to build layout parameters, and attachment is done by
        // addView below. A null viewGroup with attachToParent true fails at that call.
        View inflate = layoutInflater.inflate(R.layout.activity_forget_password, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Resolves twelve children in a fixed order, from btn_code through tv_verify_code, in the same
     * order as the constructor parameters. id is updated before each lookup, so on failure it
     * holds the id of the first missing view, and nothing is constructed unless every lookup
     * returns non-null.
     */
    public static ActivityForgetPasswordBinding bind(View view) {
        int id = R.id.btn_code;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = R.id.btn_verify_code;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (linearLayout != null) {
                id = R.id.et_code;
                EditText editText = (EditText) ViewBindings.findChildViewById(view, id);
                if (editText != null) {
                    id = R.id.et_password;
                    EditText editText2 = (EditText) ViewBindings.findChildViewById(view, id);
                    if (editText2 != null) {
                        id = R.id.et_phone;
                        EditText editText3 = (EditText) ViewBindings.findChildViewById(view, id);
                        if (editText3 != null) {
                            id = R.id.iv_back;
                            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
                            if (imageView != null) {
                                id = R.id.iv_password_toggle;
                                ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, id);
                                if (imageView2 != null) {
                                    id = R.id.layout_change;
                                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                    if (linearLayout2 != null) {
                                        id = R.id.layout_mima;
                                        LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                        if (linearLayout3 != null) {
                                            id = R.id.layout_verify;
                                            LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                            if (linearLayout4 != null) {
                                                id = R.id.tv_account;
                                                TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (textView != null) {
                                                    id = R.id.tv_verify_code;
                                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                                                    if (textView2 != null) {
                                                        // The root is cast to LinearLayout here. A root of
                                                        // another type throws ClassCastException instead of
                                                        // the missing-view exception.
                                                        return new ActivityForgetPasswordBinding((LinearLayout) view, button, linearLayout, editText, editText2, editText3, imageView, imageView2, linearLayout2, linearLayout3, linearLayout4, textView, textView2);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if every view up to iv_password_toggle exists but layout_change does not,
        // id holds R.id.layout_change. The message then ends with its full resource name from
        // getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
