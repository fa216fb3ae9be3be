/*
 * Checks three sets of XML-RPC helpers: typed member getters on a request map, response-code
 * packing, and the Subscriber structure's checks. Faults arrive as the checked
 * ExtendedRpcException. wrap turns them into a RuntimeException so they fit a Runnable, and
 * assertFault unwraps the cause to compare its code and message.
 */
package com.welrozo.xmlRpc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

import com.welrozo.xmlRpc.common.structures.Subscriber;
import com.welrozo.xmlRpc.common.utils.CompletionStatus;
import com.welrozo.xmlRpc.common.utils.ExtendedRpcException;
import com.welrozo.xmlRpc.common.utils.SystemComponentId;
import com.welrozo.xmlRpc.common.utils.responseCode;
import com.welrozo.xmlRpc.common.utils.utils;

public class CommonTest {

	private static void assertFault(int code, String message, Runnable call) {
		try {
			call.run();
			// fail throws an AssertionError, not a RuntimeException, so the catch below does not
			// swallow a missing fault.
			fail("expected fault " + code);
		} catch (RuntimeException e) {
			ExtendedRpcException fault = (ExtendedRpcException) e.getCause();
			assertEquals(code, fault.code);
			assertEquals(message, fault.getMessage());
		}
	}

	private interface Call { void run() throws ExtendedRpcException; }

	private static Runnable wrap(Call call) {
		return () -> {
			try { call.run(); } catch (ExtendedRpcException e) { throw new RuntimeException(e); }
		};
	}

	@Test
	public void memberGettersGiveValueOrFault() throws Exception {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("count", 7);
		assertEquals(Integer.valueOf(7), utils.getIntegerMemeber(request, "count", true));
		// An absent member that is not mandatory gives null instead of a fault. The Integer under
		// count, when asked for as a String, gives the type fault 1002.
		assertNull(utils.getStringMemeber(request, "name", false));
		assertFault(1001, "name:Mandatory Field Missing", wrap(() -> utils.getStringMemeber(request, "name", true)));
		assertFault(1002, "count:Illegal Data Type", wrap(() -> utils.getStringMemeber(request, "count", true)));
	}

	@Test
	public void responseCodePacksStatusComponentAndReason() {
		// The expected code ends in 005, the reason passed here.
		assertEquals(1101005, responseCode.getResponseCode(CompletionStatus.failure_MayRetry, SystemComponentId.FriendsAndFamily, 5));
	}

	@Test
	public void subscriberNeedsIdAndAcceptsOnlyMsisdn() throws Exception {
		HashMap<String, Object> struct = new HashMap<String, Object>();
		struct.put("id", "32470000000");
		// With no type member, the subscriber is expected to default to MSISDN.
		assertEquals("MSISDN", new Subscriber(struct).getType());
		struct.put("type", "IMSI");
		assertFault(1003, "Data OutOf Bounds", wrap(() -> new Subscriber(struct)));
		assertFault(1001, "id:Mandatory Field Missing", wrap(() -> new Subscriber(new HashMap<String, Object>())));
	}
}
