/*
 * Parses numbers from text without throwing, returning null or a given default on failure, and
 * formats and rounds prices.
 */
package belnorix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NumberUtil {

    /**
     * Shared pattern with two fixed decimals and grouping by threes; its separators come from the
     * default locale.
     */
    protected static final DecimalFormat dfNumber = new DecimalFormat("###,###,###,##0.00");

    public static Integer tryParseInt(Object v, Integer defaultVal) {
        if (v == null) {
            return defaultVal;
        }

        if (v instanceof Integer) {
            return (Integer) v;
        }

        // Non-Integer values, including Long and Double, are parsed from their text, so 5L gives 5
        // but 5.0 gives the default.
        Integer val = NumberUtil.tryParseInt(v.toString());
        if (val == null) {
            return defaultVal;
        }

        return val;
    }

    public static Integer tryParseInt(String v) {
        if (v == null) {
            return null;
        }

        try {
            return Integer.parseInt(v);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Long tryParseLong(String v) {
        if (v == null) {
            return null;
        }

        try {
            return Long.parseLong(v);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Double tryParseDouble(String v) {
        if (v == null) {
            return null;
        }

        // Commas are treated as grouping marks and removed, so "1,234.5" parses to 1234.5.
        v = v.replace(",", "");
        try {
            return Double.parseDouble(v);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Double tryCurrencyToDouble(String v) {
        if (v == null) {
            return null;
        }
        // Everything but digits, commas and dots is dropped and commas turn into dots, so "€
        // 12,50" becomes "12.50" and then 12.5.
        v = v.replaceAll("[^0-9,\\.]", "");
        v = v.replaceAll(",", ".");

        return tryParseDouble(v);
    }

    public static List<Integer> csl2int(String line) {
        if (line == null) {
            return new ArrayList<Integer>();
        }

        // Tokens are not trimmed and Integer.parseInt rejects spaces, so "1, 2" yields [1]; tokens
        // that do not parse are skipped.
        String[] toks = line.split(",");

        List<Integer> ints = new ArrayList<Integer>();
        for (String t : toks) {
            Integer i = NumberUtil.tryParseInt(t);
            if (i != null) {
                ints.add(i);
            }
        }

        return ints;
    }

    public static String formatPrice(Double p) {

        if (p == null) {
            p = 0.0D;
        }

        String r = dfNumber.format(p);

        char ds = dfNumber.getDecimalFormatSymbols().getDecimalSeparator();

        // With a '.' decimal separator, 1234.5 formats as "1,234.50"; commas become spaces and the
        // dot becomes a comma, giving "€ 1 234,50". With any other separator, dots are taken as
        // grouping marks and become spaces.
        if (ds == '.') {
            r = r.replace(',', ' ');
            r = r.replace('.', ',');
        } else {
            r = r.replace('.', ' ');
        }

        return "\u20AC" + " " + r;
    }

    public static Double roundPrice(Double p) {
        // The BigDecimal holds the exact binary value of the double and HALF_UP applies to that
        // value, so 2.345, stored slightly below itself, rounds to 2.34.
        BigDecimal d = new BigDecimal(p.doubleValue());
        d = d.setScale(2, RoundingMode.HALF_UP);

        return d.doubleValue();
    }

    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }

        // Accepts digits with an optional dot and optional digits after it: "12", "12." and "12.5"
        // pass, while ".5" and "-1" do not.
        if (!s.matches("^\\d+$") && !s.matches("^\\d+\\.\\d*$")) {
            return false;
        }

        return true;
    }

    public static void main(String[] args) {

        try {

            System.out.println("Test: " + isNumeric("1234."));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
