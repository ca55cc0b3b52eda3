/*
 * Walks every EntityType that session.getTypes(7) returns and logs a warning for each primary-key
 * field mapping whose system type is assignable to SingleFieldIdentity. Types with no field set or
 * no key are skipped, and nothing is ever thrown or changed.
 */
package com.fenvedex.cache;

import javax.jdo.identity.SingleFieldIdentity;

public final class PrimaryKeyChecker {

	final ObjectStore session;

	public PrimaryKeyChecker (ObjectStore session) {
		this.session = session;
	}
	
	public void checkPrimaryKeys () {
		EntityType[] types = session.getTypes(7);
		for (EntityType type : types) {
			checkType (type);
		}
	}
	
	void checkType (EntityType type) {
		KeyMapper mapping = type.getFieldSet();
		if (mapping != null) {

			UpdateLogic keys = mapping.getKey();
			if (keys != null) {
				FieldMapping[] fields = keys.getMappings();
				for (FieldMapping field : fields) {
					checkField(field);
				}
			}
			
			// The key fields pass through checkField, which applies no checks, and then get the
			// type check below.
			UpdateLogic ck = mapping.getKey();
			if (ck != null) {
				FieldMapping[] fields = ck.getMappings();
				for (FieldMapping field : fields) {
					checkFieldType (type, field);
				}
			}
		}
	}
	
	void checkFieldType (EntityType type, FieldMapping field) {
		Class sysType = field.getType().getSysType();
		// isAssignableFrom also matches subclasses, so any SingleFieldIdentity subtype used as a
		// key field type logs the warning.
		if (SingleFieldIdentity.class.isAssignableFrom(sysType)) {
			session.getConfig().getLogger("type.user").warning("Warning: Invalid type " + sysType.getName() + " for PK field " + type.getName() + "." + field.getName());
		}
	}
	
	void checkField (FieldMapping field) {
		// No checks are applied.
	}
}
