/*
 * Builds the About tab: it inflates the about layout, fills two text views with the last app
 * version and last update time read from the inherited prefs object, and makes itself the click
 * listener for three buttons. A tap on the terms of use, privacy notice or privacy policy button
 * starts WebViewDialogActivity with the matching page address in the "url" extra.
 */
package com.fenretra.android.flightspecials;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmebex.flightspecials.R;

public class AboutTabContent extends VirginSpecialsAbsTabContent implements View.OnClickListener {
	
	private static final String URL_TERMS_OF_USE = "https://mobile.airline.example/airline/info/terms/terms.html";

	private static final String URL_PRIVACY_POLICY = "https://mobile.airline.example/airline/info/privacy/home.html";
	private static final String URL_PRIVACY_NOTICE = "https://mobile.airline.example/airline/info/privacy-notice/index.html";



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container, not this method.
		View content = inflater.inflate(R.layout.about, container, false);

		TextView versionSpace = (TextView) content.findViewById(R.id.versionNum);
		versionSpace.setText(prefs.getLastAppVersion());
		TextView updateDateSpace = (TextView) content.findViewById(R.id.lastUpdateTime);
		updateDateSpace.setText(prefs.getLastAppUpdateTime());

		content.findViewById(R.id.privacyNoticeBtn).setOnClickListener(this);
		content.findViewById(R.id.privacyPolicyBtn).setOnClickListener(this);
		content.findViewById(R.id.touBtn).setOnClickListener(this);
		return content;
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one address constant; any other id falls through the switch and
		// does nothing.
		switch (v.getId()) {
			case R.id.touBtn:
				Intent termsOfUse = new Intent(activity, WebViewDialogActivity.class);
				termsOfUse.putExtra("url", URL_TERMS_OF_USE);
				startActivity(termsOfUse);
				break;
			case R.id.privacyNoticeBtn:
				Intent privacyNotice = new Intent(activity, WebViewDialogActivity.class);
				privacyNotice.putExtra("url", URL_PRIVACY_NOTICE);
				startActivity(privacyNotice);
				break;
			case R.id.privacyPolicyBtn:
				Intent privacyPolicy = new Intent(activity, WebViewDialogActivity.class);
				privacyPolicy.putExtra("url", URL_PRIVACY_POLICY);
				startActivity(privacyPolicy);
				break;
		}
	}
}
