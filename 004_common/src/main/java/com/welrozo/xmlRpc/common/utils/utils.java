/*
 * Reads typed members out of XML-RPC structs, which arrive as string-keyed maps, and turns missing
 * or mistyped members into ExtendedRpcException faults. Each getter follows the same steps. An
 * absent key throws MandatoryFieldMissing when the member is mandatory and otherwise returns null.
 * A present value is cast to the wanted type. A ClassCastException becomes IllegalDataType, and
 * any other exception becomes InternalServerError, each carrying the member name. Subscriber's
 * struct constructor reads its id and type through getStringMemeber this way.
 */
package com.welrozo.xmlRpc.common.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class utils 
{
	
	public static HashMap<String, Object> convertObjToMap(Object obj_) throws ExtendedRpcException 
	{
		try
		{
			// At runtime the cast checks only that the object is a HashMap, not its key or value
			// types, so a HashMap with non-String keys passes; a null obj_ is returned as null.
			return (HashMap<String, Object>)obj_;
		}
		catch(ClassCastException E)
		{
			throw new ExtendedRpcException(ExtendedRpcException.IllegalDataType, "expecying Struct");
		}
		catch(Exception e)
		{
			throw new ExtendedRpcException(ExtendedRpcException.InternalServerError, "expecying Struct");
		}
	}
	
	public static HashMap<String, Object> getStructMemeber(Map<String, Object>    request, String memberName, boolean isMandatory ) throws ExtendedRpcException
	{		
		// A key present with a null value passes this check and returns null even when mandatory,
		// since casting null never throws.
		if(!request.containsKey(memberName))
		{
			if(isMandatory) 
			 { throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing,   memberName ); }
			else
			 {return null ;}
		}
		try
		{
			return (HashMap<String, Object>)request.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
		
	}
	
	public static String getStringMemeber(Map<String, Object> requestHeader, String memberName, boolean isMandatory ) throws ExtendedRpcException
	{
		if(!requestHeader.containsKey(memberName)) 
		{
			 if(isMandatory) 
			   { throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing,   memberName ); }
			 else 
			   {return null ;}
		}
		
		try
		{
			// A number or other non-String value fails with IllegalDataType; it is not converted
			// to text.
			return (String)requestHeader.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
		
	}
	
	public static Integer getIntegerMemeber(Map<String, Object> tmpMap, String memberName, boolean isMandatory) throws ExtendedRpcException
	{
		if(!tmpMap.containsKey(memberName)) 
		{
			if(isMandatory)  {throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing, memberName );}
			else {return null;}
		}
		try
		{
			// Only an Integer passes, so a Long or a digit string fails with IllegalDataType
			// rather than being converted.
			return (Integer)tmpMap.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
	}
	
	public static Date getDateMemeber(Map<String, Object> requestHeader, String memberName, boolean isMandatory) throws ExtendedRpcException
	{
		if(!requestHeader.containsKey(memberName)) 
		{
			if(isMandatory)  {throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing, memberName );}
			else {return null ;}
		}
		try
		{
			// The value must already be a java.util.Date object; a date given as a string fails
			// with IllegalDataType.
			return (Date)requestHeader.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
	}

	public static Boolean getBooleanMemeber(Map<String, Object> requestHeader, String memberName, boolean isMandatory ) throws ExtendedRpcException
	{
		if(!requestHeader.containsKey(memberName))
		{
			if(isMandatory){throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing, memberName );}
			else { return null ; }
		}
		try
		{
			// Only a Boolean object passes; the strings "true" or "1" fail with IllegalDataType.
			return (Boolean)requestHeader.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
	}
	
	public static Object[] getArrayMemeber(Map<String, Object> map, String memberName, boolean isMandatory ) throws ExtendedRpcException
	{
		if(!map.containsKey(memberName)) 
		{
			if(isMandatory){throw new ExtendedRpcException(ExtendedRpcException.MandatoryFieldMissing,   memberName );}
			else {return null;}
		}
		try
		{
			// Any reference-type array passes because it is an Object[], but a List or a primitive
			// array such as int[] fails with IllegalDataType.
			return (Object[])map.get(memberName);
		}catch(ClassCastException E){throw new ExtendedRpcException( ExtendedRpcException.IllegalDataType, memberName);}
		catch(Exception e){throw new ExtendedRpcException( ExtendedRpcException.InternalServerError, memberName);}
	}
	
	
	

}
