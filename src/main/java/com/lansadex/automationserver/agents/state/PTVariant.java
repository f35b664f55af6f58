package com.lansadex.automationserver.agents.state;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPDateTime;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * The type codes written ahead of the values of property bags, maps and sets in agent state, so
 * that the reading side streams each value as the class it was written as. The codes are those of
 * variant types: 2 short, 3 int, 4 float, 5 double, 7 date, 8 string, 11 boolean, 13 property
 * bag, 17 byte, 18 char, 20 long, 64 XPDateTime. An array is 0x2000 plus the code of its
 * elements, plus 0x1000 when the elements are primitive.
 */
public class PTVariant
{
	private static final int ARRAY = 0x2000;
	private static final int PRIMITIVE = 0x1000;

	private static final int[] CODES = { 11, 17, 18, 2, 3, 20, 4, 5, 8, 64, 7, 13 };
	private static final Class[] CLASSES = { Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
		Float.class, Double.class, String.class, XPDateTime.class, Date.class, IXPPropertyBag.class };
	private static final Class[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class, int.class, long.class,
		float.class, double.class };

	/**
	 * The code of the value's class. Null gives 0, which stream(Object) then rejects; a class
	 * without a code throws.
	 */
	public static int Type(Object value)
	{
		if (value == null)
			return 0;
		Class c = value.getClass();
		if (c.isArray())
		{
			Class component = c.getComponentType();
			if (component.isArray())
				throw new RuntimeException("PTVariant unsupported type " + c.getName());
			return ARRAY | (component.isPrimitive() ? PRIMITIVE : 0) | Code(component);
		}
		return Code(c);
	}

	/**
	 * The class that a code stands for; an unknown code throws.
	 */
	public static Class Class(int type)
	{
		if ((type & ARRAY) != 0)
		{
			Class element = (type & PRIMITIVE) != 0 ? Primitive(type & ~(ARRAY | PRIMITIVE)) : Class(type & ~ARRAY);
			return Array.newInstance(element, 0).getClass();
		}
		for (int i = 0; i < CODES.length; i++)
		{
			if (CODES[i] == type)
				return CLASSES[i];
		}
		throw new RuntimeException("PTVariant unknown type code " + type);
	}

	private static int Code(Class c)
	{
		for (int i = 0; i < CODES.length; i++)
		{
			if (CLASSES[i].isAssignableFrom(c) || (i < PRIMITIVES.length && PRIMITIVES[i] == c))
				return CODES[i];
		}
		throw new RuntimeException("PTVariant unsupported type " + c.getName());
	}

	private static Class Primitive(int type)
	{
		for (int i = 0; i < PRIMITIVES.length; i++)
		{
			if (CODES[i] == type)
				return PRIMITIVES[i];
		}
		throw new RuntimeException("PTVariant unknown type code " + (type | ARRAY | PRIMITIVE));
	}
}
