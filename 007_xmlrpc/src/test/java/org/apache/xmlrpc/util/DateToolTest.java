/*
 * Checks that DateTool writes instants as a compact date, a T, the time and a signed hh:mm offset,
 * in UTC by default and in a set zone otherwise, and that parse gives back the same instant.
 */
package org.apache.xmlrpc.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateToolTest {

  @Test
  public void formatsInUtcAndParsesBack() throws Exception {
    DateTool tool = new DateTool();
    Date date = new Date(1700000000000L);
    String text = tool.format(date);
    assertEquals("20231114T22:13:20+00:00", text);
    assertEquals(date, tool.parse(text));
  }

  @Test
  public void zonedStringKeepsItsOffsetInSummerTime() throws Exception {
    DateTool tool = new DateTool();
    tool.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
    Date date = new Date(1690000000000L);
    String text = tool.format(date);
    // Brussels is two hours ahead in summer, so 04:26:40 UTC is written as 06:26:40+02:00.
    assertEquals("20230722T06:26:40+02:00", text);
    assertEquals(date, tool.parse(text));
  }
}
