package app.diagram;

import java.util.List;

public class MapCell implements Typed {

	final List locations;

	public MapCell(List locations){
		// Stores the caller's list itself, so every MapCell built from it shares it.
		this.locations = locations;
	}
	
	public List getLocations(){
		return this.locations;
	}

	/* (非 Javadoc)
	 * @see app.diagram.Typed#getType()
	 */
	@Override
	public int getType() {
		return 0;
	}

}
