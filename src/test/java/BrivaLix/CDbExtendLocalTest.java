/*
 * Tests CDbExtend against a SQLite file with SpatiaLite that CModuleContainer opens beside a
 * settings file written into a JUnit temporary folder. JUnit makes a new test instance per test
 * method, so MakeLayer rebuilds both tables and the four Parcels rows and resets Info before each
 * test. Each test calls GetTypeInfo on a CDbExtend before it edits, then reads the outcome back
 * through Stmt, which runs on the container's cached connection for "!test.db".
 */
package BrivaLix;

import static org.junit.jupiter.api.Assertions.*;

import ModDigi.IDigiExtend.EditInfo;
import ModDigi.IDigiExtend.FeatureTypeInfo;
import ModDigi.IDigiExtend.GeometryTypes;

import RIS_View.CModuleContainer;

import java.awt.Shape;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A local layer: the host's stand-in on a SQLite file with SpatiaLite
class CDbExtendLocalTest
{
  private CModuleContainer Container;
  private Statement Stmt;
  private CDbExtend Extend = new CDbExtend();
  private EditInfo Info = new EditInfo();

  @BeforeEach
  void MakeLayer( @TempDir Path Folder ) throws Exception
  {
    Path Settings = Folder.resolve( "layer.properties" );
    // A properties line that starts with "!" is a comment, so the backslash keeps it as the key
    // "!test.db.Points.SinglePoint"; the container looks it up as service "!test.db" plus key
    // "Points.SinglePoint".
    Files.writeString( Settings, "\\!test.db.Points.SinglePoint=true\n" );
    Container = new CModuleContainer( Settings.toString() );
    // The container drops the "!" and opens test.db in the temporary folder, loads mod_spatialite
    // and caches the connection, so these tables are the ones the container hands out for this
    // service.
    Stmt = Container.GetLocalDbConn( "!test.db" ).createStatement();
    // The declared types are what GetTypeInfo must map: integer to Integer, text(40) to String
    // with MaxLen 40, int16 to Short, float64 to Double, realdate to Date, uuidtext to String with
    // MaxLen 38, multipoint to Shape.
    for (String Table : new String[] { "Parcels", "Points" })
      Stmt.execute( "create table " + Table + " (PKFID integer primary key, Name text(40) not null, Kind int16,"
                    + " Area float64, Surveyed realdate, Guid uuidtext, SHAPE multipoint)" );
    // SQLite assigns PKFID 1 to 4; two rows named 'B' give UpdateFeature a key value that is not
    // unique.
    Stmt.execute( "insert into Parcels (Name, Kind) values ('A', 1), ('B', 2), ('B', 3), ('C', 4)" );
    Info.FeatureServiceName = "!test.db";
    Info.Feature.TypeName = "Parcels";
  }

  /**
   * Builds one "PKFID Name Kind" string per row; a NULL Kind comes back as null from getString and
   * prints as "null".
   */
  private List<String> Rows() throws Exception
  {
    List<String> Rows = new ArrayList<>();
    ResultSet Result = Stmt.executeQuery( "select PKFID, Name, Kind from Parcels order by PKFID" );
    while (Result.next())
      Rows.add( Result.getInt( 1 ) + " " + Result.getString( 2 ) + " " + Result.getString( 3 ) );
    return Rows;
  }

  @Test
  void GetTypeInfoMapsDeclaredTypes()
  {
    FeatureTypeInfo TypeInfo = Extend.GetTypeInfo( Info, Container );
    List<Class<?>> Types = new ArrayList<>();
    TypeInfo.TypeList.forEach( Item -> Types.add( Item.Type.Type ) );
    assertEquals( List.of( Integer.class, String.class, Short.class, Double.class, Date.class, String.class, Shape.class ), Types );
    assertEquals( 40, TypeInfo.TypeList.get( 1 ).Type.MaxLen );
    assertEquals( 38, TypeInfo.TypeList.get( 5 ).Type.MaxLen );
    assertFalse( TypeInfo.TypeList.get( 1 ).Type.Nullable );
    assertTrue( TypeInfo.TypeList.get( 2 ).Type.Nullable );
    // The primary key and, at index 6, the geometry column are not editable; Name is.
    assertFalse( TypeInfo.TypeList.get( 0 ).Type.Editable );
    assertTrue( TypeInfo.TypeList.get( 1 ).Type.Editable );
    assertFalse( TypeInfo.TypeList.get( 6 ).Type.Editable );
    assertEquals( "SHAPE", TypeInfo.GeometryFieldName );
    assertEquals( GeometryTypes.MultiPoint, TypeInfo.GeometryType );

    // SinglePoint=true in the settings makes the multipoint column of Points count as a single
    // Point.
    Info.Feature.TypeName = "Points";
    assertEquals( GeometryTypes.Point, new CDbExtend().GetTypeInfo( Info, Container ).GeometryType );
    Info.Feature.TypeName = "Missing";
    // A table that does not exist gives null rather than an empty field list.
    assertNull( new CDbExtend().GetTypeInfo( Info, Container ) );
  }

  @Test
  void InsertFeatureWritesRow() throws Exception
  {
    FeatureTypeInfo TypeInfo = Extend.GetTypeInfo( Info, Container );
    TypeInfo.EPSG = 4326;
    TypeInfo.TypeList.get( 1 ).Value = "O'Brien";
    // One day after the epoch; the stored text 1970-01-02 00:00:00 shows the date is written in
    // UTC.
    TypeInfo.TypeList.get( 4 ).Value = new Date( 86400000L );
    TypeInfo.TypeList.get( 6 ).Value = "MULTIPOINT(1 2, 3 4)";
    assertNull( Extend.InsertFeature( Info, TypeInfo ) );
    // Rows 1 to 4 already exist, so the new row gets PKFID 5; SRID shows the EPSG set on TypeInfo
    // reached the geometry.
    ResultSet Result = Stmt.executeQuery( "select Name, Surveyed, AsText(SHAPE), SRID(SHAPE) from Parcels where PKFID=5" );
    assertEquals( "O'Brien", Result.getString( 1 ) );
    assertEquals( "1970-01-02 00:00:00", Result.getString( 2 ) );
    assertEquals( "MULTIPOINT(1 2, 3 4)", Result.getString( 3 ) );
    assertEquals( 4326, Result.getInt( 4 ) );

    TypeInfo.TypeList.get( 1 ).Value = null; // Name is not null
    // Clearing the NOT NULL Name makes SQLite reject the row, and the error comes back prefixed
    // with "InsertFeature: ".
    assertTrue( Extend.InsertFeature( Info, TypeInfo ).startsWith( "InsertFeature: " ) );
  }

  @Test
  void UpdateFeatureChangesOneRow() throws Exception
  {
    FeatureTypeInfo TypeInfo = Extend.GetTypeInfo( Info, Container );
    TypeInfo.TypeList.get( 1 ).Value = "X";
    // A plain field name is a text key, matched as 'A'; "#PKFID" at 109 marks a numeric key.
    Info.Feature.GeoIDName = "Name";
    Info.Feature.GeoIDValue = "A";
    assertNull( Extend.UpdateFeature( Info, TypeInfo ) );
    TypeInfo.TypeList.get( 1 ).Value = "Y";
    TypeInfo.TypeList.get( 2 ).Value = (short) 7;
    Info.Feature.GeoIDName = "#PKFID";
    Info.Feature.GeoIDValue = "4";
    assertNull( Extend.UpdateFeature( Info, TypeInfo ) );
    // Row 1 ends with Kind null because Kind's Value was still unset during the first update, so
    // the update wrote every editable field, nulls included.
    assertEquals( List.of( "1 X null", "2 B 2", "3 B 3", "4 Y 7" ), Rows() );

    Info.Feature.GeoIDName = "Name";
    Info.Feature.GeoIDValue = "B";
    // 'B' matches rows 2 and 3, so the update stops with this message and, as the next check
    // shows, changes no row.
    assertEquals( "Stop: Das Ident Feld Name ist beim Wert 'B' nicht eindeutig!", Extend.UpdateFeature( Info, TypeInfo ) );
    assertEquals( List.of( "1 X null", "2 B 2", "3 B 3", "4 Y 7" ), Rows() );
  }

  @Test
  void DeleteFeatureRemovesOneRow() throws Exception
  {
    Extend.GetTypeInfo( Info, Container );
    Info.Feature.GeoIDName = "#PKFID";
    Info.Feature.GeoIDValue = "1";
    assertNull( Extend.DeleteFeature( Info ) );
    assertEquals( List.of( "2 B 2", "3 B 3", "4 C 4" ), Rows() );
    // Row 1 is already gone, so the same delete matches nothing and returns a "Stop: " message.
    assertTrue( Extend.DeleteFeature( Info ).startsWith( "Stop: " ) );
  }
}
