/*
 * Holds a metadata field name and value plus one comparison criterion, whose kind is TEXT, DATE or
 * INT, or undefined (-1) until a setter runs. Each set*Compare method fixes the kind and stores
 * trimmed bounds in two shared slots. m_value1 is the text compare value, the less-than bound or
 * the before date, and m_value2 is the greater-than bound or the after date, so the getter pairs
 * read the same fields under different names. No comparison is evaluated here; callers read the
 * stored strings.
 */
package collections;

// compare a metadata field to some criteria

public class MetaCompare
{

    public MetaCompare(String meta, String value)
    {
        m_meta = meta;
        m_value = value;
    }

    public void setStringCompare(String op, String value1)
    {
        m_type = TEXT;
        // A null argument, or one that is blank after trimming, leaves the earlier value in place
        // rather than clearing it, so a second call with a blank operator keeps the first call's
        // operator.
        if(op != null)
        {
            op = op.trim();
            if(op.length() != 0)
                m_op = op;
        }
        if(value1  != null)
        {
            value1 = value1.trim();
            if(value1.length() != 0)
                m_value1 = value1;
        }
    }

    public void setDateCompare(String before, String after)
    {
        m_type = DATE;
        // set before date
        if(before != null)
        {
            before = before.trim();
            if(before.length() != 0)
                m_value1 = before;
        }

        // set after date
        if(after != null)
        {
            after = after.trim();
            if(after.length() != 0)
                m_value2 = after;
        }
    }

    public void setIntCompare(String less, String greater)
    {
        m_type = INT;
        // set less than
        if(less != null)
        {
            less = less.trim();
            if(less.length() != 0)
                m_value1 = less;
        }

        // set greater than
        if(greater != null)
        {
            greater = greater.trim();
            if(greater.length() != 0)
                m_value2 = greater;
        }
    }

    public boolean isUndefined()
    {
        // Stays true until one of the set*Compare or setText/setInt/setDate methods has run,
        // because m_type starts at -1.
        return m_type == -1;
    }

    public void setText()
    {
        m_type = TEXT;
    }

    public void setInt()
    {
        m_type = INT;
    }

    public void setDate()
    {
        m_type = DATE;
    }

    public boolean isText()
    {
        return m_type == TEXT;
    }

    public boolean isInt()
    {
        return m_type == INT;
    }

    public boolean isDate()
    {
        return m_type == DATE;
    }

    public String getName()
    {
        return m_meta;
    }

    public String getValue()
    {
        return m_value;
    }

    public String getOp()
    {
        return m_op;
    }

    public String getCompare()
    {
        return m_value1;
    }

    public String getCompareLess()
    {
        return m_value1;
    }

    public String getCompareGreater()
    {
        return m_value2;
    }

    public String getCompareBefore()
    {
        return m_value1;
    }

    public String getCompareAfter()
    {
        return m_value2;
    }

    public String toString()
    {
        // For example, an INT compare with less 10 and a blank greater prints Name:x Value:y Type:
        // 2 Less:10 Greater:null, while an undefined compare prints only this first part with
        // Type: -1.
        String str = "Name:" + m_meta + " Value:" + m_value + " Type: " + m_type;
        if(m_type == TEXT)
            str += " Op:" + m_op + " Compare:" + m_value1;
        if(m_type == DATE)
            str += " Before:" + m_value1 + " After:" + m_value2;
        if(m_type == INT)
            str += " Less:" + m_value1 + " Greater:" + m_value2;
        return str;
    }

    int m_type = -1;
    public static final int TEXT = 0;
    public static final int DATE = 1;
    public static final int INT  = 2;
    String m_meta;
    String m_value;
    String m_op = null;
    String m_value1 = null; // compare value, less than OR before
    String m_value2 = null; // greater than OR after

    // version info...
    public static Object idcVersionInfo(Object pObject)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
    }

}
