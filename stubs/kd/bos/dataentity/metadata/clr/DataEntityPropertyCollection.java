// Stand-in for the business platform: the properties of a record type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	public DataEntityPropertyCollection(Collection<IDataEntityProperty> props) {
		super(props);
	}
}
