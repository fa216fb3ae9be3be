/*
 * Packs status, component and reason into one int, e.g. failure_MayRetry, FriendsAndFamily, 5
 * gives 1000000+101000+5 = 1101005.
 */
package com.welrozo.xmlRpc.common.utils;

public class responseCode 
{
	public static int getResponseCode( CompletionStatus CompStatus,SystemComponentId sysId,Reason reason)
	{
		return 1000000*CompStatus.getVal() + 1000*sysId.getVal() + reason.getVal();
	}
	public static int getResponseCode( CompletionStatus CompStatus,SystemComponentId sysId,int reason)
	{
		return 1000000*CompStatus.getVal() + 1000*sysId.getVal() + reason;
	}
}
