/*
 * Stand-in for the host program's API (RIS_View): the host's local databases.
 */
package RIS_View;

import java.sql.Connection;
import java.sql.SQLException;

public interface IKeyHole
{
  Connection GetLocalDbConn( String Service ) throws SQLException;
}
