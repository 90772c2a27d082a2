/*
 * Process-wide atomic counter starting at zero, usable from any thread.
 */
package app.eldabex;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCounter {

  public final static AtomicInteger counter = new AtomicInteger(0);
}
