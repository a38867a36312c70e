/*
 * Empty base class whose package-private constructor keeps construction and subclassing within
 * this package.
 */
package com.sun.jna;

public class z_2
{
	z_2()
	{
	}
}
