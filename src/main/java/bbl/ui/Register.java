/*
 * Collects a new account's name, three contact fields and a password twice, then registers it with
 * the server. The submit click runs validateForm on the UI thread; if that passes, it shows a
 * progress dialog and starts a worker that calls committodb. The worker stores the outcome in
 * m_ret and posts runnableUi. runnableUi then shows a toast, closes the dialog and, on success,
 * closes the screen. The options menu offers exit and an about dialog.
 */
package bbl.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Register extends Activity {
	private EditText view_username;
	private EditText view_userqq;
	private EditText view_userwq;
	private EditText view_usermail;
	private EditText view_password;
	private EditText view_passwordConfirm;
	private Button view_submit;
	private Button back_btn;
	private ProgressDialog proDialog;
	private Handler handler = null;
	/**
	 * Set by the worker from committodb's result and read by runnableUi after the post, so it
	 * holds the outcome of the latest submit.
	 */
	private boolean m_ret = false;
    private static final int MENU_EXIT = 0;
    private static final int MENU_ABOUT = 1;

  
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		findViews();
		setListener();
		handler = new Handler();
	}

	private void findViews() {
		view_username = (EditText) findViewById(R.id.username);
		view_userqq = (EditText) findViewById(R.id.registerqq);
		view_userwq = (EditText) findViewById(R.id.registerwq);
		view_usermail= (EditText) findViewById(R.id.registermail);
		view_password = (EditText) findViewById(R.id.registerPassword);
		view_passwordConfirm = (EditText) findViewById(R.id.registerPasswordConfirm);
		view_submit = (Button) findViewById(R.id.registerSubmit);
		back_btn = (Button) findViewById(R.id.back_btn);
		

	}

	private void setListener() {
		view_submit.setOnClickListener(submitListener);
		back_btn.setOnClickListener(back_btn_click);
	}

	private OnClickListener submitListener = new OnClickListener() {
		public void onClick(View v) {
			String userName = view_username.getText().toString();
			String userqq = view_userqq.getText().toString();
			String userwq = view_userwq.getText().toString();
			String usermail = view_usermail.getText().toString();
			String password = view_password.getText().toString();
			String passwordConfirm = view_passwordConfirm.getText().toString();			
			// Nothing is sent unless every check in validateForm passes; failures only show a
			// toast.
			if (validateForm(userName,userqq, userwq,usermail, password, passwordConfirm)) {				
				//提交注册信息到数据库，并根据反映结果提示用户
				proDialog = ProgressDialog.show(Register.this, "连接中..", "请稍侯....", true,true);
					new Thread(new Runnable() {
						   public void run() {						       
						   // committodb reads the fields again from the views rather than using
						   // the values checked above.
						   m_ret = committodb();						   
						   handler.post(runnableUi);  
						   }
				  }).start();	
				}
			}
	};
	
	// 构建Runnable对象，在runnable中更新界面
		Runnable runnableUi=new  Runnable(){
		     public void run() {   	    	 
				      	//更新界面 
			     if (m_ret) {
					Toast.makeText(Register.this, "完成！", Toast.LENGTH_SHORT).show();
					proDialog.dismiss();
					finish();
				} else {
					Toast.makeText(Register.this, "失败！网络错误。",Toast.LENGTH_SHORT).show();
					proDialog.dismiss();
				}
		     
		    }   
		};
	private OnClickListener clearListener = new OnClickListener() {
		public void onClick(View v) {
			clearForm();
		}
	};

	private OnClickListener back_btn_click = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	/*
	 *把用户信息提交到数据库
	 * 
	 */ 
	private boolean committodb() {		
		
		// Posts name, qq, wq, mail and pwd as UTF-8 form fields to the adduser.php page on the
		// host from Login.GetHost(). The confirmation field is read but not sent.
		String userName = view_username.getText().toString();
		String userqq = view_userqq.getText().toString();
		String userwq = view_userwq.getText().toString();
		String usermail = view_usermail.getText().toString();
		String password = view_password.getText().toString();
		String passwordConfirm = view_passwordConfirm.getText().toString();
		boolean isSucceed = false;
		
		String connectUrl = Login.GetHost() +"adduser.php";
	    HttpPost request = new HttpPost(connectUrl);
        List <BasicNameValuePair> params = new ArrayList <BasicNameValuePair> ();
        params.add(new BasicNameValuePair("name", userName));
        params.add(new BasicNameValuePair("qq",userqq));
        params.add(new BasicNameValuePair("wq",userwq));
        params.add(new BasicNameValuePair("mail",usermail));
        params.add(new BasicNameValuePair("pwd", password));
        try {
           request.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8)); 
           HttpResponse response = new DefaultHttpClient().execute(request);  
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //HTTP请求成功 判断返回值
               String result = EntityUtils.toString(response.getEntity());	
               System.out.println("result= "+result);
               // The body must be exactly a newline followed by 1; for example "1" or "\n1\n"
               // counts as failure.
               if (result.equals("\n1")){
           		isSucceed = true; 
               } 
            }          	

        } catch (Exception e) {e.printStackTrace();}  
         // False after a non-200 status, any other body or any exception, since isSucceed starts
         // false.
         return isSucceed;   
	}
	
	/*
	 * 验证输入栏内是否准确
	 * 
	 */

	private boolean validateForm(String userName,String userqq, String userwq,String usermail,
			String password, String passwordConfirm) {
		// Checks run in a fixed order, and each failure adds one message line. For example, an
		// empty name with passwords "a" and "b" gives two lines: the name hint and the mismatch
		// hint.
		boolean isSucceed = false;
		StringBuilder suggest = new StringBuilder();
        Log.d(this.toString(), "validate");

		if (userName.length() < 1) {			
			suggest.append(getText(R.string.suggust_userName) + "\n");
		}
		// At least one of the three contact fields must be filled; only when all three are empty
		// is this hint added.
		if((userqq.length() < 1)&&(userwq.length() < 1)&&(usermail.length() < 1)){
			suggest.append(getText(R.string.suggust_userinfo) + "\n");
		}
		if ((password.length() < 1) || (passwordConfirm.length() < 1)) {
			suggest.append(getText(R.string.suggust_passwordNotEmpty) + "\n");
		}
		// Two empty passwords are equal, so in that case only the not-empty message appears, not
		// the mismatch one.
		if (!password.equals(passwordConfirm)) {								
			suggest.append(getText(R.string.suggest_passwordNotSame) + "\n");	
		}
		if (suggest.length() > 0) {
			// The subSequence drops the last newline, so two messages show as two lines with no
			// blank line after them.
			Toast.makeText(this,suggest.subSequence(0, suggest.length() - 1), Toast.LENGTH_SHORT).show();
		} else {
			isSucceed = true;
		}
		
		return isSucceed;
	}

	// 清空表格
	private void clearForm() {
		// Empties all six inputs and puts the cursor back in the name field.
		view_username.setText("");
		view_userqq.setText("");
		view_userwq.setText("");
		view_usermail.setText("");
		view_password.setText("");
		view_passwordConfirm.setText("");
		view_username.requestFocus();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		super.onCreateOptionsMenu(menu);
		// Item ids are MENU_EXIT and MENU_ABOUT, which onMenuItemSelected switches on.
		menu.add(0, MENU_EXIT, 0, R.string.MENU_EXIT);
		menu.add(0, MENU_ABOUT, 0, R.string.MENU_ABOUT);
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId,item);
		switch (item.getItemId()) {
			case MENU_EXIT:
				finish();
				break;
			case MENU_ABOUT:
				alertAbout();
				break;
		}
		// Returns true for every item, including ids it doesn't handle.
		return true;
	}
	
	private void alertAbout() {		
		// The OK button's listener does nothing, so pressing it just closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.MENU_ABOUT)
			.setMessage(R.string.aboutInfo)							
			.setPositiveButton(R.string.ok_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					}).show();
	}
}
