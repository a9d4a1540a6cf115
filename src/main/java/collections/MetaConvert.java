package collections;

import intradoc.data.FieldInfo;
import intradoc.shared.SharedObjects;

import java.util.Vector;

class MetaConvert
{
    String m_name;
    String m_target = null;
    int m_totype;
    FieldInfo m_fi = new FieldInfo();

    public MetaConvert(String name,int totype)
    {
        m_name = name;
        m_totype = totype;
        // Every field is described as fixed length with a maximum length of 0, whatever the type.
        m_fi.m_type = m_totype;
        m_fi.m_name = m_name;
        m_fi.m_isFixedLen = true;
        m_fi.m_maxLen = 0;
    }

    public MetaConvert(String name,int totype,String target)
    {
        m_name = name;
        m_totype = totype;
        m_fi.m_type = m_totype;
        m_fi.m_name = m_name;
        m_fi.m_isFixedLen = true;
        m_fi.m_maxLen = 0;
        m_target = target;
    }

    // for debugging
    public String toString()
    {
        return "MetaConvert " + getName() + " " + m_target;
    }

    public String getName()
    {
        if(m_name == null)
            return "";

        return m_name;
    }

    public String getTargetName()
    {
        if(m_target == null)
            return "";

        return m_target;
    }

    public FieldInfo getFieldInfo()
    {
        return m_fi;
    }

    // convert to a different type
    // mainly to take care of boolean checks
    public String convert(String str)
    {
        switch(m_totype)
        {
            // For an int field, null, empty, "false" and "true" map directly. Other values are checked
            // against the last two entries of the field's option list: the second to last maps to
            // 0 and the last maps to 1. Anything else is returned unchanged.
            case FieldInfo.INT: // map boolean-like values to 0/1
                if(str == null)
                    return "0";
                if(str.length() == 0)
                    return "0";
                if(str.equalsIgnoreCase("false"))
                    return "0";
                if(str.equalsIgnoreCase("true"))
                    return "1";
                String strOptionList = getOptionListKey(m_name);
                Vector vOptionList = SharedObjects.getOptList(strOptionList);
                if (vOptionList!=null && vOptionList.size()>=2)
                {
                    if (str.equalsIgnoreCase((String)vOptionList.elementAt(vOptionList.size()-2)))
                    {
                        return "0";
                    }
                    else if (str.equalsIgnoreCase((String)vOptionList.elementAt(vOptionList.size()-1)))
                    {
                        return "1";
                    }
                }
                return str;
            default:
                return str;
        }
    }

    /**
     * A leading "x" is dropped before "List" is appended; for example, "xFoo" gives "FooList" and
     * "Foo" gives "FooList". A null key throws.
     */
    public static String getOptionListKey(String key)
    {
        String retVal = null;
        if (key.startsWith("x"))
        {
          retVal = key.substring(1) + "List";
        }
        else
          retVal = key + "List";
        return retVal;
    }

    // version info...
    public static Object idcVersionInfo(Object pObject)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
    }
}
