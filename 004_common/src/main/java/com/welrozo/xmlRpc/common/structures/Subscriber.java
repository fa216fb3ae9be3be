/*
 * Holds a subscriber id and type, set directly or read from an XML-RPC struct.
 */
package com.welrozo.xmlRpc.common.structures;

import com.welrozo.xmlRpc.common.utils.ExtendedRpcException;
import com.welrozo.xmlRpc.common.utils.utils;

import java.util.HashMap;

public class Subscriber {
	String id = null;
	String type = null;
	public Subscriber(){}
	public Subscriber(String id_){this.id=id_;}
	public Subscriber(String id_,String Type){this.id=id_;this.type=Type;}
	public String getId() {return id;}
	public String getType() {return type;}
	/**
	 * The id is mandatory. A missing type defaults to MSISDN, and any other value throws
	 * DataOutOfBounds, so a struct-built subscriber always has type MSISDN.
	 */
	public Subscriber(HashMap<String, Object> subscriberStruct) throws ExtendedRpcException 
	{
		this.id = utils.getStringMemeber(subscriberStruct, "id", true);
		String Type = utils.getStringMemeber(subscriberStruct, "type", false);
		if((Type==null)||(Type.equals("MSISDN")))
		{
			this.type = "MSISDN";
		}
		else throw new ExtendedRpcException(ExtendedRpcException.DataOutOfBounds);
		
	}
	
}
