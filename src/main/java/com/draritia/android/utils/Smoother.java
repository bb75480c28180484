package com.draritia.android.utils;

import java.util.LinkedList;

/**
 * Moving average of the last n arrays fed in.
 */
public class Smoother {

	private final int size;
	private final LinkedList<float[]> values = new LinkedList<float[]>();

	public Smoother(int size) {
		this.size = size;
	}

	public void feed(float[] value) {
		values.add(value);
		if (values.size() > size)
			values.removeFirst();
	}

	/**
	 * An empty array until the first feed.
	 */
	public float[] getSmoothValues() {
		float[] result = new float[values.isEmpty() ? 0 : values.getLast().length];
		for (float[] value : values)
			for (int i = 0; i < result.length; i++)
				result[i] += value[i] / values.size();
		return result;
	}
}
