package com.fenvedex.cache;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.OWriter;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.Tracker;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The <code>ValueWriter</code> class supplies value parcel writing
 * operations to the internal parcel writer.
 */
public final class ValueWriter extends OWriter {

	/**
	 * The types eco system.
	 */
	final ObjectStore types;
	
	/**
	 * The object registry.
	 */
	final ObjectRegistry session;
	
	/**
	 * The set of seen tracked objects.
	 */
	final ArrayListSet seen;
	
	/**
	 * The object nesting level.
	 */
	int depth;
	
	/**
	 * Type hints to assist encoding.
	 */
	int memberFlags;
	
	/**
	 * Indicates that the object or one of its dependants is untrackable.
	 */
	boolean untrackable;	
	
	/**
	 * Indicates that unmanaged entity objects may be written.
	 */
	boolean allowUnknownTypes;
	
	/**
	 * Indicates that objects lengths should not be written.
	 */
	boolean skipLengths;
	
	/**
	 * Indicates that objects should be processed for validation.
	 */
	boolean validating;
	
	/**
	 * The value mapper or <code>null</code>.
	 */
	ValueMapper valueMapper;	
	
	/**
	 * Creates a value writer.
	 * 
	 * @param types the object store
	 * @param tracked true to use objects identity map
	 */
	public ValueWriter(ObjectStore types, boolean tracked) {
		this.types = types;
		this.session = null;
		// The seen set exists only when tracked; without it a repeated object is written again in
		// full.
		this.seen = tracked ?
			new ArrayListSet(4) : null;
		validating = false;
	}

	/**
	 * Creates a value writer.
	 * 
	 * @param session the object registry
	 * @param tracked true to use objects identity map
	 * (<code>seen</code>)
	 * @param validating true to validate the objects
	 */
	public ValueWriter(ObjectRegistry session, boolean tracked,
			boolean validating) {
		this.types = session.getObjectStore();
		this.session = session;
		this.seen = tracked ?
			new ArrayListSet(4) : null;
		this.validating = validating;
	}

	/**
	 * Creates a value writer with a value mapper.
	 * 
	 * @param session the session to get the object store
	 * @param valueMapper the value mapper or <code>null</code>
	 */
	public ValueWriter(ObjectRegistry session,
			ValueMapper valueMapper) {
		this.types = session.getObjectStore();
		this.session = session;
		this.seen = new ArrayListSet(4);
		validating = false;
		this.valueMapper = valueMapper;
	}	
	
	/**
	 * @see com.fenvedex.spi.OWriter#setMemberFlags(int)
	 */
	@Override
	public int setMemberFlags(int flags) {
		// The previous flags are returned so the caller can restore them after a member is
		// written.
		int last = memberFlags;
		memberFlags = flags;
		return last;
	}
	
	/**
	 * Resets the object untrackable indication.
	 */
	public void markTrackable() {
		untrackable = false;
	}	
	
	/**
	 * @see com.fenvedex.spi.OWriter#setUntrackable()
	 */
	@Override
	public void setUntrackable() {
		untrackable = true;
	}
	
	/**
	 * Indicates that the object or one of its dependants is untrackable.
	 * 
	 * @return true if the object is not trackable
	 */
	public boolean isUntrackable() {
		return untrackable;
	}
	
	/**
	 * Allows writing unmanaged entity objects. 
	 */
	public void enableUnknownClasses() {
		allowUnknownTypes = true;
	}	
	
	/**
	 * Disables object and array length writing. 
	 */
	public void disableLengths() {
		skipLengths = true;
	}
	
	/**
	 * Checks if the object should be validated.
	 * 
	 * @return true if the object will be validated
	 */
	@Override
	public boolean shouldValidate() {
		return validating;
	}
	
	/**
	 * Writes an object element.
	 * 
	 * @param type the element's type
	 * @param vo the compound object or <code>null</code>
	 */
	@Override
	public void writeElement(OType type, Object vo) {
		if (vo == null) {
			NullValue.write(this);
			return;
		}
		// The declared type is used only on an exact class match; subclasses and other values are
		// looked up by runtime class.
		OType valueType = type.getSysType() == vo.getClass() ?
			type : null;
		
		if (valueType == null) {
			if (vo instanceof Value) {
				// Write a value object directly.
				((Value) vo).writeTo(this);
				return;
			} else if (vo instanceof ProxyValue) {
				valueType = types.getType(
					((ProxyValue) vo).getProxiedClass());
			} else {
				valueType = types.getTypeOf(vo);
			}
		}
		switch (valueType.getCategory()) {
		case 2:								
			// Write a system Class object.
			if (vo instanceof Class) {
				new TypeIdValue(types.getType((Class) vo).getId()).writeTo(this);
				break;
			} else if (vo instanceof Serializable &&
					types.isSerializationEnabled()) {
				// Write generic serializable object.
				writeSerialized(vo);
			} else {
				throw Messages.UNSUPPORTED_TYPE.
					newException(vo.getClass().getName());
			}
			break;
		case 3:
			writeEnum(vo, valueType, (memberFlags &
				0x40) != 0);
			break;
		case 4:
			final Tracker th;
			Object obj;
			Value pk;
			
			// Order of preference: a value mapper index (tag 105 plus an int), then a reference to
			// a managed object with a primary key, then inline data, which is allowed only after
			// enableUnknownClasses.
			if (valueMapper != null &&
					(obj = valueMapper.lookup(vo)) != null) {
				// Write external objects reference.
				writeByte(105);
				writeInt(((Integer) obj).intValue());
			} else if (session != null && (th = session.
					getTracker(vo)) != null &&
					(pk = th.getPrimaryKey()) != null) {
				// Write a managed object reference.
				writeRef(th.getTypeId(), pk);				
			} else {
				if (!allowUnknownTypes) {
					throw Messages.UNMANAGED_ENTITY.
						newException(vo.getClass().getName());
				}
				// Write the object data.
				writeObject(vo, valueType);
			}
			break;
		case 5:
			writeObject(vo, valueType);
			break;
		case 6:
			writeArray(vo, valueType);
			break;
		case 7:
			writeCollection(vo, (CollectionType)
				valueType, type);
			break;
		case 8:
			writeMap(vo, (MapType) valueType,
				type);
			break;
		case 9:
			valueType.writeStrictly(vo, this);			
			break;
		default:
			throw new InternalException();
		}
	}

	/**
	 * Writes a map key element.
	 * 
	 * @param type the key type
	 * @param keyObj the key
	 */
	@Override
	public void writeMapKeyElement(OType type,
			Object keyObj) {
		if (keyObj instanceof Enum) {
			OType valueType = type.getSysType()
					== keyObj.getClass() ?
					type : types.getTypeOf(keyObj);
			writeEnum(keyObj, valueType,
				(memberFlags &
				0x80) != 0);
		} else if (keyObj instanceof Date) {
			writeDate((Date) keyObj,
				(memberFlags &
				0x4000) != 0,
				(memberFlags &
				0x8000) != 0);
		} else {
			writeElement(type, keyObj);
		}		
	}

	/**
	 * Writes a serializable object.
	 * 
	 * @param vo the object
	 */
	void writeSerialized(Object vo) {
		// The packed length counts the 0 byte written before the data, e.g. 10 serialized bytes
		// give length 11.
		byte[] ba = serialize(vo);
		// Build Object(ba) instruction.
		writeByte(255);
		writePackedInt(ba.length + 1);
		writeByte(0);
		writeBytes(ba);
	}

	/**
	 * Writes an enum object.
	 * 
	 * @param vo the enum object
	 * @param valueType the type
	 * @param name <code>true</code> to write As Name
	 */
	void writeEnum(Object vo, OType valueType,
			boolean name) {
		if (name) {
			EnumNameValue.write(valueType.getId(), ((Enum) vo).name(),
				this);	
		} else {
			EnumOrdinalValue.write(valueType.getId(), ((Enum) vo).ordinal(),
				this);
		}
	}
	
	/**
	 * Writes an object reference.
	 * 
	 * @param typeId the class type id
	 * @param key the primary key
	 */
	void writeRef(int typeId, Value key) {
		ObjectRef.write(typeId, key, this);
	}
	
	/**
	 * Writes object type data.
	 * 
	 * @param valObj the object to write
	 * @param valueType the object's type
	 */
	void writeObject(Object valObj, OType valueType) {
		if (seen != null) {
			// Check if the object was already seen.
			int ix = seen.indexOf(valObj);
			if (ix >= 0) {
				writeByte(107);
				writePackedInt(ix);
				return;
			} else {			
				// Add the object to a seen objects map.
				seen.add(valObj);
			}
		}
		// One placeholder byte is reserved here and filled by patchLength once the contents are
		// written.
		int start = 0;
		if (!skipLengths) {
			start = getPosition();
			writeByte(0);
		}

		writeCompactInt(valueType.getId());
		// Nesting deeper than 1024 fails the internal check.
		depth++;
		InternalException.check(
			depth <= 1024);
		valueType.writeStrictly(valObj, this);
		depth--;
		if (!skipLengths) {
			patchLength(start);
		}
				
		// An entity written inline that is not Trackable marks the whole write untrackable.
		if (!(valObj instanceof Trackable) &&
				valueType instanceof EntityType) {
			untrackable = true;
		}
	}

	/**
	 * Writes array data.
	 * 
	 * @param valObj the array
	 * @param vt the array type
	 */
	void writeArray(Object valObj, OType vt) {
		if (types.isArrayUntrackable()) {
			untrackable = true;			
		}
		// An empty array is written as its type id alone when that id fits in 16 bits; otherwise
		// it is written as a full object.
		if (Array.getLength(valObj) == 0 &&
				writeTypeId(vt)) {
			// Write a empty array.
			return;
		}
		writeObject(valObj, vt);
	}

	/**
	 * Writes collection data.
	 * 
	 * @param valObj the collection
	 * @param c the collection type
	 * @param comp the declared type or <code>null</code>
	 */
	void writeCollection(Object valObj, CollectionType c, OType comp) {
		// Use the element type of a declared collection type.
		if (comp instanceof CollectionType) {
			OType cls = ((CollectionType) comp).getElementType();
			c = c.withElementType(cls);
		}
		// Create a collection type fit for the custom class.
		CollectionType ct = c.forObject(valObj);
		// As with arrays, an empty collection is reduced to its type id when possible.
		if (!((Collection) valObj).isEmpty() || !writeTypeId(ct)) {
			writeObject(valObj, ct);
		}
		if (!(valObj instanceof Trackable)) {
			untrackable = true;
		}
	}

	/**
	 * Writes map data.
	 * 
	 * @param valObj the map
	 * @param mapType the map type
	 * @param comp the declared type or <code>null</code>
	 */
	void writeMap(Object valObj, MapType mapType,
			OType comp) {
		// Use the key and value types of a declared map type.
		if (comp instanceof MapType) {
			MapType ct = (MapType) comp;
			mapType = mapType.withTypes(ct.getKeyType(), ct.getValueType());
		}
		// Create a map type fit for the custom class.
		MapType ct = mapType.forObject(valObj);
		if (!((Map) valObj).isEmpty() || !writeTypeId(ct)) {
			writeObject(valObj, ct);
		}
		if (!(valObj instanceof Trackable)) {
			untrackable = true;
		}
	}
	
	/**
	 * Writes a class type id before writing a compound object.
	 * 
	 * @param type the type
	 * @return true if the type id was written
	 */
	boolean writeTypeId(OType type) {
		// Ids up to 255 take tag 103 and one byte, ids up to 65535 take tag 104 and a short, e.g.
		// id 300 gives 104 then 300. Larger ids return false so the caller writes the full object.
		int id = type.getId();
		if (id <= 255) {
			writeByte(103);
			writeByte(id);
			return true;
		} else if (id <= 65535) {
			writeByte(104);
			writeShort(id);
			return true;
		}
		return false;		
	}

	/**
	 * Writes a boolean value and its type.
	 * 
	 * @param bval the boolean value
	 */
	@Override
	public void writeBooleanValue(boolean bval) {
		BooleanValue.write(bval, this);
	}

	/**
	 * Writes an 8-bit signed value and its type.
	 * 
	 * @param bval the 8-bit signed value
	 */
	@Override
	public void writeSByteValue(byte bval) {
		SByteValue.write(bval, this);
	}

	/**
	 * Writes a character raw value and its type.
	 * 
	 * @param c the character
	 */
	@Override
	public void writeCharValue(char c) {
		CharValue.write(c, this);
	}

	/**
	 * Writes a 16-bit signed value and its type.
	 * 
	 * @param val the 16-bit signed value
	 */
	@Override
	public void writeSInt16Value(short val) {
		SInt16Value.write(val, this);
	}

	/**
	 * Writes a 32-bit signed value and its type.
	 * 
	 * @param val the 32-bit signed value
	 */
	@Override
	public void writeSInt32Value(int val) {
		SInt32Value.write(val, this);
	}

	/**
	 * Writes a 64-bit signed value and its type.
	 * 
	 * @param val the signed long value
	 */
	@Override
	public void writeSInt64Value(long val) {
		SimpleKey.write(val, this);
	}

	/**
	 * Writes a 32-bit float floating numeric value and its type.
	 * 
	 * @param val the float value
	 */
	@Override
	public void writeFloatValue(float val) {
		FloatValue.write(val, this);
	}

	/**
	 * Writes a 64-bit double floating numeric value and its type.
	 * 
	 * @param val the double value
	 */
	@Override
	public void writeDoubleValue(double val) {
		DoubleValue.write(val, this);
	}

	/**
	 * Writes a big integer numeric value and its type.
	 * 
	 * @param val the big integer
	 */
	@Override
	public void writeBigIntValue(BigInteger val) {
		BigIntValue.write(BigIntValue.encode(val),
			this);
	}

	/**
	 * Writes an arbitrary-precision number and its type.
	 * 
	 * @param val the decimal
	 */
	@Override
	public void writeDecimalValue(BigDecimal val) {
		DecimalValue.valueOf(val).writeTo(this);
	}

	/**
	 * Writes a string.
	 * 
	 * @param val the string
	 */
	@Override
	public void writeStringValue(String val) {
		if (val == null) {
			NullValue.write(this);
		} else {
			StringValue.write(
				StringValue.encode(val), this);
		}
	}	
	
	/**
	 * Writes a date/time value.
	 */
	@Override
	public void writeDate(Date val) {
		writeDate(val,
			(memberFlags &
			0x1000) != 0,
			(memberFlags &
			0x2000) != 0);		
	}
	
	/**
	 * Writes a date/time value.
	 */
	@Override
	public void writeDate(Date val, boolean asDate, boolean asTime) {
		if (asDate) {
			long offsetTime = TimeUtil.toLocalMillis(val.getTime());
			// Local millis divided by 86400000, rounded down, give the day number, e.g. 172800000
			// gives day 2 and -3600000 gives day -1.
			long offsetDays = Math.floorDiv(offsetTime, DateValue.DAY);
			DateValue.writeDate((int) offsetDays, this);			
		} else if (asTime) {
			long offsetTime = TimeUtil.toLocalMillis(val.getTime());
			int localTime = DateValue.toTimeOfDay(offsetTime);			
			DateValue.writeTime(localTime, this);
		} else {
			if (val instanceof Timestamp) {
				Timestamp ts = (Timestamp) val;
				// Whole seconds come from getTime, rounded down, and sub-second precision from
				// getNanos, e.g. 1500 ms with 500000000 nanos gives seconds 1, and -1500 ms gives -2.
				long seconds = Math.floorDiv(ts.getTime(), 1000L);
				DateValue.writeTimestamp(
					seconds, ts.getNanos(), this);
			} else {
				DateValue.writeDateTime(val.getTime(), this);
			}
		}
	}	
}
