/*
 * Shows a news item by loading the url extra from its Intent into a WebView with JavaScript
 * enabled; BindControls runs after newsUrl is read so the load has its address.
 */
package si.peltatra.princessshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import org.json.JSONException;

import si.peltatra.princessshop.lib.AsyncRequest;
import si.peltatra.princessshop.lib.Globals;

public class NewsDetailActivity extends ActionBarActivity implements AsyncRequest.OnAsyncRequestComplete{

	WebView webView;
	String newsUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		
		Intent intent = getIntent();
		newsUrl = intent.getStringExtra("url");
		
		Globals.setActionBar(this, true);
		
		BindControls();
	}
	
	private void BindControls(){
		webView = (WebView)findViewById(R.id.webViewNews);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(newsUrl);
	}
	
	@Override
	public void asyncResponse(String response, int type) throws JSONException{
		
		
		
	}

}
