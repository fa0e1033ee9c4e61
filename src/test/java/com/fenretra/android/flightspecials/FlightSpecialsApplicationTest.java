/*
 * Checks under Robolectric that the running application object is the app's own class and that
 * every font the font helper lists loads as a typeface.
 */
package com.fenretra.android.flightspecials;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenretra.android.flightspecials.ui.font.FontHelper;

@RunWith(RobolectricTestRunner.class)
public class FlightSpecialsApplicationTest {

	@Test
	public void applicationStartsAndServesItsFonts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FlightSpecialsApplication);
		for (FontHelper.Font font : FontHelper.Font.values()) {
			// Each enum name, lowercased, builds the asset path fonts/gotham-<name>.otf. The name
			// is also the failure message, so a missing font is reported by name.
			assertNotNull(font.name(), FontHelper.getTypeface("fonts/gotham-" + font.name().toLowerCase() + ".otf"));
		}
	}
}
