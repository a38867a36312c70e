/*
 * Lets an object report an integer kind through getType.
 */
package app.diagram;

public interface Typed {
  int getType();
}
