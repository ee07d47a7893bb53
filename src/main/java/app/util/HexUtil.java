/*
 * Formats a range of bytes as upper-case hex pairs separated by single spaces, and zero-pads byte
 * arrays to a minimum length.
 */
package app.util;

import java.util.Arrays;

public abstract class HexUtil {
  
  public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  
  public static final String toHexString(int offset, int length, byte[] data) {
    // Empty data or a non-positive length gives an empty string; a range past the end of data
    // throws ArrayIndexOutOfBoundsException.
    if (data.length == 0 || length <= 0)
      return new String(); 
    // Every byte takes two digits and every byte but the last a space, so n bytes need 3n-1 chars;
    // bytes 0x1F, 0xA0 give "1F A0".
    char[] buf = new char[length * 3 - 1];
    int last = length + offset - 1;
    if (offset <= last) {
      int pos = 0;
      while (true) {
        byte value = data[offset];
        char[] digits = HEX_DIGITS;
        // Shifting sign-extends negative bytes, but the 0xF mask keeps only the high nibble.
        buf[pos] = digits[value >> 4 & 0xF];
        int next = pos + 2;
        buf[pos + 1] = digits[value & 0xF];
        if (offset != last) {
          pos += 3;
          buf[next] = ' ';
        } else {
          pos = next;
        } 
        if (offset == last)
          break; 
        offset++;
      } 
    } 
    return new String(buf);
  }
  
  public static final byte[] padBytes(byte[] data, int length) {
    if (data.length >= length)
      return data; 
    // Shorter arrays are copied with trailing zeros; equal or longer ones come back as the same
    // instance.
    return Arrays.copyOf(data, length);
  }
}
