/*
 * Shows the agreement screen: it starts Appsee with a key from resources, inflates the agreement
 * layout, and listens for taps on the agree button and three policy links. Agreeing records
 * acceptance in UserPreferences and finishes with RESULT_OK, pressing back finishes with
 * RESULT_CANCELED, and each link opens its page in WebViewDialogActivity through the "url" extra.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.appsee.Appsee;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

public class Agreement extends Activity implements View.OnClickListener {
	
	public static final int AGREEMENT_ACCEPT_REQ = 499;

	private static final String URL_TERMS_OF_USE = "http://portal.vendor.example/uat/info/terms/terms.html";
	private static final String URL_PRIVACY_POLICY = "http://portal.vendor.example/uat/info/privacy/home.html";
	private static final String URL_PRIVACY_NOTICE = "http://portal.vendor.example/uat/info/privacy-notice/index.html";


	private UserPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Appsee.start(getString(R.string.appsee_api_key));
		
		setContentView(R.layout.agreement);
		
		prefs = UserPreferences.getPreferences(this);
		
		findViewById(R.id.agreeBtn).setOnClickListener(this);
		findViewById(R.id.privacyNotice).setOnClickListener(this);
		findViewById(R.id.privacyPolicy).setOnClickListener(this);
		findViewById(R.id.termsOfUseLink).setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.agreeBtn:
			// Acceptance is stored before RESULT_OK is set and the activity finishes, so the
			// preference is written whenever the caller sees RESULT_OK.
			prefs.acceptAgreement();
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.termsOfUseLink:
			Intent termsOfUse = new Intent(Agreement.this, WebViewDialogActivity.class);
			termsOfUse.putExtra("url", URL_TERMS_OF_USE);
			startActivity(termsOfUse);
			break;
		case R.id.privacyNotice:
			Intent privacyNotice = new Intent(Agreement.this, WebViewDialogActivity.class);
			privacyNotice.putExtra("url", URL_PRIVACY_NOTICE);
			startActivity(privacyNotice);
			break;
		case R.id.privacyPolicy:
			Intent privacyPolicy = new Intent(Agreement.this, WebViewDialogActivity.class);
			privacyPolicy.putExtra("url", URL_PRIVACY_POLICY);
			startActivity(privacyPolicy);
			break;
		}
	}
}
