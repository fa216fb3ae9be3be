/*
 * Tests DBDriverManager against Derby stored procedures whose bodies are the static methods of
 * this class. The schema is created once, through executeSQL, before any test runs. The tests then
 * call each kind of procedure: integer, long and string OUT results, a returned result set, and a
 * procedure that does not exist.
 */
package com.welrozo.utilities.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBDriverManagerTest
{
    
    // Derby runs these as the bodies of the stored procedures declared below.
    public static void addInts(int a, int b, int[] sum)
    {
        // Derby's PARAMETER STYLE JAVA passes each OUT parameter as a one-element array, so the
        // result goes into index 0.
        sum[0] = a + b;
    }
    
    public static void square(long a, long[] result)
    {
        result[0] = a * a;
    }
    
    public static void greet(String name, String[] result)
    {
        result[0] = "Hello " + name;
    }
    
    public static void listNames(String prefix, ResultSet[] rs) throws Exception
    {
        // Inside a procedure, the default connection is the caller's own connection. The query's
        // result set goes back through rs[0] as the one dynamic result set that the declaration
        // allows.
        Connection conn = DriverManager.getConnection("jdbc:default:connection");
        java.sql.PreparedStatement stmt = conn.prepareStatement(
                "SELECT NAME FROM PEOPLE WHERE NAME LIKE ? ORDER BY NAME");
        stmt.setString(1, prefix + "%");
        rs[0] = stmt.executeQuery();
    }
    
    private static final DBDriverManager DB = DBDriverManager.getInstance();
    
    @BeforeClass
    public static void createSchema()
    {
        // This suffix is shared by every CREATE PROCEDURE below. Each procedure appends its method
        // name and a closing quote, which gives EXTERNAL NAME the fully qualified static method.
        String java = " PARAMETER STYLE JAVA LANGUAGE JAVA EXTERNAL NAME '"
                + DBDriverManagerTest.class.getName() + ".";
        DB.executeSQL("CREATE TABLE PEOPLE (NAME VARCHAR(20))");
        DB.executeSQL("INSERT INTO PEOPLE VALUES ('Ali'), ('Amal'), ('Omar')");
        DB.executeSQL("CREATE PROCEDURE ADD_INTS(IN A INT, IN B INT, OUT S INT)" + java + "addInts'");
        DB.executeSQL("CREATE PROCEDURE SQUARE(IN A BIGINT, OUT R BIGINT)" + java + "square'");
        DB.executeSQL("CREATE PROCEDURE GREET(IN N VARCHAR(20), OUT R VARCHAR(40))" + java + "greet'");
        DB.executeSQL("CREATE PROCEDURE LIST_NAMES(IN P VARCHAR(20)) READS SQL DATA DYNAMIC RESULT SETS 1"
                + java + "listNames'");
    }
    
    @Test
    public void callsProceduresAndSql() throws Exception
    {
        assertEquals(5, DB.executeSP("ADD_INTS(?,?,?)", Arrays.asList(2, 3),
                Arrays.asList(Types.INTEGER)));
        // The square of 2^20 is 2^40, or 1099511627776, which is beyond int range, so this call
        // checks the BIGINT path.
        assertEquals(1L << 40, DB.executeSPLong("SQUARE(?,?)", Arrays.asList(1L << 20),
                Arrays.asList(Types.BIGINT)));
        assertEquals("Hello Ali", DB.executeSPString("GREET(?,?)", Arrays.asList("Ali"),
                Arrays.asList(Types.VARCHAR)));
        try (Connection conn = DB.getConnection())
        {
            // The prefix A becomes LIKE 'A%', which matches Ali and Amal in that order and does
            // not match Omar.
            ResultSet rs = DB.executeSelectSP(conn, "LIST_NAMES(?)", Arrays.asList("A"), null);
            assertTrue(rs.next());
            assertEquals("Ali", rs.getString(1));
            assertTrue(rs.next());
            assertEquals("Amal", rs.getString(1));
            assertTrue(!rs.next());
        }
    }
    
    @Test
    public void failedCallReturnsMinusOne()
    {
        assertEquals(-1, DB.executeSP("NO_SUCH_PROC(?)", null, Arrays.asList(Types.INTEGER)));
    }
}
