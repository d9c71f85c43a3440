/*
 * Tests CDbExtend on an MS SQL Server layer with no database: the test class is itself the
 * container and SQL layer passed to CDbExtend. getDatabaseType always answers 4, sqlSelect records
 * each statement in Sent and answers from fixed rows, and sqlCommand records and succeeds. Fields
 * such as DigiExtend, Valid and Failure steer those answers, and the tests compare Sent with the
 * exact T-SQL expected.
 */
package BrivaLix;

import static org.junit.jupiter.api.Assertions.*;

import ModDigi.IDigiExtend.EditInfo;
import ModDigi.IDigiExtend.FeatureTypeInfo;

import RIS_View.IModuleContainer;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.awt.Shape;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// An MS SQL Server layer: the test is the host's SQL layer, answers with its own rows and keeps each statement
class CDbExtendSqlServerTest implements IModuleContainer, ISqlSet
{
  /**
   * The assertions show "Conn" used as the connection name and "Db" as the database in
   * Db.INFORMATION_SCHEMA.COLUMNS.
   */
  private String DigiExtend = "X:Conn;Db.dbo.";
  /**
   * Each row is name, schema, data type, nullable flag, length and a number after it; GetTypeInfo
   * must map these to Integer, String (MaxLen 50), Double, Float, Float, Double, String (MaxLen
   * 38) and Shape.
   */
  private Object[][] Columns = {
    { "OBJECTID", "dbo", "int", "NO", null, (short) 10 },
    { "Name", "dbo", "nvarchar", "YES", 50, null },
    { "Width", "dbo", "numeric", "YES", null, (short) 9 },
    { "Length", "dbo", "decimal", "YES", null, (short) 7 },
    { "Speed", "dbo", "real", "YES", null, (short) 24 },
    { "Area", "dbo", "float", "YES", null, (short) 53 },
    { "GlobalID", "dbo", "uniqueidentifier", "NO", null, null },
    { "Shape", "dbo", "geometry", "YES", null, null } };
  /**
   * Answer to any STIsValid select; false makes the update add MakeValid and log the geometry.
   */
  private boolean Valid = true;
  /**
   * Returned by every sqlSelect, even after Result is filled; non-null simulates a failed select.
   */
  private String Failure = null;
  private List<String> Sent = new ArrayList<>();
  private EditInfo Info = new EditInfo();

  CDbExtendSqlServerTest()
  {
    Info.FeatureServiceName = "Roads";
    Info.Feature.TypeName = "dbo.Roads";
  }

  @Override
  public String getGeoServiceProperty( String Service, String Key )
  {
    return Key.equals( "DigiExtend" ) ? DigiExtend : "";
  }

  @Override
  public int getDatabaseType( String Connect )
  {
    return 4;
  }

  @Override
  public String sqlSelect( String Connect, String Sql, SetBox Result )
  {
    Sent.add( Connect + ": " + Sql );
    // A select for default_database_name is answered with "Gis", a validity check with Valid, and
    // any other select with Columns.
    if (Sql.contains( "default_database_name" ))
      Result.Set = new Object[][] { { "Gis" } };
    else
      Result.Set = Sql.contains( "STIsValid" ) ? new Object[][] { { Valid } } : Columns;
    return Failure;
  }

  @Override
  public String sqlCommand( String Connect, String Sql )
  {
    Sent.add( Connect + ": " + Sql );
    return null;
  }

  @Test
  void GetTypeInfoReadsInformationSchema()
  {
    FeatureTypeInfo TypeInfo = new CDbExtend().GetTypeInfo( Info, this );
    // Only the column query is sent; the schema is dropped from "dbo.Roads" and the name is
    // lowercased to 'roads'.
    assertEquals( 1, Sent.size() );
    assertTrue( Sent.get( 0 ).startsWith( "Conn: Select COLUMN_NAME" ) );
    assertTrue( Sent.get( 0 ).endsWith( " from Db.INFORMATION_SCHEMA.COLUMNS Where lower(TABLE_NAME) = 'roads'" ) );
    List<Class<?>> Types = new ArrayList<>();
    TypeInfo.TypeList.forEach( Item -> Types.add( Item.Type.Type ) );
    assertEquals( List.of( Integer.class, String.class, Double.class, Float.class, Float.class, Double.class, String.class, Shape.class ), Types );
    assertEquals( 50, TypeInfo.TypeList.get( 1 ).Type.MaxLen );
    assertEquals( 38, TypeInfo.TypeList.get( 6 ).Type.MaxLen );
    assertTrue( TypeInfo.TypeList.get( 1 ).Type.Nullable );
    assertFalse( TypeInfo.TypeList.get( 6 ).Type.Nullable );
    assertFalse( TypeInfo.TypeList.get( 0 ).Type.Editable );
    assertEquals( "Shape", TypeInfo.GeometryFieldName );

    Sent.clear();
    // With no database given, GetTypeInfo first asks the server for the default database and then
    // reads Gis.INFORMATION_SCHEMA.
    DigiExtend = "X:Conn";
    new CDbExtend().GetTypeInfo( Info, this );
    assertTrue( Sent.get( 0 ).contains( "default_database_name" ) );
    assertTrue( Sent.get( 1 ).contains( " from Gis.INFORMATION_SCHEMA.COLUMNS " ) );
  }

  @Test
  void EditsSendTSql( @TempDir Path Home ) throws Exception
  {
    CDbExtend Extend = new CDbExtend();
    FeatureTypeInfo TypeInfo = Extend.GetTypeInfo( Info, this );
    // Removes Width through GlobalID, leaving OBJECTID, Name and Shape, so index 2 is now the
    // geometry field.
    TypeInfo.TypeList.subList( 2, 7 ).clear();
    TypeInfo.EPSG = 31467;
    TypeInfo.TypeList.get( 1 ).Value = "O'Neil";
    TypeInfo.TypeList.get( 2 ).Value = "POINT(1 2)";
    Sent.clear();
    // The insert leaves out OBJECTID, which is not editable, and doubles the quote in O'Neil.
    assertNull( Extend.InsertFeature( Info, TypeInfo ) );

    // The invalid geometry is written to ris/invalid-geom-wkt.txt under user.home, so user.home
    // points at the temporary folder until the finally block restores it for other tests.
    String UserHome = System.getProperty( "user.home" );
    Files.createDirectory( Home.resolve( "ris" ) );
    System.setProperty( "user.home", Home.toString() );
    Valid = false;
    Info.Feature.GeoIDName = "#OBJECTID";
    Info.Feature.GeoIDValue = "7";
    try
    {
      // An invalid geometry still gives a successful update, with MakeValid applied in the SQL.
      assertNull( Extend.UpdateFeature( Info, TypeInfo ) );
    }
    finally
    {
      System.setProperty( "user.home", UserHome );
    }
    Info.Feature.GeoIDName = "Name";
    Info.Feature.GeoIDValue = "O'Neil";
    assertNull( Extend.DeleteFeature( Info ) );

    String Geom = "geometry::STGeomFromText('POINT(1 2)',31467)";
    // Insert and update each send a validity select first; delete sends none and, like update, is
    // limited with top (1).
    assertEquals( List.of( "Conn: Select " + Geom + ".STIsValid()",
                           "Conn: Insert into [dbo].[Roads] ([Name],[Shape]) Values ('O''Neil'," + Geom + ")",
                           "Conn: Select " + Geom + ".STIsValid()",
                           "Conn: Update top (1) [dbo].[Roads] Set [Name]='O''Neil',[Shape]=" + Geom + ".MakeValid() where [OBJECTID]=7",
                           "Conn: Delete top (1) from [dbo].[Roads] where [Name]='O''Neil'" ), Sent );
    // The log line is type name, EPSG and WKT, separated by colons.
    assertEquals( "dbo.Roads:31467:POINT(1 2)", Files.readString( Home.resolve( "ris/invalid-geom-wkt.txt" ) ) );

    Sent.clear();
    Failure = "down";
    // A failing validity select stops the insert before any Insert statement, so Sent holds only
    // that one select.
    assertEquals( "CheckValidGeometry: down", Extend.InsertFeature( Info, TypeInfo ) );
    assertEquals( 1, Sent.size() );
  }
}
