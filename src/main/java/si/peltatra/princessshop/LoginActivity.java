/*
 * Drives the sign-in screen, which holds three forms on one layout: login, registration and
 * password reset. Each button's click handler checks its form locally and shows an error dialog on
 * failure, or else posts the fields as name/value pairs through an AsyncRequest tagged with a
 * request type. Replies arrive in asyncResponse, which turns error strings into a message and
 * sends successful login or registration replies to handleLoginResponse. That method stores the
 * user data in Settings, marks the user logged in, opens the profile screen and closes this one.
 */
package si.peltatra.princessshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;
import si.peltatra.princessshop.lib.Settings;

/**
 * Implements the request callback, so each AsyncRequest built with this activity can hand its
 * reply back to asyncResponse together with the type it was given.
 */
public class LoginActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete{
	
	EditText				editTextUsername;
	EditText				editTextPassword;
	EditText				editTextEmail;
	EditText				editTextName;
	EditText				editTextPass1;
	EditText				editTextPass2;
	EditText				editTextForgotPassEmail;
	
	RelativeLayout			loginBtn;
	RelativeLayout			registerBtn;
	RelativeLayout			forgotPassBtn;
	
	ActionBar				actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Globals.setActionBar(this,true);
		
		// Hides the tbar_card item in the action bar's custom view; this needs a custom view
		// already set on the bar, which is why it follows the Globals.setActionBar call.
		getSupportActionBar().getCustomView().findViewById(R.id.tbar_card).setVisibility(View.GONE);
		
		BindControls();
	}
	
	/**
	 * Looks up every field and button from activity_login and wires the three buttons; it must run
	 * after setContentView, or findViewById returns null.
	 */
	private void BindControls(){
		editTextUsername = (EditText)findViewById(R.id.editTextUsername);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		
		editTextEmail = (EditText)findViewById(R.id.editTextEmail);
		editTextName = (EditText)findViewById(R.id.editTextName);
		editTextPass1 = (EditText)findViewById(R.id.editTextPass1);
		editTextPass2 = (EditText)findViewById(R.id.editTextPass2);
		
		editTextForgotPassEmail = (EditText)findViewById(R.id.editTextForgotPassMail);
		
		loginBtn = (RelativeLayout)findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLogin();
			}
		});
		
		registerBtn = (RelativeLayout)findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestRegistration();
			}
		});
		
		forgotPassBtn = (RelativeLayout)findViewById(R.id.forgotPassBtn);
		forgotPassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestForgotPass();
			}
		});
	}
	
	private void requestLogin(){
		// Only lengths are checked: a username under 3 characters (e.g. "ab") or a password under
		// 5 shows the enter_all dialog and sends nothing.
		if(editTextUsername.length() < 3 || editTextPassword.length() < 5){
			String message = getString(R.string.enter_all);
			new AlertDialog.Builder(this)
		    .setTitle(R.string.error)
		    .setMessage(message)
		    .setNeutralButton(R.string.v_redu, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
		    	
		    }
		    })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}else{
			// premakneme na prijavo
			// posljemo requeet in cakmo na odgovor
			
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		     // The %s format turns the Editable into a plain String; the username field is sent
		     // under the key email.
		     postParams.add(new BasicNameValuePair("email", String.format("%s", editTextUsername.getText())));
		     postParams.add(new BasicNameValuePair("password", String.format("%s", editTextPassword.getText())));
		     
		     // The request type travels with the request so asyncResponse can tell a login reply
		     // from the others, while the query parameter picks the server action.
		     AsyncRequest myRequest = new AsyncRequest(this, "POST", postParams, Globals.TYPE_LOGIN);
		     myRequest.execute(Globals.APP_URL + "?action=login");
		}
	}
	
	/**
	 * Checks run in order and only the first failure sets the message, so a bad email hides a name
	 * that is too short; only when all pass is the request sent and allOK left true.
	 */
	private void requestRegistration(){
		String message = "";
		boolean allOK = true;
		
		if(!isEmailValid(editTextEmail.getText().toString())){ // email
			message = getString(R.string.email_invalid);
			allOK = false;
		}else if(editTextName.length() < 3){ // name
			message = getString(R.string.input_name);
			allOK = false;
		}else if(!editTextPass1.getText().toString().equals(editTextPass2.getText().toString())){ // password not match
			message = getString(R.string.pass_mismatch);
			allOK = false;
		}else{
			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		     postParams.add(new BasicNameValuePair("email", String.format("%s", editTextEmail.getText())));
		     postParams.add(new BasicNameValuePair("name_surname", String.format("%s", editTextName.getText())));
		     postParams.add(new BasicNameValuePair("password", String.format("%s", editTextPass1.getText())));
		     
		     AsyncRequest myRequest = new AsyncRequest(this, "POST", postParams, Globals.TYPE_REGISTER);
		     myRequest.execute(Globals.APP_URL + "?action=register");
		}
		
		if(!allOK){
			new AlertDialog.Builder(this)
		    .setTitle(R.string.error)
		    .setMessage(message)
		    .setNeutralButton(R.string.v_redu, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
		    	
		    }
		    })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
	}
	
	/**
	 * Sends the reset email without any local check; the reply alone decides what the user sees.
	 */
	private void requestForgotPass(){
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
	     postParams.add(new BasicNameValuePair("email", String.format("%s", editTextForgotPassEmail.getText())));
	     
	     AsyncRequest myRequest = new AsyncRequest(this, "POST", postParams, Globals.TYPE_FORGOT_PASS);
	     myRequest.execute(Globals.APP_URL + "?action=forgot_pass");
	}
	
	@Override
	public void asyncResponse(String result, int requestType) throws JSONException {
		Log.d("response","result1 received, type: " + requestType);
		
		String message = getString(R.string.connection_reset);
		boolean allOK = true;
		
		if(result.equals(Globals.RESPONSE_CANCELLED)){
			allOK = false;
		}else if(result.equals("error-exist") || result.equals("error-empty")){
			allOK = false;
			if(result.equals("error-exist")){
				message = getString(R.string.login_user_exists);
			}else if(result.equals("error-empty")){
				message = getString(R.string.fields_empty);
			}
		}else{
			if(requestType == Globals.TYPE_LOGIN){
				if(result.equals("error")){
					message = getString(R.string.login_error);
					allOK = false;
				}else{
					// Any login reply other than the literal error is treated as the user's JSON
					// record.
					handleLoginResponse(result, requestType);
				}
			}else if(requestType == Globals.TYPE_REGISTER){
				// A registration reply is parsed the same way as a login, so a new account is
				// signed in at once.
				handleLoginResponse(result, requestType);
			}else if(requestType == Globals.TYPE_FORGOT_PASS){
				// The reset reply is 0 for an unknown address and 1 when the mail went out; any
				// other text leaves allOK true and shows nothing.
				if(result.equals("0")){
					message = getString(R.string.login_mail_missing);
					allOK = false;
				}else if(result.equals("1")){
					// Clears the field and shows a notice rather than an error, and allOK stays
					// true so the error dialog below is skipped.
					editTextForgotPassEmail.setText("");
					message = getString(R.string.forgot_send);
					new AlertDialog.Builder(this)
				    .setTitle(R.string.title_obvestilo)
				    .setMessage(message)
				    .setNeutralButton(R.string.v_redu, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
				    	
				    }
				    })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
				}
			}
		}
		
		if(!allOK){
			// te napake definitivno v obliki alerta
			new AlertDialog.Builder(this)
		    .setTitle(R.string.error)
		    .setMessage(message)
		    .setNeutralButton(R.string.v_redu, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
		    	
		    }
		    })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
	}
	
	/**
	 * Expects a JSON object with user_id, email, name_surname, hash and sum_price; all reads come
	 * before the Settings writes, so a missing key throws JSONException before anything is stored.
	 */
	private void handleLoginResponse(String result, int requestType) throws JSONException{
		JSONObject jsonObj = new JSONObject(result);
		
		int userId = jsonObj.getInt("user_id");
		String email = jsonObj.getString("email");
		String name = jsonObj.getString("name_surname");
		String hash = jsonObj.getString("hash");
		String sum_price = jsonObj.getString("sum_price");
		
		Settings.SetUserID(userId);
		Settings.SetUserEmail(email);
		Settings.SetUserName(name);
		Settings.SetHashCode(hash);
		// sum_price arrives as a string and is reformatted to two decimals with a comma, e.g. 12.5
		// becomes 12.50 and then 12,50; %.2f uses the device locale, so the replace only matters
		// where that locale gives a dot.
		float price = Float.parseFloat(sum_price);
		Settings.SetShopListPriceSum(String.format("%.2f", price).replace('.', ','));
		// The logged-in flag is set last, after every user field is stored.
		Settings.SetIsLoggedIn(true);
		
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
		// finish removes the login screen so Back from the profile does not return here.
		finish();
	}
	
	public boolean isEmailValid(String email) {
		Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
