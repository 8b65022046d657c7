/*
 * Models one column's schema metadata and turns string values into SQL-ready text based on the
 * column's internal type. strValue handles null markers, boolean text for numeric and boolean
 * columns, reparsing of real values, and reformatting of "/Date(n)/" strings for text or date
 * columns.
 */
package belnorix.db.sql;

import java.util.Date;

import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * SQL Column class.
 *
 */
public class SqlColumn {
    public String name = null;
    public String sqlDatatype = null;
    public boolean primaryKey = false;
    public boolean autoincrement = false;
    public DataType internalType;
    public int maxLen = -1;

    public enum DataType {
        NUMERIC,
        REAL,
        TEXT,
        BOOLEAN,
        DATE,
    }

    /**
     * returns a string value in SQL format
     * @param v value to convert to SQL
     * @return string in SQL format or null
     */
    public String strValue(String v) {
        // Both a Java null and the text "null" in any case give SQL null.
        if(v == null || "null".equalsIgnoreCase(v))
            return null;
        if(internalType == DataType.NUMERIC) {
            if("false".equalsIgnoreCase(v))
                v = "0";
            if("true".equalsIgnoreCase(v))
                v = "1";
        }
        if(internalType == DataType.BOOLEAN) {
            // Blank text, "false" or "0" give "0"; any other text, such as "yes" or "2", gives
            // "1".
            if(v.trim().length() == 0 || "false".equalsIgnoreCase(v) || "0".equals(v))
                return "0";
            return "1";
        }
        else if(internalType == DataType.REAL) {
            Double d = NumberUtil.tryParseDouble(v);
            // Unparseable text in a real column becomes null rather than passing through.
            if(d == null)
                return null;
            return d.toString();
        }
        else if((internalType == DataType.TEXT || internalType == DataType.DATE) && v.matches("^\\/Date\\(\\d+\\)\\/$")) {
            Date d = DateUtil.string2date(v);
            // The date formatter is shared, so access to it is synchronized; if parsing fails, the
            // original text is returned.
            if(d != null)
                synchronized (DateUtil.dateForm2) { return DateUtil.dateForm2.format(d); }
        }
        return v;
    }
}
