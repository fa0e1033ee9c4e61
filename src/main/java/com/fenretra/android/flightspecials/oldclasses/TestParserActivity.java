/*
 * Test activity that builds a fixed fares-feed URL when created and hands it to Parser.parseFares,
 * with itself as the context. A malformed URL only prints its stack trace; nothing is shown on
 * screen.
 */
package com.fenretra.android.flightspecials.oldclasses;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.fenretra.android.flightspecials.feed.Parser;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Quick and dirty test harness for parsing. 
 * 
 */
public class TestParserActivity extends ActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Parser();

    	try {
    		URL url = new URL("http://fares-mediator.staging.example/bestfares/fares?category=regular&destination=SYD&origin=BNE");
    		
			Parser.parseFares(this, url);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

}
