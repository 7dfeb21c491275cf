/*
 * Shows a license record passed in through the launching intent and lets the user edit each field
 * through a text dialog, a single-choice list or a date picker. Every confirmed change is sent to
 * the server as one key/value pair. Each edit first updates the in-memory LicenseItem and its
 * TextView, then onPostData starts a background Poster thread. Replies come back to
 * LicenseDetailHandler, which shows a toast when the server's code is not 200. onCreate must bind
 * the views before onLoadData fills them, and the action bar home button hands the edited item
 * back to the caller under the same bundle keys it arrived with.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.LicenseItem;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//Activity for display/modify LicenseItem.
public class LicenseDetailActivity extends Activity implements DatePickerDialog.OnDateSetListener {
	public static final String TAG = LicenseDetailActivity.class.getSimpleName();
	private TjxApp app;
	/**
	 * Holds the most recent posting thread; each onPostData passes it to the app's onStopTask and
	 * keeps the returned value before assigning a new thread.
	 */
	private Thread taskPoster;
	/**
	 * Labels indexed by the LicenseItem sex value 0 to 2; the list position chosen in onSexClick
	 * is what gets stored and posted, and onLoadData only looks up values inside this range.
	 */
	private String[] sexes = new String[]{ "保密", "男", "女"};
	
	/**
	 * Set only by onLoadData from the intent's bundle; every click handler and onDateSet reads or
	 * writes it.
	 */
	private LicenseItem dataLicense;
	private TextView tvName, tvSex, tvNationality, tvAddress, tvBirthday, tvIssueDate, tvValidFrom, tvArchives, tvBarcode;
	
	//Posting updates to server
	public void onPostData(String key, String val){
		// The current user's key goes in the query string, while the changed field itself travels
		// in the POST parameters.
		String url = String.format("https://api.example/index.php?m=app&c=license&a=update&auid=%s", app.getUserItem().getUserKey());
		// The previous poster thread goes through the app's onStopTask and its return value
		// replaces the reference before the new thread is created.
		this.taskPoster = this.app.onStopTask(this.taskPoster);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Exactly one field per request, e.g. key "sex" with value "2".
		params.add(new BasicNameValuePair(key, val));
		// The message code CODE_POST_LICENSE must match the check in LicenseDetailHandler, or the server reply
		// is never parsed.
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_LICENSE);
		// Network work runs off the UI thread; the reply is delivered through handler, which
		// parses it only when the message code is CODE_POST_LICENSE.
		this.taskPoster = new Thread(poster);
		this.taskPoster.start();
	}

	//Update user's name by Dialog
	public void onNameClick(View view){
		final EditText editName = new EditText(this);
		// Prefills the editor with the current name; a null name leaves it empty.
		if(this.dataLicense.getUserName() != null) editName.setText(this.dataLicense.getUserName());
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("姓名").setView(editName).
			setPositiveButton("确认", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = editName.getText().toString();
					if(val!=null){
						// The text is trimmed both for the stored value and for the posted one, so
						// they match; an empty entry is still stored and posted as an empty
						// string.
						dataLicense.setUserName(val.trim());
						tvName.setText(dataLicense.getUserName());
						onPostData("username", val.trim());
					}
				}				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}				
			});
		dlg.show();
	}
	
	//Update user's sex by Dialog
	public void onSexClick(View view){
		// Without a loaded license the tap does nothing.
		if(this.dataLicense != null){
			AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("设置性别信息").setSingleChoiceItems(sexes, 
	                dataLicense.getSex(), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// which is the list position 0, 1 or 2, so it doubles as the sex code that is
	            	// stored, shown through sexes and sent; picking the third entry posts "2".
	            	dataLicense.setSex(which);
	            	tvSex.setText(sexes[which]);
	            	onPostData("sex", String.valueOf(which));
	                dialog.dismiss();
	            }
	        }).setNegativeButton("关闭", null);
			dlg.show();
		}
	}

	//Update user's nationality by Dialog
	public void onNationalityClick(View view){
		final EditText editNationality = new EditText(this);
		if(this.dataLicense.getNationality() != null) editNationality.setText(this.dataLicense.getNationality());
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("国籍").setView(editNationality).
			setPositiveButton("确认", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = editNationality.getText().toString();
					if(val!=null){
						dataLicense.setNationality(val.trim());
						tvNationality.setText(dataLicense.getNationality());
						onPostData("nationality", val.trim());
					}
				}				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}				
			});
		dlg.show();
	}

	//Update user's address by Dialog
	public void onAddressClick(View view){
		final EditText editAddress = new EditText(this);
		if(this.dataLicense.getAddress() != null) editAddress.setText(this.dataLicense.getAddress());
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("地址").setView(editAddress).
			setPositiveButton("确认", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = editAddress.getText().toString();
					if(val!=null){
						dataLicense.setAddress(val.trim());
						// Unlike the other fields, the label shows a fixed text rather than the
						// address, while onLoadData shows the stored address itself.
						tvAddress.setText("已填写");
						onPostData("address", val.trim());
					}
				}				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}				
			});
		dlg.show();
	}
	
	public void onBirthdayClick(View view){
		Calendar mycalendar = Calendar.getInstance();
		int year = mycalendar.get(Calendar.YEAR);
		int month = mycalendar.get(Calendar.MONTH);
		int day = mycalendar.get(Calendar.DAY_OF_MONTH);
		// The picker starts at today's date, not at the stored value; this activity is the
		// OnDateSetListener, so the choice lands in onDateSet.
		DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
		if(!dlg.isShowing()){
			dlg.setTitle("出生日期");
			// The tag is how onDateSet tells the three date dialogs apart; "birthday" is stored as
			// the birthday and posted under the key "birthday".
			dlg.getDatePicker().setTag("birthday");
			dlg.show();
		}
	}
	
	public void onIssueDateClick(View view){
		Calendar mycalendar = Calendar.getInstance();
		int year = mycalendar.get(Calendar.YEAR);
		int month = mycalendar.get(Calendar.MONTH);
		int day = mycalendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
		if(!dlg.isShowing()){
			dlg.setTitle("初次领证日期");
			// Tag "issue" makes onDateSet store the value as the issue date and post it under
			// "issue_date".
			dlg.getDatePicker().setTag("issue");
			dlg.show();
		}
	}
	
	public void onValidFromClick(View view){
		Calendar mycalendar = Calendar.getInstance();
		int year = mycalendar.get(Calendar.YEAR);
		int month = mycalendar.get(Calendar.MONTH);
		int day = mycalendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
		if(!dlg.isShowing()){
			dlg.setTitle("有效起始日期");
			// Tag "valid" routes the value to validFrom and the server key "valid_from".
			dlg.getDatePicker().setTag("valid");
			dlg.show();
		}
	}
	
	public void onArchivesClick(View view){
		final EditText editArchives = new EditText(this);
		if(this.dataLicense.getArchives() != null) editArchives.setText(this.dataLicense.getArchives());
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("文件编码").setView(editArchives).
			setPositiveButton("确认", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = editArchives.getText().toString();
					if(val!=null){
						dataLicense.setArchives(val.trim());
						tvArchives.setText(dataLicense.getArchives());
						onPostData("archives", val.trim());
					}
				}				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}				
			});
		dlg.show();		
	}

	public void onBarcodeClick(View view){
		final EditText editBarcode = new EditText(this);
		if(this.dataLicense.getBarcode() != null) editBarcode.setText(this.dataLicense.getBarcode());
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("条形码").setView(editBarcode).
			setPositiveButton("确认", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String val = editBarcode.getText().toString();
					if(val!=null){
						dataLicense.setBarcode(val.trim());
						tvBarcode.setText(dataLicense.getBarcode());
						onPostData("barcode", val.trim());
					}
				}				
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}				
			});
		dlg.show();		
	}

	
	private void onLoadData(){
		Intent intent = this.getIntent();
		// Without the "bun" extra or its "license" key nothing is loaded, dataLicense stays null
		// and the views keep their layout texts.
		if(intent.hasExtra("bun")){
			Bundle bun = intent.getBundleExtra("bun");
			if(bun.containsKey("license")){
				this.dataLicense = (LicenseItem)bun.getSerializable("license");
				String val = this.dataLicense.getUserName();
				// Null or blank values leave the view with whatever text the layout gives it.
				if(val!=null && val.trim().length()>0) this.tvName.setText(val);
				int sex = this.dataLicense.getSex();
				// Sex values outside 0 to 2 are left unshown instead of indexing past the end of
				// sexes.
				if(sex<=2 && sex>=0) this.tvSex.setText(this.sexes[sex]);
				val = this.dataLicense.getNationality();
				if(val!=null && val.trim().length()>0) this.tvNationality.setText(val);
				
				val = this.dataLicense.getAddress();
				if(val!=null && val.trim().length()>0) this.tvAddress.setText(val);
				
				val = this.dataLicense.getBirthday();
				if(val!=null && val.trim().length()>0) this.tvBirthday.setText(val);
				
				val = this.dataLicense.getIssueDate();
				if(val!=null && val.trim().length()>0) this.tvIssueDate.setText(val);
				
				val = this.dataLicense.getValidFrom();
				if(val!=null && val.trim().length()>0) this.tvValidFrom.setText(val);

				val = this.dataLicense.getArchives();
				if(val!=null && val.trim().length()>0) this.tvArchives.setText(val);
				val = this.dataLicense.getBarcode();
				if(val!=null && val.trim().length()>0) this.tvBarcode.setText(val);
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_detail);
        
        this.app = (TjxApp)this.getApplication();
        
        ActionBar bar = this.getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        
        //Bind widgets for UI update
		this.tvName = (TextView)this.findViewById(R.id.tvName);
		this.tvSex = (TextView)this.findViewById(R.id.tvSex);
		this.tvNationality = (TextView)this.findViewById(R.id.tvNationality);
		this.tvAddress = (TextView)this.findViewById(R.id.tvAddress);
		this.tvBirthday = (TextView)this.findViewById(R.id.tvBirthday);
		this.tvIssueDate = (TextView)this.findViewById(R.id.tvIssueDate);
		this.tvValidFrom = (TextView)this.findViewById(R.id.tvValidFrom);
		this.tvArchives = (TextView)this.findViewById(R.id.tvArchives);
		this.tvBarcode = (TextView)this.findViewById(R.id.tvBarcode);
        
        this.onLoadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean rtnVal = true;
        switch (item.getItemId()) {
	        // Home returns the possibly edited license under the same "bun"/"license" keys that
	        // onLoadData reads, so the caller unpacks the result the same way it packed the input.
	        case android.R.id.home:
		        Intent intent = new Intent();
		        Bundle bun = new Bundle();
		        bun.putSerializable("license", this.dataLicense);
		        intent.putExtra("bun", bun);
		        setResult(RESULT_OK, intent);
		    	this.finish();
	            break;
	        default:
	            rtnVal = super.onOptionsItemSelected(item);
        }

        return rtnVal;
    }
    
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String tag = (String)view.getTag();
		// monthOfYear is zero-based, hence the +1; numbers are not zero-padded, so monthOfYear 0
		// becomes month 1 and day 7 is written as 7, not 07.
		String val = String.format("%d/%d/%d", year, monthOfYear+1, dayOfMonth);
		
		// Tags are compared ignoring case; a tag matching none of the three leaves the data
		// unchanged and posts nothing.
		if(tag.equalsIgnoreCase("birthday")){
			this.dataLicense.setBirthday(val);
			this.tvBirthday.setText(val);
			this.onPostData("birthday", val);
		}
		else if(tag.equalsIgnoreCase("issue")){
			this.dataLicense.setIssueDate(val);
			this.tvIssueDate.setText(val);
			this.onPostData("issue_date", val);
		}
		else if(tag.equalsIgnoreCase("valid")){
			this.dataLicense.setValidFrom(val);
			this.tvValidFrom.setText(val);
			this.onPostData("valid_from", val);
		}
	}
	
	/**
	 * Only messages whose what equals CODE_POST_LICENSE are parsed; any other code falls through
	 * to the default Handler behaviour.
	 */
	private class LicenseDetailHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==Constants.CODE_POST_LICENSE){
				// obj is taken to be the reply text; a null reply is ignored.
				this.parseLicense((String)msg.obj);
			}
			else{
				super.handleMessage(msg);
			}
		}
		
		private void parseLicense(String json){
			if(json != null){
				try {
					JSONObject obj = new JSONObject(json);
					// These defaults make a reply without "code" count as a failure: {"msg":"x"}
					// shows a toast "x", {} shows "KO", and {"code":200} shows nothing.
					int code = 500;
					String msg = "KO";
					if(obj.has("code")) code = obj.getInt("code");
					if(obj.has("msg")) msg = obj.getString("msg");
					if(code != 200)
						Toast.makeText(LicenseDetailActivity.this, msg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					// Malformed JSON or a non-integer code is only logged; the user sees no toast
					// and the local edit stays as it is.
					Log.e(LicenseDetailActivity.TAG, e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Built together with the activity object, so the no-argument Handler binds to the Looper of
	 * the thread that creates the activity, Android's main thread, and parseLicense can safely
	 * show toasts.
	 */
	private LicenseDetailHandler handler = new LicenseDetailHandler();
}
