package app.diagram;

public class LeafNode implements Typed {

	/* (非 Javadoc)
	 * @see app.diagram.Typed#getType()
	 */
	@Override
	public int getType() {
		// Type 1 marks a leaf; MapCell returns 0.
		return 1;
	}

}
