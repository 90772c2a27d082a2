package app.eldabex;

import java.util.Comparator;

public class NumericComparator implements Comparator {

  @Override
  public int compare(Object o1, Object o2) {
    String intObj1 = ((String) o1).replaceAll("[^\\d]", "").replaceFirst("^0+", "");
    String intObj2 = ((String) o2).replaceAll("[^\\d]", "").replaceFirst("^0+", "");
    if (intObj1.length() != intObj2.length()) {
      return Integer.compare(intObj1.length(), intObj2.length());
    }
    int c = intObj1.compareTo(intObj2);
    // Equal numbers are ordered by the whole strings, so distinct keys stay distinct.
    return c != 0 ? c : ((String) o1).compareTo((String) o2);
  }
}
