// Stand-in for the business platform: transactions. The in-memory store has one; this only opens a handle.
package kd.bos.db.tx;

public class TX {
	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static TXHandle required() {
		return new TXHandle();
	}
}
