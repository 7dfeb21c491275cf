/*
 * Walks a user through resetting a password in two steps inside one container layout. The first
 * step shows a mobile and code form: onCodeClick posts a code request, and onVerifyClick posts the
 * mobile and code for checking. Each post runs on its own thread and reports back through
 * ForgetHandler, which parses the JSON reply on the handler's thread. A 200 verify reply stores
 * the token and key in sToken and sCode and swaps in the password form. onPasswordClick then posts
 * the new password with those two values, and a 200 reply there finishes the activity.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.CountDownTimerUtil;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.UserItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FogetActivity extends Activity {

	private static final String TAG = FogetActivity.class.getSimpleName();
	
	private TjxApp app;
	private Thread taskCode; //验证码发送线程
	private Thread taskVerify; //身份核实任务
	private Thread taskPassword;	//密码重置任务
	private LayoutInflater inflater;
	private LinearLayout wndForget;
	private View vVerify; //验证码发送
	private EditText etMobile; //手机号码
	private EditText etCode; //验证码
	private Button btnCodeSender;	//验证码发送按钮
	private View vPassword;	//密码重置
	private EditText etPassword; //登陆密码
	private EditText etConfirm; //登陆密码确认
	
	private String sMobile; //手机号码
	/**
	 * Holds the typed code after onVerifyClick, then is replaced by the verify reply's data field
	 * when that is present; onPasswordClick sends whatever it holds last as the key query
	 * parameter.
	 */
	private String sCode; //验证码
	private String sPassword; //登陆密码
	private String sConfirm; //登陆密码确认
	/**
	 * Set only by parseVerify, to the reply's token or to an empty string when the reply has none;
	 * it stays null until a verify reply with code 200 arrives, and is sent as auid in the reset
	 * URL.
	 */
	private String sToken; //身份识别标识
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the activity, so
	 * the parse methods, toasts and view swaps all run there rather than on the worker threads.
	 */
	private ForgetHandler handler = new ForgetHandler();
	private UserItem datUser = new UserItem();
	
	//发送验证码
	public void onCodeClick(View v) {
		// sMobile keeps the untrimmed text here; only the trimmed copy in phone is checked and
		// sent.
		sMobile = etMobile.getText().toString();
		String phone = sMobile.trim();
		// Only the trimmed length counts: "13800000000" passes with 11 characters, while "138 0000
		// 0000" has 13 and is rejected with a toast before any request is made.
		if(phone==null || (phone!=null && phone.length()!=11)) {
			Toast.makeText(FogetActivity.this, "手机号码格式错误", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://server.example/index.php?m=app&c=user&a=vcode";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("type", "forget_pwd"));
		// Giving the Poster this handler and CODE_POST_CODE routes its reply to the parseCode
		// branch of ForgetHandler.
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_CODE);
		// The previous thread is passed to app.onStopTask, and the field takes its return value
		// before the new thread is stored, so the field only ever refers to the newest send task.
		taskCode = app.onStopTask(taskCode);
		taskCode = new Thread(poster);
		taskCode.start();
		// The countdown is given the send button, a 60000 ms span and a 1000 ms step, which makes
		// 60 steps; it starts as soon as the request is launched, whatever the reply turns out to
		// be.
		new CountDownTimerUtil(btnCodeSender, 60000, 1000).start();
	}
	
	public void onVerifyClick(View v) {
		sMobile = etMobile.getText().toString().trim();
		sCode = etCode.getText().toString().trim();
		// Both inputs are trimmed first, so a code of only spaces has length 0 and fails the
		// second check.
		if(sMobile.length() != 11) {
			Toast.makeText(FogetActivity.this, "手机号码格式错误", Toast.LENGTH_LONG).show();
			return;
		} else if(sCode.length()<=0) {
			Toast.makeText(FogetActivity.this, "请正确填写验证码", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "https://server.example/index.php?m=app&c=user&a=valid_user";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", sMobile));
		params.add(new BasicNameValuePair("type", "forget_pwd"));
		params.add(new BasicNameValuePair("vcode", sCode));
		// The reply goes to parseVerify, which alone decides whether the password form is shown.
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_VERIFY);
		taskVerify = app.onStopTask(taskVerify);
		taskVerify = new Thread(poster);
		taskVerify.start();
	}
	
	//重置密码
	public void onPasswordClick(View v) {
		// etPassword and etConfirm exist only after onLoadPassword has inflated the password form,
		// and that happens only on a 200 verify reply. Both values must be at least 6 characters
		// after trimming and equal: "abc123"/"abc123" passes, while "abc12" stops at the first
		// check.
		sPassword = etPassword.getText().toString().trim();
		sConfirm = etConfirm.getText().toString().trim();
		if(sPassword.length()<6) {
			Toast.makeText(FogetActivity.this, "密码格式错误", Toast.LENGTH_LONG).show();
			return;
		} else if(sConfirm.length()<6) {
			Toast.makeText(FogetActivity.this, "确认密码错误", Toast.LENGTH_LONG).show();
			return;
		} else if(!sPassword.equals(sConfirm)) {
			Toast.makeText(FogetActivity.this, "密码不一致", Toast.LENGTH_LONG).show();
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pwd", sPassword));
		params.add(new BasicNameValuePair("confirm", sConfirm));
		// The new passwords travel in the POST body, while sToken and sCode from the verify step
		// go into the query string as auid and key.
		String url = String.format("https://server.example/index.php?m=app&c=user&a=reset_pwd&auid=%s&key=%s", sToken, sCode);
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_PASSWORD);
		taskPassword = app.onStopTask(taskPassword);
		taskPassword = new Thread(poster);
		taskPassword.start();
	}
	
	private void onLoadPassword() {
		// Clearing the container first means wndForget holds only one step's form at a time.
		wndForget.removeAllViews();
		// Each form is inflated once and then reused, so the cached EditText references stay valid
		// and any typed text survives a later swap.
		if(vPassword == null) {
			// The view is inflated with a null root, so it gets no layout params from the XML; the
			// MATCH_PARENT params are supplied at addView.
			vPassword = inflater.inflate(R.layout.view_forget_password, null);
			etPassword = (EditText)vPassword.findViewById(R.id.etPassword);
			etConfirm = (EditText)vPassword.findViewById(R.id.etConfirm);
		}
		wndForget.addView(vPassword, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void onLoadVerify() {
		wndForget.removeAllViews();
		if(vVerify == null) {
			vVerify = inflater.inflate(R.layout.view_forget_code, null);
			etMobile = (EditText)vVerify.findViewById(R.id.etMobile);
			etCode = (EditText)vVerify.findViewById(R.id.etCode);
			btnCodeSender = (Button)vVerify.findViewById(R.id.btnCode);
		}
		wndForget.addView(vVerify, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT
			));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foget);
		this.app = (TjxApp)getApplication();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		// inflater and wndForget must be set before onLoadVerify runs, because it uses both to
		// build the first step.
		this.inflater = getLayoutInflater();
		this.wndForget = (LinearLayout)findViewById(R.id.wndForget);
		onLoadVerify();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button finishes the activity and reports the item as handled; every other item
		// goes to the superclass.
		boolean result = true;
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private class ForgetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each message code matches the code given to the Poster for that request, and msg.obj
			// is cast to the reply text.
			switch(msg.what) {
			case Constants.CODE_POST_CODE:
				parseCode((String)msg.obj);
				break;
			case Constants.CODE_POST_VERIFY:
				parseVerify((String)msg.obj);
				break;
			case Constants.CODE_POST_PASSWORD:
				parsePassword((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		//验证码发送应答
		private void parseCode(String str) {
			// A null reply is ignored silently, with no toast.
			if(str == null) return;
			try {
				// A reply with no code field keeps state at 200 and counts as success: {} shows
				// nothing, while {"code":500} toasts the built-in failure text unless a msg is
				// present.
				JSONObject json = new JSONObject(str);
				//消息处理结果
				int state = 200;
				//错误描述信息
				String reason = "验证码发送失败";
				//处理结果
				if(json.has("code")) state = json.getInt("code");
				if(json.has("msg")) reason = json.getString("msg");
				if(state != 200) {
					Toast.makeText(FogetActivity.this, reason, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (JSONException e) {
				// Unparseable replies are only logged, so the user sees no toast; a null exception
				// message is skipped.
				String msg = e.getLocalizedMessage();
				if(msg != null) Log.e(TAG, msg);
			}
		}
		
		private void parseVerify(String str) {
			if(str == null) return;
			try {
				JSONObject json = new JSONObject(str);
				//消息处理结果
				int state = 200;
				//错误描述信息
				String reason = "验证码不正确";
				//处理结果
				if(json.has("code")) state = json.getInt("code");
				if(json.has("msg")) reason = json.getString("msg");
				if(state != 200) {
					Toast.makeText(FogetActivity.this, reason, Toast.LENGTH_LONG).show();
				} else {
					// A success reply without a token leaves sToken as an empty string, which then
					// goes into the reset URL as is.
					if(json.has("token")) {
						sToken = json.getString("token");
					} else {
						sToken = "";
					}
					if(json.has("data")) {
						sCode = json.getString("data");							
					}
					// The password step appears only after a reply that counts as success, so
					// onPasswordClick can never run before sToken has been set.
					onLoadPassword();
				}
			} catch (JSONException e) {
				String msg = e.getLocalizedMessage();
				if(msg != null) Log.e(TAG, msg);
			}
		}
		
		private void parsePassword(String str) {
			if(str == null) return;
			try {
				JSONObject json = new JSONObject(str);
				//消息处理结果
				int state = 200;
				//错误描述信息
				String reason = "密码修改失败";
				//处理结果
				if(json.has("code")) state = json.getInt("code");
				if(json.has("msg")) reason = json.getString("msg");
				if(state != 200) {
					Toast.makeText(FogetActivity.this, reason, Toast.LENGTH_LONG).show();
				} else {
					// A successful reset closes the activity without a toast, returning to
					// whatever screen started it.
					finish();
				}
			} catch (JSONException e) {
				String msg = e.getLocalizedMessage();
				if(msg != null) Log.e(TAG, msg);
			}
		}
	}
}
