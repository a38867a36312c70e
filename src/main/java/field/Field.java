/*
 * Base for values that fill themselves from a DataStream in read and emit themselves to one in
 * write.
 */
package field;

public abstract class Field {
  public abstract void read(DataStream paramDataStream)
    throws StreamException;

  public abstract void write(DataStream paramDataStream);
}
