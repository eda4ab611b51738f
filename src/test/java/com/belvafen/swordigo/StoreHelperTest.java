/*
 * Checks that getResponseDesc formats a code as "code:name" and falls back to "Unknown" for codes
 * it does not name, such as -1 and 9.
 */
package com.belvafen.swordigo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoreHelperTest
{
	@Test
	public void responseDescNamesKnownCodesAndMarksOthersUnknown()
	{
		assertEquals("7:Item Already Owned", StoreHelper.getResponseDesc(7));
		assertEquals("-1:Unknown", StoreHelper.getResponseDesc(-1));
		assertEquals("9:Unknown", StoreHelper.getResponseDesc(9));
	}
}
