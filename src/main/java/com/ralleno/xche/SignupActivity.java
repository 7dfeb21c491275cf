/*
 * Sends two kinds of registration request, each on its own background thread, and routes the
 * replies to one UI-thread handler by message code. A sign-up reply with code 200 and a data
 * object becomes a new user item, which is stored with the application object before the screen
 * finishes with RESULT_OK; SigninActivity's onActivityResult turns that into its own RESULT_OK
 * finish. The verification reply only shows its message. Both click paths depend on onCreate
 * having created the handler and saved the TjxApp reference.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.UserItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up screen. It requests a verification code (reply code CODE_POST_CODE) and registers (reply code
 * CODE_POST_SIGNUP). The sign-up button follows the agreement checkbox.
 */
public class SignupActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TjxApp app;

    public static final String TAG = SignupActivity.class.getSimpleName();

    private EditText etMobile, etCode, etPassword, etConfirm;

    private Button btnSend, btnSignup;

    private CheckBox cbAgree;

    /**
     * Each request kind has its own thread field, so a verification and a sign-up can be in flight
     * together; each field keeps only its latest thread.
     */
    private Thread taskSend, taskSignup;

    private SignupHandler handler;

    private void onCheckUser() {
    }

    private void onCheckMobile() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any Poster is built, since each receives this reference; created here,
        // it is tied to the UI thread's looper.
        this.handler = new SignupHandler();
        setContentView(R.layout.activity_signup);
        this.app = (TjxApp) getApplication();

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        etMobile = (EditText) findViewById(R.id.etMobile);
        etCode = (EditText) findViewById(R.id.etCode);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etConfirm = (EditText) findViewById(R.id.etConfirm);

        btnSend = (Button) findViewById(R.id.btnVerify);
        btnSend.setOnClickListener(this);
        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(this);

        cbAgree = (CheckBox) findViewById(R.id.cbAgree);
        // Only the listener is set here, so the button's state before the first toggle comes from
        // the layout.
        cbAgree.setOnCheckedChangeListener(this);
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box enables the sign-up button with the default background; unchecking
        // disables it and gives it the gray background.
        if (isChecked) {
            btnSignup.setEnabled(true);
            btnSignup.setBackgroundResource(R.color.bk_default);
        } else {
            btnSignup.setEnabled(false);
            btnSignup.setBackgroundResource(R.color.bk_gray);
        }
    }

    @Override
    public void onClick(View v) {
        String url;
        // A fresh list is built per click, so fields from one request never carry into the next.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        int id = v.getId();
        if (id == R.id.btnSignup) {
            onCheckUser();
            url = "https://api.example/index.php?m=app&c=user&a=signup";
            params.add(new BasicNameValuePair("mobile", etMobile.getText()
                    .toString()));
            params.add(new BasicNameValuePair("vcode", etCode.getText()
                    .toString()));
            params.add(new BasicNameValuePair("password", etPassword.getText()
                    .toString()));
            params.add(new BasicNameValuePair("pwdconfirm", etConfirm.getText()
                    .toString()));
            // This fixed nick is the same one set on the local user after a successful reply.
            params.add(new BasicNameValuePair("nick", "注册会员"));

            // The old sign-up thread goes through the application's onStopTask, then a fresh
            // thread carrying CODE_POST_SIGNUP replaces it.
            taskSignup = app.onStopTask(taskSignup);
            Poster poster = new Poster(url, params, handler,
                    Constants.CODE_POST_SIGNUP);
            taskSignup = new Thread(poster);
            taskSignup.start();

        } else if (id == R.id.btnVerify) {
            onCheckMobile();
            url = "https://api.example/index.php?m=app&c=user&a=vcode";
            params.add(new BasicNameValuePair("mobile", etMobile.getText()
                    .toString()));
            params.add(new BasicNameValuePair("vcode", etCode.getText()
                    .toString()));
            // The fixed type value and the current code field are sent with the mobile number; the
            // reply comes back under CODE_POST_CODE.
            params.add(new BasicNameValuePair("type", "register_validate"));

            taskSend = app.onStopTask(taskSend);
            Poster poster = new Poster(url, params, handler,
                    Constants.CODE_POST_CODE);
            taskSend = new Thread(poster);
            taskSend.start();
        }
    }

    private class SignupHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Both reply kinds share one handler, so the what code alone decides which parser
            // runs; unknown codes fall through to the default.
            switch (msg.what) {
                case Constants.CODE_POST_SIGNUP:
                    parseSignup((String) msg.obj);
                    break;
                case Constants.CODE_POST_CODE:
                    parseVerify((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private void parseSignup(String json) {
            // A null reply is ignored here without a toast, unlike on the sign-in screen.
            if (json != null) {
                try {
                    JSONObject result = new JSONObject(json);
                    // Without a code key the value stays 500, so for example {"msg":"taken"} shows
                    // "taken" and keeps the screen open.
                    int code = 500;
                    String msg = "KO";
                    if (result.has("code"))
                        code = result.getInt("code");
                    if (result.has("msg"))
                        msg = result.getString("msg");

                    if (code != 200) {
                        Toast.makeText(SignupActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject data = null;
                        if (result.has("data"))
                            data = result.getJSONObject("data");
                        if (data != null) {
                            String value;
                            // Only mobile and authkey are read: authkey is stored as the user key
                            // and the nickname is fixed, so this path sets no token.
                            UserItem user = new UserItem();
                            if (data.has("mobile")) {
                                value = data.getString("mobile");
                                user.setMobile(value);
                            }
                            if (data.has("authkey")) {
                                value = data.getString("authkey");
                                user.setUserKey(value);
                            }
                            user.setNickName("注册会员");
                            app.setUserItem(user);
                            setResult(RESULT_OK);
                            SignupActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged, so the user sees no message.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }

        private void parseVerify(String json) {
            if (json != null) {
                try {
                    JSONObject result = new JSONObject(json);
                    String msg = "KO";
                    if (result.has("code"))
                        result.getInt("code");
                    // Whatever the code, the toast shows the reply's msg, or the default text when
                    // msg is absent.
                    if (result.has("msg"))
                        msg = result.getString("msg");
                    Toast.makeText(SignupActivity.this, msg, Toast.LENGTH_LONG)
                            .show();
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }
}
