/*
 * Runs stored procedures and SQL call text over JDBC, taking connections from a JNDI DataSource or
 * from DriverManager depending on the db.jndi setting read through ConfigurationManager. The
 * singleton looks up the DataSource once, at construction. Each executeSP variant then binds the
 * inputs from position 1, registers the outputs at the positions right after them, executes the
 * call and keeps the first output as its result. executeSP, executeSPLong, executeSPString and
 * executeSQL open and close their own connection and statement, while executeSelectSP works on a
 * caller's connection and hands back an open ResultSet. SQLExceptions are logged and turned into a
 * default return value rather than thrown.
 */
package com.welrozo.utilities.commons;

import com.welrozo.utilities.commons.logger.MyLoggerFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class DBDriverManager
{
    
    /**
     * The singleton built by getInstance.
     */
    public static DBDriverManager dbDriverManager = null;
    
    /**
     * Set only when db.jndi is "1" at construction.
     */
    public static InitialContext  ctx             = null;
    
    /**
     * Stays null unless the JNDI lookup succeeds; getConnection(Connection) checks it before use.
     */
    public static DataSource      dataSource      = null;
    
    public static int             index           = 1;
                                                  
    /**
     * Synchronized, so concurrent first calls build one instance and do the JNDI lookup once.
     */
    public static synchronized DBDriverManager getInstance()
    {
        if (dbDriverManager == null)
        {
            dbDriverManager = new DBDriverManager();
        }
        return dbDriverManager;
    }
    
    private DBDriverManager()
    {
        initDBConnections();
    }
    
    private void initDBConnections()
    {
        try
        {
            // If db.jndi is absent, getValue returns null and equals throws a
            // NullPointerException. The catch below logs it, and dataSource stays null.
            if(ConfigurationManager.getInstance().getValue("db.jndi").equals("1")){
                ctx = new InitialContext();
                dataSource = (DataSource)ctx.lookup(ConfigurationManager.getInstance().getValue("db.context"));
            }           
         
        }
        catch (Exception e)
        {
            MyLoggerFactory.getDefaultLogger().error("Exception: "+e.getMessage());
        }
        
    }
    
    /**
     * spIdentifier is pasted into "{call ...}", so it must already carry its placeholders, e.g.
     * "proc(?,?,?)". With two inputs and one output, the inputs bind to 1 and 2, the output
     * registers at 3, and the Integer read from 3 is returned. The result stays -1 when outputSet
     * is null or empty, or when an SQLException occurs.
     */
    public int executeSP(String spIdentifier, List inputSet, List outputSet)
    {
        Connection conn = null;
        CallableStatement stmt = null;
        
        int index = 1;
        int indexOfOutputParam = -1;
        int result = -1;
        
        try
        {
            // Passing null makes getConnection open a fresh connection, which the finally block
            // closes.
            conn = getConnection(conn);
            
            if (stmt == null)
            {
                stmt = conn.prepareCall("{call " + spIdentifier + "}");
            }
            
            // Set input parameters:
            if (inputSet != null)
            {
                Iterator inputIterator = inputSet.iterator();
                while (inputIterator.hasNext())
                {
                    stmt.setObject(index++, inputIterator.next());
                }
            }
            
            // Register output parameters:
            
            indexOfOutputParam = index;
            
            // Output positions continue from where the inputs stopped, so the placeholders must
            // list all inputs before all outputs. Each element of outputSet must be an Integer
            // holding a java.sql.Types code, because it is cast before registration.
            if (outputSet != null)
            {
                Iterator outputIterator = outputSet.iterator();
                while (outputIterator.hasNext())
                {
                    stmt.registerOutParameter(index++,
                            ((Integer) outputIterator.next()).intValue());
                }
            }
            stmt.execute();
            // Every output is logged, but only the one at indexOfOutputParam becomes the result.
            for (int i = indexOfOutputParam; i < index; i++)
            {
                
                if (i == indexOfOutputParam)
                {
                    result = (Integer) stmt.getObject(i);
                }
                MyLoggerFactory.getDefaultLogger().info(
                        "The return value is:" + stmt.getObject(i));
            }
        }
        catch (SQLException ex)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + ex.getMessage());
        }
        finally
        {
            // Both closes share one try, so if stmt.close() throws, the exception is logged and
            // conn.close() is not reached.
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ex)
            {
                MyLoggerFactory.getDefaultLogger().error(
                        "SQLException: " + ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Same flow as executeSP, except the first output is cast to Long. Its registered type must
     * therefore make getObject return a Long, as BIGINT does in the standard JDBC mapping. The
     * default is again -1.
     */
    public long executeSPLong(String spIdentifier, List inputSet, List outputSet)
    {
        Connection conn = null;
        CallableStatement stmt = null;
        
        int index = 1;
        int indexOfOutputParam = -1;
        long result = -1;
        
        try
        {
            conn = getConnection(conn);
            
            if (stmt == null)
            {
                stmt = conn.prepareCall("{call " + spIdentifier + "}");
            }
            
            // Set input parameters:
            if (inputSet != null)
            {
                Iterator inputIterator = inputSet.iterator();
                while (inputIterator.hasNext())
                {
                    stmt.setObject(index++, inputIterator.next());
                }
            }
            
            // Register output parameters:
            
            indexOfOutputParam = index;
            
            if (outputSet != null)
            {
                Iterator outputIterator = outputSet.iterator();
                while (outputIterator.hasNext())
                {
                    stmt.registerOutParameter(index++,
                            ((Integer) outputIterator.next()).intValue());
                }
            }
            stmt.execute();
            for (int i = indexOfOutputParam; i < index; i++)
            {
                
                if (i == indexOfOutputParam)
                {
                    result = (Long) stmt.getObject(i);
                }
                MyLoggerFactory.getDefaultLogger().info(
                        "The return value is:" + stmt.getObject(i));
            }
        }
        catch (SQLException ex)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ex)
            {
                MyLoggerFactory.getDefaultLogger().error(
                        "SQLException: " + ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Same flow again, but the result starts as "" rather than -1. So "" comes back on failure or
     * when there are no outputs, and null comes back if the first output is SQL NULL.
     */
    public String executeSPString(String spIdentifier, List inputSet,
            List outputSet)
    {
        Connection conn = null;
        CallableStatement stmt = null;
        
        int index = 1;
        int indexOfOutputParam = -1;
        String result = "";
        
        try
        {
            conn = getConnection(conn);
            
            if (stmt == null)
            {
                stmt = conn.prepareCall("{call " + spIdentifier + "}");
            }
            
            // Set input parameters:
            if (inputSet != null)
            {
                Iterator inputIterator = inputSet.iterator();
                while (inputIterator.hasNext())
                {
                    stmt.setObject(index++, inputIterator.next());
                }
            }
            
            // Register output parameters:
            
            indexOfOutputParam = index;
            
            if (outputSet != null)
            {
                Iterator outputIterator = outputSet.iterator();
                while (outputIterator.hasNext())
                {
                    stmt.registerOutParameter(index++,
                            ((Integer) outputIterator.next()).intValue());
                }
            }
            stmt.execute();
            for (int i = indexOfOutputParam; i < index; i++)
            {
                
                if (i == indexOfOutputParam)
                {
                    result = (String) stmt.getObject(i);
                }
                MyLoggerFactory.getDefaultLogger().info(
                        "The return value is:" + stmt.getObject(i));
            }
        }
        catch (SQLException ex)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ex)
            {
                MyLoggerFactory.getDefaultLogger().error(
                        "SQLException: " + ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * The caller supplies and keeps the connection; the statement is closed here only when the call
     * fails before a ResultSet is had, because a returned ResultSet depends on it.
     */
    public ResultSet executeSelectSP(Connection conn, String spIdentifier,
            List inputSet, List outputSet)
    {
        CallableStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        int indexOfOutputParam = -1;
        
        try
        {
            if (stmt == null)
            {
                stmt = conn.prepareCall("{call " + spIdentifier + "}");
            }
            
            // Set input parameters:
            if (inputSet != null)
            {
                Iterator inputIterator = inputSet.iterator();
                while (inputIterator.hasNext())
                {
                    stmt.setObject(index++, inputIterator.next());
                }
            }
            
            // Register output parameters:
            
            indexOfOutputParam = index;
            
            if (outputSet != null)
            {
                Iterator outputIterator = outputSet.iterator();
                while (outputIterator.hasNext())
                {
                    stmt.registerOutParameter(index++,
                            ((Integer) outputIterator.next()).intValue());
                }
            }
            // execute returns true only when the first result is a ResultSet. After an update
            // count or no result, rs stays null and null is returned.
            boolean hadResults = stmt.execute();
            
            if (hadResults)
            {
                rs = stmt.getResultSet();
            }
            // Output parameters are only logged here; the caller receives just the ResultSet.
            for (int i = indexOfOutputParam; i < index; i++)
            {
                
                MyLoggerFactory.getDefaultLogger().info(
                        "The return value is:" + stmt.getObject(i));
            }
            // The statement is left open because the returned ResultSet needs it. The caller owns
            // both and can reach the statement through rs.getStatement().
            return rs;
        }
        catch (SQLException ex)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + ex.getMessage());
            try
            {
                // rs is non-null here only when the failure came while logging outputs after the
                // ResultSet was taken. In that case the statement stays open and that ResultSet is
                // still returned below.
                if (stmt != null && rs == null)
                {
                    stmt.close();
                }
            }
            catch (SQLException closeEx)
            {
                MyLoggerFactory.getDefaultLogger().error(
                        "SQLException: " + closeEx.getMessage());
            }
        }
        return rs;
    }
    
    /**
     * sqlIdentifier goes to prepareCall as written, so it is whatever call text the driver
     * accepts. No parameters are bound and no result is kept; failures are only logged.
     */
    public void executeSQL(String sqlIdentifier)
    {
        Connection conn = null;
        CallableStatement stmt = null;
        
        try
        {
            conn = getConnection(conn);
            
            if (stmt == null)
            {
                stmt = conn.prepareCall(sqlIdentifier);
            }
            
            stmt.execute();
            
        }
        catch (SQLException ex)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException ex)
            {
                MyLoggerFactory.getDefaultLogger().error(
                        "SQLException: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Returns null when opening fails, since the SQLException is logged here instead of thrown. A
     * non-null connection must be closed by the caller.
     */
    public Connection getConnection()
    {
        Connection conn = null;
        try
        {
            conn = getConnection(conn);
        }
        catch (SQLException e)
        {
            MyLoggerFactory.getDefaultLogger().error(
                    "SQLException: " + e.getMessage());
        }
        return conn;
    }
    
    /**
     * A non-null conn is returned unchanged. For null, a new connection comes from the DataSource
     * when db.jndi is "1" and from DriverManager otherwise. A missing db.jndi key makes equals
     * throw a NullPointerException rather than an SQLException.
     */
    public Connection getConnection(Connection conn) throws SQLException
    {
        if (conn == null)
        {
            if (ConfigurationManager.getInstance().getValue("db.jndi")
                    .equals("1"))
            {
            	// dataSource is set only by a successful JNDI lookup at construction, so a failed
            	// lookup surfaces here as an SQLException.
            	if (dataSource == null)
            	{
            	    throw new SQLException("No data source: the JNDI lookup of db.context failed");
            	}
            	conn = dataSource.getConnection();
            }
            else
            {
                // The single-argument overload is used, so any user and password must be part of
                // the db.url value itself.
                conn = DriverManager.getConnection(ConfigurationManager
                        .getInstance().getValue("db.url"));
            }
        }
        
        return conn;
    }
}
