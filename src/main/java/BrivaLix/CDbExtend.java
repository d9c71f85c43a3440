/*
 * Edits feature records directly in a database table and describes that table's columns to the
 * caller. GetTypeInfo runs first: it stores the container, parses the service's DigiExtend
 * property into a connection name plus database and schema prefixes, and reads column metadata
 * into a FeatureTypeInfo. InsertFeature, UpdateFeature and DeleteFeature then build SQL text from
 * those fields, rendering each value as a literal through GetStrVal and ApostSql. A service name
 * starting with "!" is served through a local JDBC connection from the container; every other
 * service goes through the container's ISqlSet under the parsed connection name.
 */
package BrivaLix;

import ModDigi.IDigiExtend;

import RIS_View.IKeyHole;
import RIS_View.IModuleContainer;

import SqlSet.ISqlSet;
import SqlSet.SetBox;

import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CDbExtend implements IDigiExtend
{
  private IModuleContainer Container = null;
  private ISqlSet          SqlSet = null;
  /**
   * Formats Date values for SQL literals. The static SqlTimeForm pattern is initialized before
   * this instance field, and the constructor switches the formatter to UTC.
   */
  SimpleDateFormat SqlForm = new SimpleDateFormat( SqlTimeForm );
  private String Version = "1.4";
  /**
   * Holds either "" or a prefix ending in "." that is written directly before INFORMATION_SCHEMA,
   * so an empty value leaves the query unqualified.
   */
  private String Db=""; // "database." oder "database.schema."
  private String Schema="";
  /**
   * Stays null unless DigiExtend names a connection; for non-local services ReadSqlColumns then
   * never runs and GetTypeInfo returns null.
   */
  private String DbConnect=null;

  /**
   * Set by GetTypeInfo; the local-database branches of the edit methods read its
   * FeatureServiceName, so GetTypeInfo must have run before them.
   */
  private FeatureTypeInfo TypeInfo = null;
  public static final String SqlTimeForm = "yyyy-MM-dd HH:mm:ss";

  public CDbExtend()
  {
    // With UTC, timestamp literals do not depend on the server's default time zone.
    SqlForm.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
  }
  
  public boolean IsLocalLayer(String Service)
  {
    return Service.startsWith( "!" ); // Wenn mit ! beginnt, ist es sqlite auf diesem Server
  }
  
  protected Connection GetLocalDbConn(String Service)
  {
    try
    {
      // The container must also implement IKeyHole. Any failure, including a ClassCastException,
      // is printed and turned into null, so callers then fail inside their own try blocks when
      // creating a statement.
      return ((IKeyHole) Container).GetLocalDbConn( Service );
    }
    catch (Throwable oh)
    {
      oh.printStackTrace();
      return null;
    }    
  }
  
  @Override
  public FeatureTypeInfo GetTypeInfo( EditInfo Info, IModuleContainer Container )
  { 
    this.Container = Container;
    // The cast assumes the container implements ISqlSet; if it does not, the ClassCastException
    // propagates out of GetTypeInfo.
    SqlSet = (ISqlSet) Container;
    TypeInfo = new FeatureTypeInfo( Info.FeatureServiceName, Info.Feature.TypeName );
    // A geometry type passed in through Aux is only a default; a geometry column read from a local
    // table overrides it.
    if (Info.Aux instanceof GeometryTypes)
      TypeInfo.GeometryType = (GeometryTypes)Info.Aux;

    // data.DigiExtend=<Funktionalität>:<SqlConnection>;<DbName>.<SchemaName>
    if (!IsLocalLayer( Info.FeatureServiceName ))
    { // Direktverbindung
      // Parsing trace for "DbVersionField:SqlClient Db;Db.dbo.": the text after ':' is "SqlClient
      // Db;Db.dbo.", DbConnect becomes "SqlClient Db", and Param becomes "Db.dbo.". Its first '.'
      // is not the last character, so Db gets "Db." and Schema gets "dbo.". A Param of "Db"
      // becomes "Db.", which gives only Db. A Param of "" becomes ".", which leaves Db empty.
      String Extend = Container.getGeoServiceProperty( Info.FeatureServiceName, "DigiExtend"); // z.B. DbVersionField:SqlClient Db; Db.dbo.
      if (Extend.length()>0)
      { // CDbExtend aktiviert
        // Split must be greater than 0, so a property without a name before ':' sets nothing and
        // DbConnect stays null.
        int Split = Extend.indexOf( ':' );
        if (Split>0)
          if ((Extend = Extend.substring( Split+1 )).length()>0) // SqlConnection;DbName.SchemaName
            if ((Split = Extend.indexOf( ';' ))> 0) // Mit Schema
            {
              DbConnect = Extend.substring( 0, Split++);
              String Param = Extend.endsWith( "." ) ? Extend.substring( Split):Extend.substring( Split)+".";
              if ((Split = Param.indexOf( '.' ))==Param.length()-1)
                Db += (Param.length() > 1) ? Param : ""; // Falls nur Punkt, dann Default;
              else
              { Db += Param.substring( 0, ++Split );
                Schema += Param.substring( Split );
              }
            }
            else
              DbConnect = Extend; // Ohne Schema (alle müssen [tblname] notieren)
      }
    }
    // Columns are read only when a connection is configured or the layer is local; otherwise
    // TypeList stays empty.
    if ((DbConnect != null) || IsLocalLayer( Info.FeatureServiceName))
      ReadSqlColumns();

   // This runs after ReadSqlColumns so that the SinglePoint property wins over a multipoint column
   // type. It reports point features stored in a MultiPoint schema as Point.
   if (TypeInfo.GeometryType == GeometryTypes.MultiPoint)
   { // Check auf Ausnahme, Point hat MultiPoint Schema
     String Single = Container.getGeoServiceProperty( Info.FeatureServiceName, TypeInfo.FeatureTypeName+".SinglePoint");
     if(Single.compareToIgnoreCase( "true" )==0)
       TypeInfo.GeometryType = GeometryTypes.Point;
   }
   System.out.println( "CDbExtend v."+Version+" "+((DbConnect == null) ? Info.FeatureServiceName : DbConnect) 
                                              +" "+ TypeInfo.FeatureTypeName + " " + TypeInfo.TypeList.size() + " Fields.");
    // Returning null when no field could be mapped tells the caller that this extension does not
    // handle the layer.
    if (TypeInfo.TypeList.size()>0)
      return TypeInfo;
    else
      return null;
  }

  /*
   *  FeatureTypeName (HauptKey) -> [MS].[Sql].[Fields]
   */
  protected String TypeNameToSqlName( String FeatureTypeName )
  {
    String SqlName = "";
    // The split limit of 3 keeps any further dots inside the last part: "a.b.c.d" gives
    // "[a].[b].[c.d]", and "dbo.Roads" gives "[dbo].[Roads]".
    String[] Parts = FeatureTypeName.split( "\\.", 3);
    for (int idx = 0; idx < Parts.length; idx++)
    { if (idx>0)
        SqlName+=".";
      SqlName+="["+Parts[idx]+"]";
    }
    return SqlName;
  }
  
  private void ReadSqlColumns()
  {
    try 
    { 
      if (IsLocalLayer( TypeInfo.FeatureServiceName ))
      { // Lokale SqlLite - Datenbank
        Connection DbConn = GetLocalDbConn(TypeInfo.FeatureServiceName);
        Statement Stmt = DbConn.createStatement();
        // The condition 0=1 returns no rows; only the result-set metadata is needed.
        ResultSet Result = Stmt.executeQuery( "Select * from [" + TypeInfo.FeatureTypeName + "] where 0=1" );
        ResultSetMetaData MetaData = Result.getMetaData();
        int len = MetaData.getColumnCount();
        for (int idx = 1; idx <= len; idx++)
        { 
          Class Type = null;
          int MaxLen=-1;
          String Name = MetaData.getColumnName( idx ); // Field Name
          String Data = MetaData.getColumnTypeName( idx ); // Datatyp
          if (Data.compareToIgnoreCase( "text" ) == 0)
          { Type = String.class;
            MaxLen=MetaData.getPrecision( idx ); // ToDo Multibyte Char
          }
          else if ((Data.compareToIgnoreCase( "integer" ) == 0) || (Data.compareToIgnoreCase( "int32" ) == 0))
            Type = Integer.class;
          else if (Data.compareToIgnoreCase( "int16" ) == 0)
            Type = Short.class;
          else if ((Data.compareToIgnoreCase( "real" ) == 0) || (Data.compareToIgnoreCase( "float64" ) == 0))
            Type = Double.class;
          else if (Data.compareToIgnoreCase( "realdate" ) == 0)
            Type = Date.class;
          else if (Data.compareToIgnoreCase( "uuidtext" ) == 0)
          { Type = String.class;
            MaxLen=38;
          }
          else 
          { int GeomType=0;
            if(Data.compareToIgnoreCase( "multipolygon" ) == 0)
              GeomType=6;
            else if(Data.compareToIgnoreCase( "multilinestring" ) == 0)
              GeomType=5;
            else if(Data.compareToIgnoreCase( "multipoint" ) == 0)
              GeomType=4;
            else  if(Data.compareToIgnoreCase( "point" ) == 0)
              GeomType=1;
            if (GeomType>0)
            { Type = Shape.class;
              // With several geometry columns, the last one read becomes the geometry field.
              TypeInfo.GeometryFieldName = Name; // Fixme besser Aux
              switch (GeomType)
              { case 1:
                  TypeInfo.GeometryType = GeometryTypes.Point;
                  break;
                case 4:
                  TypeInfo.GeometryType = GeometryTypes.MultiPoint;
                  break;
                case 5:
                  TypeInfo.GeometryType = GeometryTypes.MultiCurve;
                  break;
                case 6:
                  TypeInfo.GeometryType = GeometryTypes.MultiSurface;
                  break;
              }
            }
          }
          // Columns of unknown type are logged and left out of TypeList, so the edit methods never
          // write them.
          if (Type == null)
            System.out.println("ReadSqlColumns: Unknown Datatype "+Data);
          else
          { boolean Nullable = MetaData.isNullable( idx )!=0;
            CFieldType FieldType = new CFieldType( Name, Type, Editable( Name ), Nullable);
            if (MaxLen > 0) FieldType.MaxLen = MaxLen; 
            TypeInfo.AddFieldType( FieldType );
          }
        }
        Stmt.close();
      }
      else
      { // SQL - Datenbank
        String SqlCmd = "None";
        String Error = null;
        SetBox Result = new SetBox();
        int DbType = SqlSet.getDatabaseType( DbConnect );
        int Split;
        // The MS SQL branch fills in the login's default database only when DigiExtend gave none.
        // The result is used only if the query succeeds with exactly one row, and a "." is
        // appended to it.
        if ((DbType==4) // Nur für MS SQL Default Database Name ergaenzen wenn nicht gesetzt
        &&  (Db.length()==0))
          if ((SqlSet.sqlSelect( DbConnect, "Select default_database_name from sys.server_principals where name = SUSER_SNAME()",Result)==null)
          &&  (Result.Set != null)
          &&  (Result.Set.length == 1))
            Db += Result.Set[0][0].toString() + ".";
        // The table name is lowercased and stripped of any prefix before its last '.', so
        // "dbo.Roads" becomes "roads" and is compared with lower(TABLE_NAME) in any schema.
        String TableName=TypeInfo.FeatureTypeName.toLowerCase();
        if ((Split=TableName.lastIndexOf( '.' ))>0)
          TableName=TableName.substring( Split+1 );
        switch (DbType)
        {
          case 4:
            // The loop below reads the result columns by position: 0 name, 1 schema, 2 data type,
            // 3 IS_NULLABLE text, 4 character length, 5 numeric precision.
            SqlCmd = "Select COLUMN_NAME, TABLE_SCHEMA, DATA_TYPE, IS_NULLABLE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION from "
                   + Db + "INFORMATION_SCHEMA.COLUMNS Where lower(TABLE_NAME) = '" + TableName + "'";
            break;
          default:
            // For any other database type no query is built; this placeholder text is passed to
            // sqlSelect, and any error string it returns is printed.
            SqlCmd = "Unknown Database Type";
        }
        // sqlSelect returns null on success and an error text otherwise, and it fills Result.Set
        // with one Object array per row.
        if ((Error=SqlSet.sqlSelect( DbConnect, SqlCmd, Result))!=null)
          System.out.println("ReadSqlColumns: " + Error);
        else if ((Result.Set != null)&&(Result.Set.length>0))
          switch (DbType)
          {
            case 4:
              for (Object[] Row : Result.Set)
              {
                Class Type = null;
                int MaxLen=-1;
                String Name = Row[0].toString(); // Field Name
                String Data = Row[2].toString(); // Datatyp
                if ((Data.compareToIgnoreCase( "varchar" ) == 0)
                ||  (Data.compareToIgnoreCase( "nvarchar" ) == 0))
                {
                  Type = String.class;
                  if (Row[4] != null)
                    MaxLen=(int)Row[4];
                }
                else if ((Data.compareToIgnoreCase( "int" ) == 0) || (Data.compareToIgnoreCase( "integer" ) == 0))
                  Type = Integer.class;
                else if (Data.compareToIgnoreCase( "smallint" ) == 0)
                  Type = Short.class;
                else if ((Data.compareToIgnoreCase( "numeric" ) == 0) || (Data.compareToIgnoreCase( "decimal" ) == 0))
                { Type = Double.class;
                  // A precision below 8 maps to Float, otherwise to Double: decimal(6,2) gives
                  // Float and decimal(10,2) gives Double. The cast requires a Short object.
                  if ((Row[5]!=null) && (8>(short)Row[5]))
                    Type=Float.class;
                }
                else if (Data.compareToIgnoreCase( "real" ) == 0)
                  Type = Float.class;
                else if (Data.compareToIgnoreCase( "float" ) == 0)
                  Type = Double.class;
                else if ((Data.compareToIgnoreCase( "datetime" ) == 0) || (Data.compareToIgnoreCase( "datetime2" ) == 0)) 
                  Type = java.util.Date.class; // STDate daraus machen
                else if (Data.compareToIgnoreCase( "uniqueidentifier" ) == 0)
                { Type = String.class;
                  MaxLen=38; // Format {ce9d65e6-fb35-4f74-847f-b6fdb3caf4ca}
                }
                else if (Data.compareToIgnoreCase( "geometry" ) == 0)
                { Type = Shape.class;
                  TypeInfo.GeometryFieldName = Name; // Fixme besser Aux
                  // The geometry column's TABLE_SCHEMA replaces any schema parsed from DigiExtend.
                  if (Row[1]!=null) // Schema, sollte je Feature verfuegbar sein
                    Schema = Row[1].toString() + ".";
                }
                if (Type == null)
                  System.out.println("ReadSqlColumns: Unknown Datatype "+Data);
                else
                { CFieldType FieldType = new CFieldType( Name, Type, Editable(Name), Row[3].toString().compareTo("YES")==0);
                  if (MaxLen > 0) FieldType.MaxLen = MaxLen;
                  TypeInfo.AddFieldType( FieldType );
                }
              }
              break;
          }
        else
          System.out.println("ReadSqlColumns: No Result for SQL="+SqlCmd);        
      }
    }
    catch (Throwable oh)
    { oh.printStackTrace();
    }
  }
  
  /**
   * Key and shape columns are matched case-insensitively, so "ObjectId" is read-only. FieldsToSql
   * still writes the geometry field even when it is named SHAPE.
   */
  protected boolean Editable(String Name)
  { 
    boolean Editable = true;
    if (("PKFID".compareToIgnoreCase( Name ) == 0)
    ||  ("OBJECTID".compareToIgnoreCase( Name ) == 0)
    ||  ("GLOBALID".compareToIgnoreCase( Name ) == 0)
    ||  ("SHAPE".compareToIgnoreCase( Name ) == 0)
    ||  ("SHAPE.LEN".compareToIgnoreCase( Name ) == 0)
    ||  ("SHAPE.AREA".compareToIgnoreCase( Name ) == 0))
      Editable = false;
    return Editable;
  }  
  
  protected String ApostSql(String Content)
  { // Anführungszeichen verdoppeln
    // Doubles every apostrophe: for "it's", idx is 2, Left becomes "it''" and Rest "s", giving
    // "it''s". Inside the loop, ++idx moves Rest past the apostrophe just found, so it is not
    // found again, and "a''b" becomes "a''''b".
    int idx,apost='\'';
    if ((idx=Content.indexOf( apost )) >= 0)
    { String Left=Content.substring( 0, ++idx ) + (char)apost;
      String Rest = Content.substring( idx );
      for (; (idx=Rest.indexOf( apost )) >= 0; Rest = Rest.substring( idx ))
        Left += Rest.substring( 0, ++idx ) + (char)apost;
      Content = Left+Rest;
    }
    return Content;
  }
  
  protected String GetStopMsg(String IdName, String IdValue)
  {
    return "Stop: Das Ident Feld " + IdName + " ist beim Wert " + IdValue + " nicht eindeutig!";
  }

  /**
   * Created anew in each edit call, so the database type and the MakeValid flag set by
   * CheckValidGeometry reach GetStrVal through FieldsToSql without being shared between calls.
   */
  private class InfoDb
  { protected int DbType=0;
    protected boolean MakeValid=false;
  }
  
  /**
   * Returns null for a null value, an unhandled Java type, or a geometry under a database type
   * other than 4 or 5; FieldsToSql turns that null into NULL or skips the geometry field.
   */
  protected String GetStrVal(CField Item, InfoDb DbInfo, int EPSG)
  { CFieldType Field = Item.Type;
    if (Item.Value != null) 
    {
      if (Field.Type == String.class)
        return  "'" + ApostSql(Item.Value.toString()) + "'";
      else if ((Field.Type == Integer.class)
            || (Field.Type == Short.class))
        return Item.Value.toString();
      else if ((Field.Type == Double.class)
            || (Field.Type == Float.class))
        return Item.Value.toString().replace(',','.');
      else if (Field.Type == Date.class)
        return "'" + SqlForm.format( Item.Value ) + "'";
      else if (Field.Type == Shape.class)
      { switch (DbInfo.DbType)
        {
          case 4: // MS Sql
            // The geometry value must be a WKT String. MakeValid() is appended only when
            // CheckValidGeometry found the shape invalid.
            if (DbInfo.MakeValid)
              return "geometry::STGeomFromText('"+ApostSql((String)Item.Value)+"',"+EPSG+").MakeValid()";
            else
              return "geometry::STGeomFromText('"+ApostSql((String)Item.Value)+"',"+EPSG+")";
          case 5: // Sqlite
            return "GeomFromText('"+ApostSql((String)Item.Value)+"',"+EPSG+")";
        }
      }
    }
    return null;
  }
  
  @Override
  public Preferences ShowPrefsFor( EditInfo Info )
  {
    // Returns empty Preferences for every layer.
    return new Preferences();
  }

  private boolean WriteFile(String PathName, String Text)
  {
    boolean Result=false;
    try
    {
      File OutFile;

      if ((OutFile= new File( PathName ))!=null)
      {
        // Overwrites any existing file and writes the bytes in the platform default charset. If
        // the "ris" folder is missing, the constructor throws; the exception is caught and
        // printed, and the method returns false.
        FileOutputStream OutStream = new FileOutputStream( OutFile );
        OutStream.write( Text.getBytes() );
        OutStream.close();
        Result = true;
      }
    }
    catch (Throwable oh)
    { 
      oh.printStackTrace();
    }    
    return Result;
  }
  
  /**
   * Asks the server whether the WKT is valid via STIsValid. An invalid shape sets DbInfo.MakeValid
   * and is written to a file rather than rejected. Returns null when there is no geometry value or
   * the check ran, and an error text only when the query or the cast fails.
   */
  protected String CheckValidGeometry(InfoDb DbInfo, FeatureTypeInfo Fields)
  {
    String Error = null;
    try
    {
     CField GeomField=Fields.GetGeometryField();
     String WktStr;
      if ((GeomField!=null)
      &&  ((WktStr=(String)GeomField.Value)!=null))
      {       
        SetBox Result = new SetBox();
        String SqlCmd="Select geometry::STGeomFromText('"+ApostSql(WktStr)+"',"+Fields.EPSG+").STIsValid()";
        if ((Error = SqlSet.sqlSelect( DbConnect, SqlCmd, Result ))!=null)
          Error="CheckValidGeometry: "+Error;
        else if ((DbInfo.MakeValid = !(boolean)Result.Set[0][0]))
        { String UserHome = System.getProperty( "user.home", "" );
          if (UserHome.length()>0)
          { int iu = UserHome.lastIndexOf( '/' );
            int iw = UserHome.lastIndexOf( '\\' );
            char ds = (iw>iu)?'\\':'/';
            String FilePath=UserHome+ds+"ris"+ds+"invalid-geom-wkt.txt";
            // The file holds only the latest invalid shape, as "TypeName:EPSG:WKT".
            WriteFile (FilePath, Fields.FeatureTypeName+":"+Fields.EPSG+":"+WktStr );
          }
        }
      }
    }
      catch (Throwable oh)
    { 
      oh.printStackTrace();
      Error = "IsGeomInvalid: "+oh.getMessage();
    }    
    return Error;
  }
  
  @Override
  public String InsertFeature( EditInfo Info, FeatureTypeInfo Fields )
  {
    InfoDb DbInfo = new InfoDb();
    String Error=null;
    if (IsLocalLayer( Info.FeatureServiceName ))
    { // Lokale SqlLite - Datenbank
      // The connection is looked up by the service name stored in GetTypeInfo, not by Info's.
      Connection DbConn = GetLocalDbConn(TypeInfo.FeatureServiceName);
      try (Statement Stmt = DbConn.createStatement())
      { DbInfo.DbType = 5;
        // FieldsToSql in insert mode yields "([A],[B]) Values (x,y)"; the table name goes in
        // brackets unchanged.
        String SqlCmd = "Insert into ["+Info.Feature.TypeName+"] " + FieldsToSql( DbInfo, Fields, false);
        Stmt.executeUpdate( SqlCmd );
      }
      catch (Throwable oh)
      {
        StringWriter Errors = new StringWriter();
        oh.printStackTrace(new PrintWriter( Errors ));
        Error="InsertFeature: "+Errors.toString();
        System.out.println( Error );
      }    
    }
    else
    { // SQL - Datenbank
      DbInfo.DbType = SqlSet.getDatabaseType( DbConnect );
      String SqlCmd;
      switch (DbInfo.DbType)
      { case 4:
          if ((Error=CheckValidGeometry(DbInfo, Fields))!= null)
            return Error;
          SqlCmd = "Insert into "+TypeNameToSqlName(Info.Feature.TypeName)+" " + FieldsToSql( DbInfo, Fields, false);
          break;
        default:
          SqlCmd = "Unknown Database Type";
      }
      // sqlCommand returns null on success; an error is prefixed, printed and returned to the
      // caller.
      if ((Error=SqlSet.sqlCommand( DbConnect, SqlCmd ))!= null)
      { Error="InsertFeature: "+Error;
        System.out.println( Error );
      }
    }
    return Error;
  }
  
  // Virtueles
  protected String FieldsToSql(InfoDb DbInfo, FeatureTypeInfo Fields, boolean ForUpdate)
  { StringBuilder Names = new StringBuilder();
    StringBuilder Values = new StringBuilder();
    for (CField Item : Fields.TypeList)
      if ((this.Editable( Item.Type.Name ))
      ||  (Fields.GeometryFieldName.compareToIgnoreCase( Item.Type.Name )==0)) // Geometry Ausnahme
      { String StrVal=GetStrVal(Item,DbInfo, Fields.EPSG);
        if (StrVal==null)
          if (Fields.GeometryFieldName.compareToIgnoreCase( Item.Type.Name )==0)
            continue;
          else
            StrVal="NULL";
        if (ForUpdate)
        { if (Values.length()>0)
            Values.append(",[");
          else
            Values.append("Set [");
          Values.append(Item.Type.Name);
          Values.append( "]=" );
          Values.append(StrVal);
        }
        else
        { if (Names.length()>0)
            Names.append(",[");
          else
            Names.append("([");
          Names.append(Item.Type.Name);
          Names.append( "]" );
          if (Values.length()>0)
            Values.append(",");
          else
            Values.append(" Values (");
          Values.append(StrVal);
        }
      }
    if (Values.length()>0)
      if (ForUpdate)
        return Values.toString();
      else
      { Names.append(")");
        Values.append(")");
        return Names.toString()+Values.toString();
      }
    else
      return null;
  }  
  
  @Override
  public String UpdateFeature( EditInfo Info, FeatureTypeInfo Fields )
  { int Count=-1;
    InfoDb DbInfo = new InfoDb();
    String IdName="";
    String IdValue="";
    String Error=null;
    // A leading "#" marks a key whose value is put into SQL verbatim: "#FID" with 12 gives
    // [FID]=12. Any other key is quoted with apostrophes doubled, for example [GUID]='{...}'.
    if (Info.Feature.GeoIDName.startsWith( "#" )) // #db_key
    { IdName = Info.Feature.GeoIDName.substring( 1 );
      IdValue = Info.Feature.GeoIDValue;
    }
    else
    { IdName = Info.Feature.GeoIDName;
      IdValue = "'"+ApostSql(String.valueOf(Info.Feature.GeoIDValue))+"'";
    }
    if (IsLocalLayer(Info.FeatureServiceName))
    { // Gleiches Update wie SQL Version
      Connection DbConn = GetLocalDbConn(TypeInfo.FeatureServiceName);
      try (Statement Stmt = DbConn.createStatement())
      { String SqlCmd = "Select Count("+IdName+") as count from [" + Info.Feature.TypeName + "] where ["+IdName+"]="+IdValue;
        ResultSet Result = Stmt.executeQuery( SqlCmd );
        if (Result.next())
          Count = Result.getInt("count");
        if (Count == 1)
        { DbInfo.DbType = 5;
          // The ROWID subquery with limit 1 limits the update to a single row.
          SqlCmd = "Update [" + Info.Feature.TypeName + "] "+FieldsToSql( DbInfo, Fields, true)+" where ROWID=(Select ROWID from ["+Info.Feature.TypeName+"] where ["+IdName+"]="+IdValue+" limit 1)";
          Stmt.executeUpdate( SqlCmd );
        } else
          return GetStopMsg(IdName, IdValue);
      }
      catch (Throwable oh)
      {
        StringWriter Errors = new StringWriter();
        oh.printStackTrace(new PrintWriter( Errors ));
        Error="UpdateFeature: "+Errors.toString();
        System.out.println( Error );
        return Error;
      }    
    }
    else
    { // SQL - Datenbank
      DbInfo.DbType = SqlSet.getDatabaseType( DbConnect );
      String SqlCmd;
      // In the MS SQL branch, "top (1)" limits the update to one row; unlike the local branch, no
      // uniqueness count is taken, and the table is addressed through TypeNameToSqlName.
      switch (DbInfo.DbType)
      { case 4:
          if ((Error=CheckValidGeometry(DbInfo, Fields))!= null)
            return Error;
          // Pattern = [MS].[Sql].[Fields] -> Schema.Tabelle brauchen wir nicht geht ueber key
          SqlCmd="Update top (1) "+TypeNameToSqlName(Info.Feature.TypeName)+" " + FieldsToSql( DbInfo, Fields, true) + " where ["+IdName+"]="+IdValue;
          break;
        default:
          SqlCmd = "Unknown Database Type";
      }
      if ((Error=SqlSet.sqlCommand( DbConnect, SqlCmd ))!= null)
      { Error="UpdateFeature: "+Error;
        System.out.println( Error );
      }
    }
    return Error;
  }

  @Override
  public String DeleteFeature( EditInfo Info )
  { int Count=-1;
    String IdName="";
    String IdValue="";
    String Error=null;
    if (Info.Feature.GeoIDName.startsWith( "#" )) // #db_key
    { IdName = Info.Feature.GeoIDName.substring( 1 );
      IdValue = Info.Feature.GeoIDValue;
    }
    else
    { IdName = Info.Feature.GeoIDName;
      IdValue = "'"+ApostSql(String.valueOf(Info.Feature.GeoIDValue))+"'";
    }
    if (IsLocalLayer( Info.FeatureServiceName))
    { Connection DbConn = GetLocalDbConn(TypeInfo.FeatureServiceName);
      try (Statement Stmt = DbConn.createStatement())
      { String SqlCmd = "Select Count("+IdName+") as count from [" + Info.Feature.TypeName + "] where ["+IdName+"]="+IdValue;
        ResultSet Result = Stmt.executeQuery( SqlCmd );
        if (Result.next())
          Count = Result.getInt("count");
        // The ROWID subquery with limit 1 deletes a single row.
        if (Count == 1)
        { SqlCmd = "Delete from [" + Info.Feature.TypeName + "] where ROWID=(Select ROWID from ["+Info.Feature.TypeName+"] where ["+IdName+"]="+IdValue+" limit 1)";
          Stmt.executeUpdate( SqlCmd );
        } else
          return GetStopMsg( IdName, IdValue );
      }
      catch (Throwable oh)
      {
        StringWriter Errors = new StringWriter();
        oh.printStackTrace(new PrintWriter( Errors ));
        Error="DeleteFeature: "+Errors.toString();
        System.out.println( Error );
        return Error;
      }
    }
    else
    { int DbType = SqlSet.getDatabaseType( DbConnect );
      String SqlCmd;
      // The MS SQL branch deletes with "top (1)" and no prior count, and it runs no geometry
      // check, since no values are written.
      switch (DbType)
      { case 4:
          // Pattern = [MS].[Sql].[Fields] -> Schema.Tabelle brauchen wir nicht geht ueber key
          SqlCmd = "Delete top (1) from "+TypeNameToSqlName(Info.Feature.TypeName)+" where ["+IdName+"]="+IdValue;
          break;
        default:
          SqlCmd = "Unknown Database Type";
      }
      if ((Error=SqlSet.sqlCommand( DbConnect, SqlCmd ))!= null)
      { Error="DeleteFeature: "+Error;
        System.out.println( Error );
      }
    }
    // null means success; otherwise the prefixed error text from sqlCommand is returned.
    return Error;
  }

}
