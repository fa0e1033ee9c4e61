/*
 * Orders locations by name with String.compareTo, which is case-sensitive and throws if a name is
 * null.
 */
package com.fenretra.android.flightspecials.managedobjects;

import java.util.Comparator;

public class PortNameComparator implements Comparator<ServiceableLocation> {
	
	@Override
	public int compare(ServiceableLocation port1, ServiceableLocation port2) {
		final String port1Name = port1.getName();
		final String port2Name = port2.getName();
		return port1Name.compareTo(port2Name);
	}

}
