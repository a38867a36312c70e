package app.diagram;

import java.util.List;

public class GroupNode implements Typed {

	final List children;

	public GroupNode(List roofTypes){
		// Stores the caller's list itself, so every GroupNode built from it shares it.
		children = roofTypes;
	}
	
	public List getChildren(){
		return this.children;
	}

	/* (非 Javadoc)
	 * @see app.diagram.Typed#getType()
	 */
	@Override
	public int getType() {
		return 0;
	}

}
