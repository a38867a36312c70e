/*
 * Exception carrying a detail message, a Jackson JsonLocation and a linked chain of quoted field
 * names. getMessage renders the file path when the source is a File, then line.column, then the
 * field chain joined with dots, then the detail.
 */
package json.error;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;

public final class LocatedJsonException extends Exception {
	private PathSegment path;
	public final String detail;
	public final JsonLocation location;
	public LocatedJsonException(String detail,JsonLocation location) {
		super();
		this.detail = detail;
		this.location = location;
		path = null;
	}
	public static LocatedJsonException fromProcessingException(JsonProcessingException e) {
		String detail=e.getMessage();
		// Jackson's message ends with its own " at [Source" location suffix; it is cut off so the
		// location is not printed twice, since getMessage adds it again.
		int i=detail.lastIndexOf(" at [Source");
		if (i>=0) detail=detail.substring(0,i);
		return new LocatedJsonException(detail,e.getLocation());
	}
	public static void appendLocation(StringBuilder sb,JsonLocation location) {
		Object sourceRef=location.getSourceRef();
		if (sourceRef instanceof File) {
			sb.append(((File)sourceRef).getPath());
			sb.append(": ");
		}
		sb.append(location.getLineNr()).append(".").append(location.getColumnNr());
	}
	/**
	 * Each call prepends a segment, so names are added innermost first while unwinding: adding "b"
	 * and then "a" renders as "a"."b". It returns this so a catch block can add a name and rethrow
	 * in one expression.
	 */
	public LocatedJsonException addPathSegment(String name) {
		path=new PathSegment("\""+name+"\"",path);
		return this;
	}
	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		appendLocation(sb,location);
		sb.append(": ");
		PathSegment ps=path;
		if (ps!=null) {
			sb.append(ps.name);
			ps=ps.next;
			while (ps!=null) {
				sb.append(".");
				sb.append(ps.name);
				ps=ps.next;
			}
			sb.append(": ");
		}
		sb.append(detail);
		return sb.toString();
	}
	/**
	 * Immutable node of a singly linked list, with next pointing toward the innermost name.
	 */
	public static final class PathSegment {
		public final String name;
		public final PathSegment next;
		public PathSegment(String name,PathSegment next) {
			super();
			this.name = name;
			this.next = next;
		}
	}
}
