/*
 * Text helpers: rounding a double into a clamped int string, appending zero-padded numbers,
 * coloring a whole string and padding or cutting to a fixed width. Each method works only on its
 * arguments. The static initializer also builds escape and unescape maps that pair control
 * characters with their backslash letters, such as newline with n.
 */
package app.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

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
    kotlin.Pair backslashEntry = new kotlin.Pair(backslash, backslash);
    Integer quote = 34;
    kotlin.Pair quoteEntry = new kotlin.Pair(quote, quote);
    Integer newline = 10;
    Integer letterN = 110;
    kotlin.Pair newlineEntry = new kotlin.Pair(newline, letterN);
    Integer carriageReturn = 13;
    Integer letterR = 114;
    kotlin.Pair carriageReturnEntry = new kotlin.Pair(carriageReturn, letterR);
    Integer backspace = 8;
    Integer letterB = 98;
    kotlin.Pair backspaceEntry = new kotlin.Pair(backspace, letterB);
    Integer tab = 9;
    Integer letterT = 116;
    kotlin.Pair tabEntry = new kotlin.Pair(tab, letterT);
    Integer formFeed = 12;
    Integer letterF = 102;
    kotlin.Pair[] escapes = { backslashEntry, quoteEntry, newlineEntry, carriageReturnEntry, backspaceEntry, tabEntry,
        new kotlin.Pair(formFeed, letterF) };
    // mapCapacity sizes each map so its seven entries fit without rehashing.
    int capacity = MapsKt.mapCapacity(7);
    MapsKt.putAll(new HashMap<>(capacity), escapes);
    // The reverse table swaps each pair, mapping an escape letter back to its character, such as
    // letterN to newline.
    kotlin.Pair[] unescapes = { new kotlin.Pair(backslash, backslash), new kotlin.Pair(quote, quote),
        new kotlin.Pair(letterN, newline), new kotlin.Pair(letterR, carriageReturn), new kotlin.Pair(letterB, backspace),
        new kotlin.Pair(letterT, tab), new kotlin.Pair(letterF, formFeed) };
    MapsKt.putAll(new HashMap<>(capacity), unescapes);
  }
  
  public static String doubleToIntString(double value) {
    // Negative zero also compares equal here and returns "0".
    if (value == 0.0)
      return "0"; 
    // Values beyond the int range clamp to its bounds, and the rest round half up, so 2.5 gives
    // "3" and 1e10 gives "2147483647"; NaN fails both comparisons and Math.round gives 0.
    return String.valueOf((value > 2.147483647E9) ? Integer.MAX_VALUE
        : ((value < -2.147483648E9) ? Integer.MIN_VALUE : (int)Math.round(value)));
  }
  
  public static StringBuilder appendZeroPadded(StringBuilder builder, long value, int minWidth) {
    if (value < 0L) {
      builder.append("-");
      value = -value;
      // The minus sign counts toward the minimum width.
      if (minWidth > 0)
        minWidth--; 
    } 
    long div;
    // Grows div to 10^k, where k is the larger of minWidth and the digit count: value 7 with
    // minWidth 2 stops at div 100, and value 123 stops at 1000.
    for (div = 10L; --minWidth > 0 || value > div - 1L; div *= 10L);
    while (div > 1L) {
      div /= 10L;
      // Adding 48, the code of '0', turns each quotient digit into its character, so 7 at width 2
      // appends "07".
      builder.append((char)((int)(value / div) + 48));
      value %= div;
    } 
    return builder;
  }
  
  public static SpannableString highlightRed(String text) {
    SpannableString spannable = new SpannableString(text);
    // SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not colored.
    spannable.setSpan(new ForegroundColorSpan(-3121152), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannable;
  }
  
  public static String padRight(String text, int len) {
    // Longer text is cut to len, shorter text is right-padded with spaces, so padRight("ab", 4)
    // gives "ab  ".
    if (text.length() > len)
      return text.substring(0, len); 
    return (text.length() < len) ? text + StringsKt.repeat(String.valueOf(' '), len - text.length()) : text;
  }
}
