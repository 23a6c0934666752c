// Stand-in for the business platform: a property of a record type; only its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
