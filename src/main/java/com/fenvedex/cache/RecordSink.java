package com.fenvedex.cache;

import com.fenvedex.o.CNS;
import com.fenvedex.o.SID;

/**
 * Collects the records that a store lookup or scan reports: the B-tree (type) id, the key and
 * the record bytes of each.
 */
final class RecordSink implements CNS {

	final long snapshotId;
	final ByteReader reader = new ByteReader();
	final IntArrayList indexIds = new IntArrayList(4);
	final ArrayListSet<Value> keys = new ArrayListSet<>(4);
	final ArrayListSet<byte[]> records = new ArrayListSet<>(4);

	RecordSink(long snapshotId) {
		this.snapshotId = snapshotId;
	}

	int size() {
		return keys.size();
	}

	@Override
	public long snapshotId() {
		return snapshotId;
	}

	@Override
	public ByteReader getReader() {
		return reader;
	}

	@Override
	public int getLockMode() {
		return 0;
	}

	@Override
	public int getLockTimeout() {
		return 0;
	}

	@Override
	public SID getLockId() {
		return null;
	}

	@Override
	public boolean isLocking() {
		return false;
	}

	@Override
	public void add(int indexId, Value key, ByteReader r) {
		if (indexId != Integer.MIN_VALUE) {
			indexIds.add(indexId);
			keys.add(key);
			records.add(r.readBytes(r.readPackedInt()));
		}
	}
}
