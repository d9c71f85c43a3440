/*
 * Stand-in for the host program's API (SqlSet): the host's named SQL connections.
 */
package SqlSet;

public interface ISqlSet
{
  // 4 MS SQL Server, 5 SQLite, 0 unknown
  int getDatabaseType( String Connect );

  // Fills Result with the rows; null, or the error
  String sqlSelect( String Connect, String Sql, SetBox Result );

  // null, or the error
  String sqlCommand( String Connect, String Sql );
}
