/*
 * Equality and hashing rest only on the IATA code, whatever the name, region or country.
 */
package com.fenretra.android.flightspecials.managedobjects;

public abstract class ServiceableLocation {
	
	public abstract String getName();
	public abstract String getIataCode();
	public abstract String getRegion();
	public abstract String getCountry();
	
	@Override
	public boolean equals(Object o) {
		// The other object must be an instance of this object's class and have the same IATA code.
		return o != null
				&& this.getClass().isInstance(o)
				&& ((ServiceableLocation)o).getIataCode().equals(getIataCode());
	}

	@Override
	public int hashCode() {
		// Equal locations share an IATA code, so they hash alike.
		return getIataCode().hashCode();
	}

}
