/*
 * Holds one name's running count and byte total and prints them as one right-aligned table row.
 */
package com.zenvenix.tools;

public class AccumulatorEntry
{
  int totalOfType = 0;
  long totalSize = 0;

  String typeName;

  AccumulatorEntry(String name)
  {
    typeName = name;
  }
  
  void Accumulate(int size)
  {
    totalOfType += 1;
    totalSize += size;
  }

  public static String padLeft(String s, int length)
  {
    // Pads with leading spaces up to the width. For example, "42" at length 10 gets eight spaces,
    // and a longer string comes back unchanged rather than cut.
    int toPad = length - s.length();
    if (toPad <= 0)
      return s;
    StringBuffer sb = new StringBuffer(length);

    for (int i = 0; i < toPad; ++i)
      sb.append(' ');
    sb.append(s);
    return sb.toString();
  }

  void dump (java.io.PrintStream out)
  {
    out.println(padLeft(Integer.toString(totalOfType), 10) +
                padLeft(Long.toString(totalSize), 15) + "  " + typeName);
  }
}
