/*
 * Abstract base holding one Pointer. a() reports Pointer.class and c() returns the held pointer.
 * b() builds a new instance of the runtime subclass around a given pointer. Equality and hash
 * follow the held pointer, and two null pointers count as equal.
 */
package com.sun.jna;

public abstract class u_2 implements q_2
{
	private Pointer a = Pointer.b;
	
	protected u_2()
	{
	}
	
	@Override
	public Class a()
	{
		return Pointer.class;
	}
	
	@Override
	public Object b(Object nativeValue, f_2 context)
	{
		// A null input yields null rather than a wrapper around a null pointer.
		if (nativeValue == null)
			return null;
		
		// New instance of the concrete subclass wrapping the given pointer
		u_2 ref = (u_2) j_2.a(getClass());
		// Sets the private field on the new instance directly, bypassing e().
		ref.a = (Pointer) nativeValue;
		return ref;
	}
	
	@Override
	public Object c()
	{
		return d();
	}
	
	public Pointer d()
	{
		return a;
	}
	
	public void e(Pointer a)
	{
		this.a = a;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		
		// Instances of different concrete subclasses compare equal when their pointers are equal.
		if (obj instanceof u_2)
		{
			Pointer pt = ((u_2) obj).d();
			
			if (a == null)
				return pt == null;
			return a.equals(pt);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return (a != null) ? a.hashCode() : 0;
	}
}
