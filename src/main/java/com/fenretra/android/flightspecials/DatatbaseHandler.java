/*
 * Declares an empty class with no fields or methods.
 */
package com.fenretra.android.flightspecials;

public class DatatbaseHandler 
{
}
