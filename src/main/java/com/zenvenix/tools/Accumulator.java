/*
 * Tallies, for each type name, how many items were seen and their total byte size, then prints the
 * tallies as a table sorted by name. Accumulate finds or creates the AccumulatorEntry for a name
 * and adds to it. Because dump sorts the shared entry list in place before printing, the stored
 * order changes after each dump.
 */
package com.zenvenix.tools;

public class Accumulator
{
  private java.util.Vector entries = new java.util.Vector(101);

  public Accumulator ()
  {
  }

  public void reset()
  {
    entries.removeAllElements();
  }

  public void Accumulate (String name, int size)
  {
    AccumulatorEntry entry = null;

    // Find the entry with the same name
    java.util.Enumeration e = elements();
    // Linear scan by exact, case-sensitive name. Only this method adds entries, and only when none
    // is found, so each name has at most one entry and new names are appended in first-seen order.
    while (e.hasMoreElements())
    {
      AccumulatorEntry tryEntry = (AccumulatorEntry)e.nextElement();

      if (tryEntry.typeName.equals(name))
      {
        entry = tryEntry;
        break;
      }
    }

    if (entry == null)
    {
      entry = new AccumulatorEntry(name);
      entries.addElement(entry);
    }
    entry.Accumulate(size);
  }

  java.util.Enumeration elements()
  {
    return entries.elements();
  }
    
  public void dump(java.io.PrintStream out)
  {
    out.println();
    out.println("     Count    Total Bytes  Type");
    out.println("     =====    ===========  ====");

    sort();
    
    for (java.util.Enumeration e = elements(); e.hasMoreElements(); )
      ((AccumulatorEntry)e.nextElement()).dump(out);
  }

  // Quick and dirty bubble sort
  public void sort()
  {
    for (int i = entries.size(); i >= 0; --i)
    {
      for (int j = 0; j < i - 1; ++j)
      {
        AccumulatorEntry current = (AccumulatorEntry)entries.elementAt(j + 1);
        AccumulatorEntry previous = (AccumulatorEntry)entries.elementAt(j);

        // Swaps out-of-order neighbours, so names end in ascending String.compareTo order, with
        // "Z" before "a".
        if (current.typeName.compareTo(previous.typeName) < 0)
        {
          entries.setElementAt(previous, j + 1);
          entries.setElementAt(current, j);
        }
      }
    }
  }

}
