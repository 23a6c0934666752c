// Stand-in for the business platform: a row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class Row {
	private final DynamicObject values;

	public Row(DynamicObject values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field);
	}

	public Long getLong(String field) {
		Object v = values.get(field);
		return v == null ? null : Values.toLong(v);
	}

	public String getString(String field) {
		return values.getString(field);
	}

	public java.math.BigDecimal getBigDecimal(String field) {
		return Values.toDecimal(values.get(field));
	}
}
