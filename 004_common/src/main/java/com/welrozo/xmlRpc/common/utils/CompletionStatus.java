package com.welrozo.xmlRpc.common.utils;

/**
 * Integer values feed the millions digit of responseCode.getResponseCode, so they must stay single
 * digits.
 */
public enum CompletionStatus 
{
	success(0),                    //Transaction completed successfully
	failure_MayRetry(1),           //Temporary error : Retry possible.
	failure_MayNotRetry(2), //Error: No retry allowed.
	rejection(3);                  //Failure: Can not be retried
	private int value ; 
    private CompletionStatus(int value) 
    {this.value = value;}
    public int getVal() {return value;}
}
