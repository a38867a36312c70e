/*
 * Holds a mutable int that read overwrites from the stream and write emits unchanged.
 */
package field;

public class IntField extends Field {
	public int value;

	public IntField(int value) {
		this.value = value;
	}

	@Override
	public void read(DataStream stream) {
		value = stream.readInt();
	}

	@Override
	public void write(DataStream stream) {
		stream.writeInt(value);
	}
}
