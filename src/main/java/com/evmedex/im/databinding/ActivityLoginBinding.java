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

/**
 * Binding for activity_login: 21 required children plus the LinearLayout root. Each lookup runs
 * only when the ones before it succeeded, and a missing view is reported by its id.
 */
public final class ActivityLoginBinding implements ViewBinding {
    public final Button btnCode;
    public final Button btnPhone;
    public final LinearLayout btnPhoneLogin;
    public final LinearLayout btnVerifyCode;
    public final Button btnWechat;
    public final EditText etCode;
    public final EditText etPassword;
    public final EditText etPhone;
    public final ImageView imCode;
    public final ImageView imPhone;
    public final AgreementCheckboxBinding includeAgreement;
    public final ImageView ivBack;
    public final ImageView ivPasswordToggle;
    public final LinearLayout layoutLogin;
    public final LinearLayout layoutMima;
    public final LinearLayout layoutVerify;
    public final LinearLayout llPhone;
    public final LinearLayout llThird;
    private final LinearLayout rootView;
    public final TextView tvAccount;
    public final TextView tvForgetPassword;
    public final TextView tvLoginWithPhone;

    private ActivityLoginBinding(LinearLayout linearLayout, Button button, Button button2, LinearLayout linearLayout2, LinearLayout linearLayout3, Button button3, EditText editText, EditText editText2, EditText editText3, ImageView imageView, ImageView imageView2, AgreementCheckboxBinding findChildViewById, ImageView imageView3, ImageView imageView4, LinearLayout linearLayout4, LinearLayout linearLayout5, LinearLayout linearLayout6, LinearLayout linearLayout7, LinearLayout linearLayout8, TextView textView, TextView textView2, TextView textView3) {
        this.rootView = linearLayout;
        this.btnCode = button;
        this.btnPhone = button2;
        this.btnPhoneLogin = linearLayout2;
        this.btnVerifyCode = linearLayout3;
        this.btnWechat = button3;
        this.etCode = editText;
        this.etPassword = editText2;
        this.etPhone = editText3;
        this.imCode = imageView;
        this.imPhone = imageView2;
        this.includeAgreement = findChildViewById;
        this.ivBack = imageView3;
        this.ivPasswordToggle = imageView4;
        this.layoutLogin = linearLayout4;
        this.layoutMima = linearLayout5;
        this.layoutVerify = linearLayout6;
        this.llPhone = linearLayout7;
        this.llThird = linearLayout8;
        this.tvAccount = textView;
        this.tvForgetPassword = textView2;
        this.tvLoginWithPhone = textView3;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static ActivityLoginBinding bind(View view) {
        int id = R.id.btn_code;
        Button button = (Button) ViewBindings.findChildViewById(view, id);
        if (button != null) {
            id = R.id.btn_phone;
            Button button2 = (Button) ViewBindings.findChildViewById(view, id);
            if (button2 != null) {
                id = R.id.btn_phone_login;
                LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                if (linearLayout2 != null) {
                    id = R.id.btn_verify_code;
                    LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                    if (linearLayout3 != null) {
                        id = R.id.btn_wechat;
                        Button button3 = (Button) ViewBindings.findChildViewById(view, id);
                        if (button3 != null) {
                            id = R.id.et_code;
                            EditText editText = (EditText) ViewBindings.findChildViewById(view, id);
                            if (editText != null) {
                                id = R.id.et_password;
                                EditText editText2 = (EditText) ViewBindings.findChildViewById(view, id);
                                if (editText2 != null) {
                                    id = R.id.et_phone;
                                    EditText editText3 = (EditText) ViewBindings.findChildViewById(view, id);
                                    if (editText3 != null) {
                                        id = R.id.im_code;
                                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
                                        if (imageView != null) {
                                            id = R.id.im_phone;
                                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, id);
                                            if (imageView2 != null) {
                                                id = R.id.include_agreement;
                                                View findChildViewById = ViewBindings.findChildViewById(view, id);
                                                if (findChildViewById != null) {
                                                    AgreementCheckboxBinding binding_includeAgreement = AgreementCheckboxBinding.bind(findChildViewById);
                                                    id = R.id.iv_back;
                                                    ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                    if (imageView3 != null) {
                                                        id = R.id.iv_password_toggle;
                                                        ImageView imageView4 = (ImageView) ViewBindings.findChildViewById(view, id);
                                                        if (imageView4 != null) {
                                                            id = R.id.layout_login;
                                                            LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                            if (linearLayout4 != null) {
                                                                id = R.id.layout_mima;
                                                                LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                if (linearLayout5 != null) {
                                                                    id = R.id.layout_verify;
                                                                    LinearLayout linearLayout6 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                    if (linearLayout6 != null) {
                                                                        id = R.id.ll_phone;
                                                                        LinearLayout linearLayout7 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                        if (linearLayout7 != null) {
                                                                            id = R.id.ll_third;
                                                                            LinearLayout linearLayout8 = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                            if (linearLayout8 != null) {
                                                                                id = R.id.tv_account;
                                                                                TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                if (textView != null) {
                                                                                    id = R.id.tv_forget_password;
                                                                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                    if (textView2 != null) {
                                                                                        id = R.id.tv_login_with_phone;
                                                                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, id);
                                                                                        if (textView3 != null) {
                                                                                            return new ActivityLoginBinding((LinearLayout) view, button, button2, linearLayout2, linearLayout3, button3, editText, editText2, editText3, imageView, imageView2, binding_includeAgreement, imageView3, imageView4, linearLayout4, linearLayout5, linearLayout6, linearLayout7, linearLayout8, textView, textView2, textView3);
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
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
