/*
 * Defines numeric XML-RPC fault codes and builds an XmlRpcException whose message is the fixed
 * text looked up for its code. The static block fills the lookup table once at class load, before
 * any constructor can run. The second constructor puts caller text, such as a member name, in
 * front of that fixed text.
 */
package com.welrozo.xmlRpc.common.utils;

import java.util.HashMap;

import org.apache.xmlrpc.XmlRpcException;

//This class shall carry rpc error and its describing message 
public class ExtendedRpcException extends XmlRpcException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Request validation faults run from 1000 to 1005; connection and socket timeout codes follow
	 * from 1008.
	 */
	public static final int IllegalRequestMessage    = 1000;
	public static final int MandatoryFieldMissing    = 1001;
	public static final int IllegalDataType 		 = 1002;
	public static final int DataOutOfBounds 		 = 1003;
	public static final int UnknownOperation 	     = 1004;
	public static final int InternalServerError 	 = 1005;

	
	public static final int OverloadRejection = 1007;
	
	public static final int Cms_Air_ConnectionTimeOut       = 1008;
	public static final int Cms_Air_SocketTimeOut           = 1009;

	public static final int Cms_Flow_ConnectionTimeOut      = 1010;
	public static final int Cms_Flow_SocketTimeOut          = 1011;
	
	public static final int SpApi_Flow_ConnectionTimeOut      = 1010;
	public static final int SpApi_Flow_SocketTimeOut          = 1011;
	
	/**
	 * Keyed by fault code and read only by the constructors.
	 */
	private static HashMap<Integer, String> faultStrings = new HashMap<Integer,String>();
	static
	{
			faultStrings.put(IllegalRequestMessage,     "Illegal Request Message");
			faultStrings.put(MandatoryFieldMissing,     "Mandatory Field Missing");
			faultStrings.put(IllegalDataType,           "Illegal Data Type");
			faultStrings.put(DataOutOfBounds,           "Data OutOf Bounds");
			faultStrings.put(UnknownOperation,          "Unknown Operation");
			faultStrings.put(InternalServerError,       "Internal Server Error");

			faultStrings.put(OverloadRejection,         "Overload Rejection");
			faultStrings.put(Cms_Air_ConnectionTimeOut, "Cms_Air_ConnectionTimeOut");
			faultStrings.put(Cms_Air_SocketTimeOut,     "Cms_Air_SocketTimeOut");

			faultStrings.put(Cms_Flow_ConnectionTimeOut,"Cms_Flow_ConnectionTimeOut");
			faultStrings.put(Cms_Flow_SocketTimeOut,    "Cms_Flow_SocketTimeOut");
	}
	
	public ExtendedRpcException(int exeptionCouse_)
	{
		// A code with no table entry gives the exception a null message.
		super(exeptionCouse_, faultStrings.get(exeptionCouse_) ); 
	}
	
	/**
	 * For example, code 1001 with message "id" gives "id:Mandatory Field Missing"; an unmapped
	 * code gives "id:null".
	 */
	public ExtendedRpcException(int exeptionCouse_ , String message)
	{super(exeptionCouse_ , message+":"+faultStrings.get(exeptionCouse_)); }
	

}
