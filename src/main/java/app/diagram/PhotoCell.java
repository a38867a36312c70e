package app.diagram;

public class PhotoCell implements Typed {

	/* (非 Javadoc)
	 * @see app.diagram.Typed#getType()
	 */
	@Override
	public int getType() {
		// Type 1 marks a photo cell; MapCell returns 0.
		return 1;
	}

}
