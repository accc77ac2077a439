/*
 * Callback that takes a single String; with one abstract method it can be written as a lambda.
 */
package nl.torvilio.utils;

abstract public interface StringRunnable {

  public void run(String s);
}
