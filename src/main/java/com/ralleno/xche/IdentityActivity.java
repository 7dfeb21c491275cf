/*
 * Submits the text typed into one field to the server under the current user's key and returns it
 * to the caller on success. Pressing the accept menu item reads the field, starts a Poster thread,
 * and IdentityHandler parses the JSON reply on the handler's thread. A code of 200 sets RESULT_OK
 * with the submitted text as the "identity" extra and finishes; any other code shows a toast and
 * keeps the screen open.
 */
package com.ralleno.xche;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Poster;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityActivity extends Activity {

	public static final String TAG = IdentityActivity.class.getSimpleName();
	
	private TjxApp app;
	private EditText etIdentity;
	/**
	 * Holds the text of the latest submission so that parseIdentity can return exactly what was
	 * sent, even if the field has changed since.
	 */
	private String identity = "";
	private Thread taskPoster;
	private IdentityHandler handler = new IdentityHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identity);
		this.app = (TjxApp)getApplication();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		this.etIdentity = (EditText)findViewById(R.id.etIdentity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.identity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if(itemId == R.id.action_accept) {
			//提交行驶证识别信息
			identity = etIdentity.getText().toString();
			// The field text is taken untrimmed; the previous post thread goes through
			// app.onStopTask before a new one replaces it.
			taskPoster = app.onStopTask(taskPoster);
			String url = String.format("https://server.example/index.php?m=app&c=license&a=update&auid=%s", 
					app.getUserItem().getUserKey());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("identity", identity));
			Poster poster = new Poster(url, params, handler, Constants.CODE_POST_IDENTITY);
			taskPoster = new Thread(poster);
			taskPoster.start();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@SuppressLint("HandlerLeak")
	private class IdentityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only CODE_POST_IDENTITY, the code given to the Poster, is parsed; every other
			// message goes to the default handling.
			if(msg.what==Constants.CODE_POST_IDENTITY) parseIdentity((String)msg.obj);
			else super.handleMessage(msg);
		}
		
		private void parseIdentity(String str) {
			if(str==null) return;
			try {
				// A reply without a code field keeps state at 500 and is shown as a failure, with
				// "KO" unless a msg is present.
				JSONObject json = new JSONObject(str);
				//消息处理结果
				int state = 500;
				//错误描述信息
				String reason = "KO";
				if(json.has("code")) state = json.getInt("code");
				if(json.has("msg")) reason = json.getString("msg");
				if(state != 200) {
					Toast.makeText(IdentityActivity.this, reason, Toast.LENGTH_LONG).show();
					return;
				} 
				//消息通知参数
				Intent result = new Intent();
				// The caller gets the submitted text back under "identity", which lets it update
				// its display without another request.
				result.putExtra("identity", identity);
				setResult(Activity.RESULT_OK, result);
				IdentityActivity.this.finish();
			} catch (JSONException e) {
				// Parse errors are only logged, so the screen stays open and shows no message.
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		
	}
}
