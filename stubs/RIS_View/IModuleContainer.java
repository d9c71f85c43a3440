/*
 * Stand-in for the host program's API (RIS_View): what the host offers a module.
 */
package RIS_View;

public interface IModuleContainer
{
  // "" when the service has no such property
  String getGeoServiceProperty( String Service, String Key );
}
