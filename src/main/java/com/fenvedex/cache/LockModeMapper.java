package com.fenvedex.cache;

import javax.persistence.LockModeType;

/**
 * Maps the JPA lock modes to the lock codes of the engine: 0 none, 1 optimistic, 2 optimistic
 * with a version increment, 4 pessimistic read, 5 pessimistic write, 6 pessimistic write with a
 * version increment.
 */
public final class LockModeMapper {

	public static int fromJpa(LockModeType mode) {
		// Null means no lock.
		if (mode == null) {
			return 0;
		}
		switch (mode) {
		// READ and WRITE map like OPTIMISTIC and OPTIMISTIC_FORCE_INCREMENT, so converting back
		// gives those names.
		case READ:
		case OPTIMISTIC:
			return 1;
		case WRITE:
		case OPTIMISTIC_FORCE_INCREMENT:
			return 2;
		case PESSIMISTIC_READ:
			return 4;
		case PESSIMISTIC_WRITE:
			return 5;
		case PESSIMISTIC_FORCE_INCREMENT:
			return 6;
		default:
			return 0;
		}
	}

	public static LockModeType toJpa(int code) {
		switch (code) {
		case 1:
			return LockModeType.OPTIMISTIC;
		case 2:
			return LockModeType.OPTIMISTIC_FORCE_INCREMENT;
		case 4:
			return LockModeType.PESSIMISTIC_READ;
		case 5:
			return LockModeType.PESSIMISTIC_WRITE;
		case 6:
			return LockModeType.PESSIMISTIC_FORCE_INCREMENT;
		default:
			// Unknown codes, including 3, give NONE.
			return LockModeType.NONE;
		}
	}
}
