/*
 * Pairs a w_2 reference with a reflected Field, extending z_2 through its package-private
 * constructor.
 */
package com.sun.jna;

import java.lang.reflect.Field;

public class y_2 extends z_2
{
	private w_2 a;
	private Field b;
	
	y_2(w_2 structure, Field field)
	{
		this.a = structure;
		this.b = field;
	}
}
