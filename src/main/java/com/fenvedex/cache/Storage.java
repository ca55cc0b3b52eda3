package com.fenvedex.cache;

import com.fenvedex.o.EntrySink;
import com.fenvedex.o.QRQ;
import com.fenvedex.o.LockOwner;
import com.fenvedex.o.AdminTask;
import com.fenvedex.o.AdminTaskHandle;
import com.fenvedex.o.StoragePath;

/**
 * The record store of a database: B-trees of records in snapshots, object and named locks,
 * header counters, and the schema session that reads and writes the stored schema.
 */
public interface Storage {

	boolean isTransactional();

	boolean isReadOnly();

	boolean isClosed();

	Storage getStore();

	/**
	 * Reports the entries of a key in the selected B-trees to the result.
	 */
	void find(IdentityCache selection, Value key, EntrySink result);

	/**
	 * Reports the entries of groups of keys, a group per B-tree, to the result.
	 */
	void scanAll(ChangeSet keys, EntrySink result);

	/**
	 * Reports at most maxResults entries from a start key, forward or in reverse, then an end
	 * marker if the range was exhausted.
	 */
	void scanRange(IdentityCache selection, Value start, boolean reverse, int maxResults, EntrySink result);

	Object readStatus(QRQ request, ObjectStore schema);

	/**
	 * Opens the schema session: returns the stored schema, or null if it did not change since
	 * the given token.
	 */
	SchemaSource startBackup(int token);

	/**
	 * Ends the schema session of a token.
	 */
	void releaseBackup(long token, boolean commit);

	/**
	 * Writes index records, header slot values and a group of records within the schema session
	 * of a token.
	 */
	void writeRows(ChangeGroup group, boolean backup, TypeInfo[] indexes, int[] released, int[] slotValues,
			long token, boolean reloadSchema);

	/**
	 * Returns a number that identifies a schema writing session.
	 */
	int nextSessionId();

	/**
	 * Adds to a header counter and returns its previous value.
	 */
	long addToCounter(int slot, long add);

	/**
	 * The batch form of addToCounter over the slots and the amounts to add.
	 */
	long[] addToCounters(int[] slots, long[] adds);

	/**
	 * Pins a snapshot (-1 for the latest) and returns its id.
	 */
	long getSnapshotId(long snapshotId);

	/**
	 * Releases a snapshot pinned by getSnapshotId.
	 */
	void releaseSnapshot(long snapshotId);

	/**
	 * Prepares a snapshot with the given changes and returns its id.
	 */
	long commitSnapshot(LockOwner lockId, ChangeSet changes, long snapshotId);

	/**
	 * Writes and commits the given changes.
	 */
	void finishTransaction(LockOwner lockId, ChangeSet changes, long snapshotId);

	/**
	 * Takes or checks the lock of an object.
	 */
	void checkWrite(LockOwner lockId, long snapshotId, int indexId, Value key, int mode, int timeout);

	/**
	 * The batch form of checkWrite for the keys of a change set.
	 */
	void checkWriteAll(LockOwner lockId, long snapshotId, ChangeSet keys, int mode, int timeout);

	/**
	 * Releases the object locks that an owner holds; the locks of the objects it changed in a
	 * commit were handed over to the committed snapshot.
	 */
	void releaseLocks(LockOwner lockId);

	/**
	 * Takes a named lock within a snapshot.
	 */
	boolean tryLock(LockOwner lockId, String name, long snapshotId, boolean mustExist);

	/**
	 * Releases one named lock.
	 */
	void unlockName(String name);

	/**
	 * Releases each of the given named locks.
	 */
	void unlockAll(String... names);

	AdminTaskHandle openTask(String action, FastHashMap control);

	AdminTask createTask(String action, FastHashMap control);

	long estimateSize(StoragePath path);
}
