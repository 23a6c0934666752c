// Stand-in for the business platform: database services; only id generation.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
	public static long genLongId(String table) {
		return Store.newId();
	}
}
