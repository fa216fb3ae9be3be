/*
 * Gives each system component an int code, such as FriendsAndFamily 101.
 */
package com.welrozo.xmlRpc.common.utils;

public enum SystemComponentId 
{
	base(0),
	FriendsAndFamily(101);
	private int value ; 
    private SystemComponentId(int value) {this.value = value;}
    Integer getVal() {return value;}
}
