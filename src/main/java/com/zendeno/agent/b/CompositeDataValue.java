package com.zendeno.agent.b;

import javax.management.openmbean.CompositeType;

/**
 * A composite value read by ValueSerializer together with its own composite type.
 */
public class CompositeDataValue {
	private final CompositeType compositeType;
	private final Object[] values;

	public CompositeDataValue(CompositeType compositeType, Object[] values) {
		this.compositeType = compositeType;
		this.values = values;
	}

	public CompositeType getCompositeType() {
		return compositeType;
	}

	public Object[] getValues() {
		return values;
	}
}
