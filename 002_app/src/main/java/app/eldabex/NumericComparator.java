package app.eldabex;

import java.util.Comparator;

public class NumericComparator implements Comparator {

  @Override
  public int compare(Object o1, Object o2) {
    Integer intObj1 = Integer.parseInt((((String) o1).replaceAll("[^\\d]", "")));
    Integer intObj2 = Integer.parseInt((((String) o2).replaceAll("[^\\d]", "")));
    return intObj1.compareTo(intObj2);
  }
}
