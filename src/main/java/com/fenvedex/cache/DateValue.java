package com.fenvedex.cache;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date, time, timestamp or date-time value. Dates and times are kept as local wall-clock
 * values: a day number, or the milliseconds of the day.
 */
public final class DateValue extends Value {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 86400000L;

	final int kind; // the tag: 15 date, 16 time, 17 timestamp, 18 date-time
	final long millis; // day number, time of day, seconds or milliseconds
	final int nanos;

	DateValue(int kind, long millis, int nanos) {
		this.kind = kind;
		this.millis = millis;
		this.nanos = nanos;
	}

	/**
	 * Reads the body after the tag byte in the order the write methods emit it. A timestamp is
	 * seconds, then nanos; any tag but 15 to 17 is read as a date-time.
	 */
	static Value read(int tag, ByteReader r) {
		switch (tag) {
		case 15:
		case 16:
			return new DateValue(tag, r.readCompactInt(), 0);
		case 17:
			long sec = r.readCompactLong();
			return new DateValue(tag, sec, r.readCompactInt());
		default:
			return new DateValue(tag, r.readCompactLong(), 0);
		}
	}

	/**
	 * Returns the value of a date of any of the java.util and java.sql classes.
	 */
	public static Value of(Date d) {
		long local = TimeUtil.toLocalMillis(d.getTime());
		if (d instanceof java.sql.Date) {
			// floorDiv puts instants before the epoch on the previous day, e.g. local -1 ms gives
			// day -1, not 0.
			return new DateValue(15, Math.floorDiv(local, DAY), 0);
		} else if (d instanceof Time) {
			return new DateValue(16, toTimeOfDay(local), 0);
		} else if (d instanceof Timestamp) {
			// Timestamps keep UTC seconds, not local time, and getNanos holds the whole fraction.
			// For example -1,500 ms gives -2 s plus 500,000,000 ns.
			return new DateValue(17, Math.floorDiv(d.getTime(), 1000L), ((Timestamp) d).getNanos());
		}
		return new DateValue(18, d.getTime(), 0);
	}

	@Override
	public int getTypeOrder() {
		// Each kind has its own order, so values of different kinds never sort together.
		return kind == 15 ? -21 : kind == 16 ? -22 : kind == 17 ? -23 : -20;
	}

	@Override
	protected int compareSame(Value other) {
		DateValue o = (DateValue) other;
		int d = Long.compare(millis, o.millis);
		return d != 0 ? d : Integer.compare(nanos, o.nanos);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis) + nanos;
	}

	@Override
	public void writeTo(ByteWriter bw) {
		switch (kind) {
		case 15:
			writeDate((int) millis, bw);
			break;
		case 16:
			writeTime((int) millis, bw);
			break;
		case 17:
			writeTimestamp(millis, nanos, bw);
			break;
		default:
			writeDateTime(millis, bw);
		}
	}

	@Override
	public Object toObject() {
		switch (kind) {
		case 15:
			return new java.sql.Date(toUtc(millis * DAY));
		case 16:
			return new Time(toUtc(millis));
		case 17:
			Timestamp ts = new Timestamp(millis * 1000L);
			ts.setNanos(nanos);
			return ts;
		default:
			return new Date(millis);
		}
	}

	static long toUtc(long local) {
		// The offset is looked up at local time minus the raw offset, which is near the real UTC
		// instant, so daylight saving in force then is applied. With a +1 h raw offset, local
		// 12:00 is looked up at 11:00 UTC.
		return local - TimeZone.getDefault().getOffset(local - TimeZone.getDefault().getRawOffset());
	}

	/**
	 * Returns the milliseconds of the day of local milliseconds.
	 */
	public static int toTimeOfDay(long local) {
		// floorMod keeps the result in 0 to DAY - 1 for negative input, e.g. -1 gives 86,399,999.
		return (int) Math.floorMod(local, DAY);
	}

	/**
	 * Returns the UTC milliseconds of the local midnight of the day of local milliseconds.
	 */
	public static long toDateOnly(long local) {
		return toUtc(Math.floorDiv(local, DAY) * DAY);
	}

	/**
	 * Returns the UTC milliseconds of the time of day of local milliseconds on 1970-01-01.
	 */
	public static long toTimeOnly(long local) {
		return toUtc(toTimeOfDay(local));
	}

	public static void writeDate(int day, ByteWriter bw) {
		bw.writeByte(15);
		bw.writeCompactInt(day);
	}

	public static void writeTime(int timeOfDay, ByteWriter bw) {
		bw.writeByte(16);
		bw.writeCompactInt(timeOfDay);
	}

	public static void writeTimestamp(long seconds, int nanos, ByteWriter bw) {
		bw.writeByte(17);
		bw.writeCompactLong(seconds);
		bw.writeCompactInt(nanos);
	}

	public static void writeDateTime(long millis, ByteWriter bw) {
		bw.writeByte(18);
		bw.writeCompactLong(millis);
	}
}
