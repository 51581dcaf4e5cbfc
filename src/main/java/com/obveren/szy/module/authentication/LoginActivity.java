/*
 * Logs the driver in. A tap on the login button posts the phone, the password and the stored
 * apiVersion through HttpManager.post2, and a JsonCallback handles the answer. onBefore checks the
 * network and shows the loading dialog, and onError and onSuccess dismiss it. On status 200 the
 * token is saved under login_token, where later requests such as the order details one read it.
 * The main screen is then opened through the router and this screen finishes.
 */
package com.obveren.szy.module.authentication;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.library.router.Router;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录: sends the phone number and password, stores the token the server returns and opens the
 * main screen.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private EditText etPhone;
    private EditText etPassword;
    private Button btnLogin;
    /**
     * Set in onBefore and dismissed in onError or onSuccess; it stays null until the first attempt
     * made with the network up.
     */
    AlertDialog loadingDialog;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initViews() {
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("登录");
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        }
    }

    /**
     * Empty fields are sent as they are; the server answers them with a 400 and its message.
     */
    private void login() {
        Map<String, String> params = new HashMap<>();
        // The phone is trimmed but the password is sent as typed, so spaces in the password count.
        params.put("phone", etPhone.getText().toString().trim());
        params.put("password", etPassword.getText().toString());
        // An empty string is sent when no apiVersion was ever stored.
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        HttpManager.post2(ApiUrls.LOGIN, params, new JsonCallback<String>() {
            @Override
            public boolean onBefore(Request request, Context context) {
                // The dialog is only created when the network is up, which is why the handlers
                // below check it for null.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(LoginActivity.this.context);
                if (isNetworkAvailable) {
                    loadingDialog = new LoadingDialog(LoginActivity.this.context, "登录中");
                    // The user can close the dialog with back or an outside tap; nothing here
                    // stops the request when that happens.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(LoginActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }

            @Override
            public void onError(Request request, Exception e) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String result) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int status = resultObj.getInt("status");
                    if (200 == status) {
                        // A reply with status 200 but no data or token throws here and is handled
                        // by the catch below.
                        String token = resultObj.getJSONObject("data").getString("token");
                        PrefsHelper.getInstance().putString("login_token", token);
                        // finish() follows the start of the main screen, so back does not return
                        // to login.
                        Router.build("activity://main").start();
                        finish();
                    } else if (400 == status) {
                        ToastUtil.show(getApplicationContext(), resultObj.getString("msg"));
                    }
                } catch (Exception e) {
                    // Reached for a reply that is not JSON, lacks status, or lacks the token on
                    // 200.
                    ToastUtil.show(context, "服务器繁忙，请稍后再试");
                }
            }
        }, context);
    }
}
