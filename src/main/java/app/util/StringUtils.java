package app.util;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import c9.ListUtils;

import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import jb.StringFormat;

import jc.Charsets;
import jc.StringRepeats;

public abstract class StringUtils {
  
  public static final int ZERO;
  
  static {
    ZERO = 0;
    DecimalFormatSymbols.getInstance().getDecimalSeparator();
    Charset charset = Charsets.UTF_8;
    "null".getBytes(charset);
    "true".getBytes(charset);
    "false".getBytes(charset);
    // escape tables: character code to escape letter and back
    Integer backslash = 92;
    b9.DtcEntry backslashEntry = new b9.DtcEntry(backslash, backslash);
    Integer quote = 34;
    b9.DtcEntry quoteEntry = new b9.DtcEntry(quote, quote);
    Integer newline = 10;
    Integer letterN = 110;
    b9.DtcEntry newlineEntry = new b9.DtcEntry(newline, letterN);
    Integer carriageReturn = 13;
    Integer letterR = 114;
    b9.DtcEntry carriageReturnEntry = new b9.DtcEntry(carriageReturn, letterR);
    Integer backspace = 8;
    Integer letterB = 98;
    b9.DtcEntry backspaceEntry = new b9.DtcEntry(backspace, letterB);
    Integer tab = 9;
    Integer letterT = 116;
    b9.DtcEntry tabEntry = new b9.DtcEntry(tab, letterT);
    Integer formFeed = 12;
    Integer letterF = 102;
    b9.DtcEntry[] escapes = { backslashEntry, quoteEntry, newlineEntry, carriageReturnEntry, backspaceEntry, tabEntry,
        new b9.DtcEntry(formFeed, letterF) };
    // Sized for the seven entries in each table.
    int capacity = ListUtils.mapCapacity(7);
    ListUtils.putAll(new HashMap<>(capacity), escapes);
    b9.DtcEntry[] unescapes = { new b9.DtcEntry(backslash, backslash), new b9.DtcEntry(quote, quote),
        new b9.DtcEntry(letterN, newline), new b9.DtcEntry(letterR, carriageReturn), new b9.DtcEntry(letterB, backspace),
        new b9.DtcEntry(letterT, tab), new b9.DtcEntry(letterF, formFeed) };
    ListUtils.putAll(new HashMap<>(capacity), unescapes);
  }
  
  /**
   * Rounds to the nearest int and clamps outside the int range, e.g. 2.5 gives "3" and 1e10 gives
   * "2147483647"; NaN gives "0".
   */
  public static String doubleToIntString(double value) {
    if (value == 0.0)
      return "0"; 
    AppUtils appUtils = AppUtils.INSTANCE;
    return String.valueOf((value > 2.147483647E9) ? Integer.MAX_VALUE
        : ((value < -2.147483648E9) ? Integer.MIN_VALUE : (int)Math.round(value)));
  }
  
  /**
   * The width counts the sign, and at least one digit is always written, e.g. (-5, 3) gives "-05"
   * and (0, 0) gives "0".
   */
  public static StringBuilder appendZeroPadded(StringBuilder str, long value, int minWidth) {
    if (value < 0L) {
      str.append("-");
      value = -value;
      if (minWidth > 0)
        minWidth--; 
    } 
    long div;
    // div ends at 10 to the power of the larger of the width and the digit count, e.g. 123 with
    // width 2 gives 1000.
    for (div = 10L; --minWidth > 0 || value > div - 1L; div *= 10L);
    while (div > 1L) {
      div /= 10L;
      // 48 is the character '0'.
      str.append((char)((int)(value / div) + 48));
      value %= div;
    } 
    return str;
  }
  
  public static SpannableString highlightRed(String str) {
    SpannableString ss = new SpannableString(str);
    // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not colored.
    ss.setSpan(new ForegroundColorSpan(-3121152), 0, ss.length(), 33);
    return ss;
  }
  
  /**
   * Truncates or pads with spaces, so the result has exactly len characters.
   */
  public static String padRight(String str, int len) {
    if (str.length() > len)
      return str.substring(0, len); 
    return (str.length() < len) ? StringFormat.concat(str, StringRepeats.repeat(String.valueOf(' '), len - str.length())) : str;
  }
}
