/*
 * Signs the user in by posting the typed mobile number and password on a background thread, while
 * a SigninHandler bound to the UI thread parses the JSON reply. On success the reply fields are
 * copied into the user item and stored with the application object, and the screen finishes with
 * RESULT_OK; failures show a toast. It also opens the sign-up and password-reset screens, and
 * closes itself with RESULT_OK when sign-up succeeds. onCreate must create the handler before any
 * click, because each Poster receives that handler reference.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.app.Util;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.UserItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends Activity implements View.OnClickListener {

    private TjxApp app;

    private static final String TAG = SigninActivity.class.getSimpleName();

    private TextView tvMobile, tvPassword, tvForget;

    private Button btnSignin, btnSignup;

    private Util util = new Util();

    /**
     * One instance is reused across attempts, so a field absent from a later reply keeps the value
     * set by an earlier one. The mobile number is set from the input before each request.
     */
    private UserItem user = new UserItem();

    /**
     * Holds only the most recent request thread.
     */
    private Thread taskSignin;

    private SigninHandler handler;

    public void onSigninClick(View view) {
        String mobile = tvMobile.getText().toString();
        user.setMobile(mobile);
        String password = tvPassword.getText().toString();
        String url = "https://api.example/index.php?m=app&c=user&a=signin";
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("password", password));
        // SRV_CODE_SIGNIN is the message code that SigninHandler matches, so both must stay equal.
        Poster poster = new Poster(url, params, handler, Constants.SRV_CODE_SIGNIN);
        // The previous thread goes through onStopTask, and its return value is replaced before a
        // new thread starts for this request.
        taskSignin = util.onStopTask(taskSignin);
        taskSignin = new Thread(poster);
        taskSignin.start();
    }

    public void onSignupClick(View view) {
        Intent intent = new Intent(this, SignupActivity.class);
        // SRV_CODE_SIGNUP is checked in onActivityResult. A successful sign-up also closes this screen with
        // RESULT_OK.
        startActivityForResult(intent, Constants.SRV_CODE_SIGNUP);
    }

    public void onForgotClick(View view) {
        Intent intent = new Intent(this, FogetActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so replies are handled there and can show toasts and finish
        // the activity.
        this.handler = new SigninHandler();
        setContentView(R.layout.activity_signin);
        this.app = (TjxApp) getApplication();
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvPassword = (TextView) findViewById(R.id.tvPassword);
        btnSignin = (Button) findViewById(R.id.btnSignin);
        btnSignin.setOnClickListener(this);
        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(this);

        tvForget = (TextView) findViewById(R.id.tvForgot);
        tvForget.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a sign-up that ends without RESULT_OK, leave this screen open.
        if (requestCode == Constants.SRV_CODE_SIGNUP) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            done = true;
        } else
            done = super.onOptionsItemSelected(item);
        return done;
    }

    @Override
    public void onClick(View v) {
        // Both buttons and the forgot-password text route here by view id; unmatched ids are
        // ignored.
        int id = v.getId();
        if (id == R.id.btnSignin) {
            onSigninClick(v);
        } else if (id == R.id.btnSignup) {
            onSignupClick(v);
        } else if (id == R.id.tvForgot) {
            onForgotClick(v);
        }
    }

    private class SigninHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose what is not SRV_CODE_SIGNIN get the default Handler processing.
            switch (msg.what) {
                case Constants.SRV_CODE_SIGNIN:
                    parseSignin((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
        }

        private void parseSignin(String json) {
            // A null reply is treated as a network failure and only shows a toast.
            if (json == null) {
                Toast.makeText(SigninActivity.this, "网络连接失败！", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject result = new JSONObject(json);
                    // Defaults apply when a key is missing: a reply with no code stays at 500 and
                    // shows the default message, while {"code":403,"msg":"x"} shows "x".
                    int code = 500;
                    String msg = "数据错误!";
                    if (result.has("code"))
                        code = result.getInt("code");
                    if (result.has("msg"))
                        msg = result.getString("msg");
                    if (code != 200) {
                        Toast.makeText(SigninActivity.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject data = null;
                        if (result.has("data"))
                            data = result.getJSONObject("data");
                        // A code 200 reply without a data object changes nothing and keeps the
                        // screen open.
                        if (data != null) {
                            String val;
                            if (data.has("face")) {
                                val = data.getString("face");
                                // A face path such as "/f.png" is prefixed with the API host to
                                // form an absolute image URL.
                                if (val != null)
                                    user.setFace("http://api.example" + val);
                            }
                            if (data.has("token")) {
                                val = data.getString("token");
                                user.setToken(val);
                            }
                            if (data.has("user")) {
                                val = data.getString("user");
                                user.setUserKey(val);
                            }
                            if (data.has("nick")) {
                                val = data.getString("nick");
                                user.setNickName(val);
                            }
                            if (data.has("identity")) {
                                val = data.getString("identity");
                                user.setIdentity(val);
                            }
                            if (data.has("sex")) {
                                user.setSex(data.getInt("sex"));
                            }
                            if (data.has("username")) {
                                val = data.getString("username");
                                // The "username" field becomes the real name, while "user" is
                                // stored as the user key.
                                user.setRealName(val);
                            }
                            if (data.has("mobile")) {
                                val = data.getString("mobile");
                                user.setMobile(val);
                            }
                            // 保存用户信息
                            app.setUserItem(user);
                            setResult(RESULT_OK);
                            SigninActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a value of the wrong type lands here and the parser's
                    // message is shown. app.setUserItem is not reached, although fields read
                    // before the error stay on the user item.
                    Toast.makeText(SigninActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
