/*
 * Stand-in for the host program's API (SqlSet): the rows of a select.
 */
package SqlSet;

public class SetBox
{
  public Object[][] Set; // one array a row
}
