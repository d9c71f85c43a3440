/*
 * Stand-in for the GIS host program: serves its API (IModuleContainer, IKeyHole,
 * ISqlSet) from one settings file, and its main() loads CDbExtend for a layer
 * and runs one edit on it, as the host's digitizing module does.
 */
package RIS_View;

import BrivaLix.CDbExtend;

import ModDigi.IDigiExtend.CField;
import ModDigi.IDigiExtend.EditInfo;
import ModDigi.IDigiExtend.FeatureTypeInfo;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.sqlite.SQLiteConfig;

public class CModuleContainer implements IModuleContainer, IKeyHole, ISqlSet
{
  private Properties Settings = new Properties();
  private File Folder;
  private Map<String, Connection> LocalDbs = new HashMap<>();

  public CModuleContainer( String SettingsPath ) throws IOException
  {
    File SettingsFile = new File( SettingsPath ).getAbsoluteFile();
    Folder = SettingsFile.getParentFile();
    try (FileReader Reader = new FileReader( SettingsFile ))
    {
      Settings.load( Reader );
    }
  }

  @Override
  public String getGeoServiceProperty( String Service, String Key )
  {
    return Settings.getProperty( Service + "." + Key, "" );
  }

  @Override
  public Connection GetLocalDbConn( String Service ) throws SQLException
  { // "!name" is the SQLite file name beside the settings
    Connection DbConn = LocalDbs.get( Service );
    if (DbConn == null)
    {
      SQLiteConfig Config = new SQLiteConfig();
      Config.enableLoadExtension( true );
      DbConn = Config.createConnection( "jdbc:sqlite:" + new File( Folder, Service.substring( 1 ) ) );
      try (Statement Stmt = DbConn.createStatement())
      {
        Stmt.execute( "select load_extension('mod_spatialite')" );
      }
      LocalDbs.put( Service, DbConn );
    }
    return DbConn;
  }

  private String GetUrl( String Connect )
  {
    return Settings.getProperty( "sql." + Connect, "" );
  }

  @Override
  public int getDatabaseType( String Connect )
  {
    String Url = GetUrl( Connect );
    if (Url.startsWith( "jdbc:sqlserver:" ))
      return 4;
    else if (Url.startsWith( "jdbc:sqlite:" ))
      return 5;
    return 0;
  }

  @Override
  public String sqlSelect( String Connect, String Sql, SetBox Result )
  {
    try (Connection DbConn = DriverManager.getConnection( GetUrl( Connect ) );
         Statement Stmt = DbConn.createStatement();
         ResultSet Rows = Stmt.executeQuery( Sql ))
    {
      List<Object[]> Set = new ArrayList<>();
      int Count = Rows.getMetaData().getColumnCount();
      while (Rows.next())
      {
        Object[] Row = new Object[Count];
        for (int idx = 0; idx < Count; idx++)
          Row[idx] = Rows.getObject( idx + 1 );
        Set.add( Row );
      }
      Result.Set = Set.toArray( new Object[0][] );
      return null;
    }
    catch (SQLException oh)
    {
      return oh.getMessage();
    }
  }

  @Override
  public String sqlCommand( String Connect, String Sql )
  {
    try (Connection DbConn = DriverManager.getConnection( GetUrl( Connect ) );
         Statement Stmt = DbConn.createStatement())
    {
      Stmt.executeUpdate( Sql );
      return null;
    }
    catch (SQLException oh)
    {
      return oh.getMessage();
    }
  }

  // Settings Service FeatureType [insert | update | delete [IdName=IdValue] [Field=Value ...]]
  public static void main( String[] Args ) throws Exception
  {
    CModuleContainer Container = new CModuleContainer( Args[0] );
    CDbExtend Extend = new CDbExtend();
    EditInfo Info = new EditInfo();
    Info.FeatureServiceName = Args[1];
    Info.Feature.TypeName = Args[2];
    FeatureTypeInfo TypeInfo = Extend.GetTypeInfo( Info, Container );
    if (TypeInfo == null)
    {
      System.out.println( "The layer gave no fields." );
      System.exit( 1 );
    }
    for (CField Item : TypeInfo.TypeList)
      System.out.println( Item.Type.Name + " " + Item.Type.Type.getSimpleName() + " editable=" + Item.Type.Editable
                          + " nullable=" + Item.Type.Nullable + " MaxLen=" + Item.Type.MaxLen );
    System.out.println( "Geometry: " + TypeInfo.GeometryFieldName + " " + TypeInfo.GeometryType );
    if (Args.length < 4)
      return;
    String Job = Args[3];
    int First = 4;
    if (Job.equals( "update" ) || Job.equals( "delete" ))
    { // Id pair first
      String[] Id = Args[First++].split( "=", 2 );
      Info.Feature.GeoIDName = Id[0];
      Info.Feature.GeoIDValue = Id[1];
    }
    SimpleDateFormat DateForm = new SimpleDateFormat( CDbExtend.SqlTimeForm );
    DateForm.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    for (int idx = First; idx < Args.length; idx++)
    {
      String[] Pair = Args[idx].split( "=", 2 );
      CField Field = null;
      for (CField Item : TypeInfo.TypeList)
        if (Item.Type.Name.equalsIgnoreCase( Pair[0] ))
          Field = Item;
      if (Field == null)
      {
        System.out.println( "Unknown field " + Pair[0] );
        System.exit( 1 );
      }
      Field.Value = (Field.Type.Type == Date.class) ? DateForm.parse( Pair[1] ) : Pair[1];
    }
    String Epsg = Container.getGeoServiceProperty( Info.FeatureServiceName, "EPSG" );
    if (Epsg.length() > 0)
      TypeInfo.EPSG = Integer.parseInt( Epsg );
    String Error;
    if (Job.equals( "insert" ))
      Error = Extend.InsertFeature( Info, TypeInfo );
    else if (Job.equals( "update" ))
      Error = Extend.UpdateFeature( Info, TypeInfo );
    else if (Job.equals( "delete" ))
      Error = Extend.DeleteFeature( Info );
    else
      Error = "Unknown job " + Job;
    System.out.println( (Error == null) ? "OK" : Error );
    System.exit( (Error == null) ? 0 : 1 );
  }
}
