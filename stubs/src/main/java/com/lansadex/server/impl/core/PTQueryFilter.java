// Stand-in for the portal platform's PTQueryFilter (the platform is absent): the conditions of an
// object query, one operand (property id), operator and value each.
package com.lansadex.server.impl.core;

public class PTQueryFilter
{
	private final Object[] m_Operands;
	private final Object[] m_Operators;
	private final Object[] m_Values;

	public PTQueryFilter(int operands)
	{
		m_Operands = new Object[operands];
		m_Operators = new Object[operands];
		m_Values = new Object[operands];
	}

	public void SetOperand(int index, int propertyID)
	{
		m_Operands[index] = Integer.valueOf(propertyID);
	}

	public void SetOperator(int index, int operator)
	{
		m_Operators[index] = Integer.valueOf(operator);
	}

	public void SetValue(int index, Object value)
	{
		m_Values[index] = value;
	}

	/** Rows: the property ids, the operators, the values. */
	public Object[][] ToArray()
	{
		return new Object[][] {m_Operands.clone(), m_Operators.clone(), m_Values.clone()};
	}
}
