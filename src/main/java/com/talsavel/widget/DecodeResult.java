/*
 * Mutable holder for a decode outcome of any type.
 */
package com.talsavel.widget;

public class DecodeResult {

	public Object result;

}
