/*
 * Records a w_2 reference and a reflected Field, passing the field's declared type to the f_2
 * constructor.
 */
package com.sun.jna;

import java.lang.reflect.Field;

public class x_2 extends f_2
{
	private w_2 b;
	private Field c;
	
	x_2(w_2 structure, Field field)
	{
		super(field.getType());
		this.b = structure;
		this.c = field;
	}
}
