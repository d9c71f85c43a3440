/*
 * Stand-in for the host program's API (ModDigi): the interface of a digitizing
 * plug-in and the types it shares with the host, with the members CDbExtend uses.
 */
package ModDigi;

import RIS_View.IModuleContainer;

import java.util.ArrayList;
import java.util.List;

public interface IDigiExtend
{
  FeatureTypeInfo GetTypeInfo( EditInfo Info, IModuleContainer Container );

  Preferences ShowPrefsFor( EditInfo Info );

  // null when done, else the message
  String InsertFeature( EditInfo Info, FeatureTypeInfo Fields );

  String UpdateFeature( EditInfo Info, FeatureTypeInfo Fields );

  String DeleteFeature( EditInfo Info );

  enum GeometryTypes
  {
    Point, MultiPoint, MultiCurve, MultiSurface
  }

  class Preferences
  {
  }

  class CFeature
  {
    public String TypeName;
    public String GeoIDName; // "#name" for a numeric key
    public String GeoIDValue;
  }

  class EditInfo
  {
    public String FeatureServiceName;
    public CFeature Feature = new CFeature();
    public Object Aux;
  }

  class CFieldType
  {
    public String Name;
    public Class<?> Type;
    public boolean Editable;
    public boolean Nullable;
    public int MaxLen;

    public CFieldType( String Name, Class<?> Type, boolean Editable, boolean Nullable )
    {
      this.Name = Name;
      this.Type = Type;
      this.Editable = Editable;
      this.Nullable = Nullable;
    }
  }

  class CField
  {
    public CFieldType Type;
    public Object Value;

    public CField( CFieldType Type )
    {
      this.Type = Type;
    }
  }

  class FeatureTypeInfo
  {
    public String FeatureServiceName;
    public String FeatureTypeName;
    public GeometryTypes GeometryType;
    public String GeometryFieldName = "";
    public int EPSG;
    public List<CField> TypeList = new ArrayList<>();

    public FeatureTypeInfo( String FeatureServiceName, String FeatureTypeName )
    {
      this.FeatureServiceName = FeatureServiceName;
      this.FeatureTypeName = FeatureTypeName;
    }

    public void AddFieldType( CFieldType Type )
    {
      TypeList.add( new CField( Type ) );
    }

    public CField GetGeometryField()
    {
      for (CField Item : TypeList)
        if (Item.Type.Name.equalsIgnoreCase( GeometryFieldName ))
          return Item;
      return null;
    }
  }
}
