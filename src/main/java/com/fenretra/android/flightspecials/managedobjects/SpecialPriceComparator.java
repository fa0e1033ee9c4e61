/*
 * Orders specials by ascending getPrice, with equal prices comparing as 0, so the cheapest sort
 * first.
 */
package com.fenretra.android.flightspecials.managedobjects;

import java.util.Comparator;

public class SpecialPriceComparator implements Comparator<Special> {
	
	public int compare(Special s1, Special s2) {
		float sp1=s1.getPrice();
		float sp2=s2.getPrice();

		return (sp1 > sp2 ? 1 : (sp1 < sp2 ? -1 : 0));
	  }

}
