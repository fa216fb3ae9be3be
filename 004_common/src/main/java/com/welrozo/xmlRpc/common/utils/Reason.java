/*
 * Enum with no constants, holding an int read through getVal.
 */
package com.welrozo.xmlRpc.common.utils;

public enum Reason 
{
	; 
	private int value;
	Integer getVal() {return value;}
}
