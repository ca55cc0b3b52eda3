/*
 * Builds and caches a TypeDef for each Java class by reading its JPA and JDO annotations through
 * reflection. getTypeDef builds a definition on first request and keeps it in request order. build
 * classifies the class, resolves its identity class, generators and persistent members, records
 * the class's named queries in the shared GlobalMetadata, and last stamps a CRC of the
 * definition's shape. Members come from declared fields or from getters, as usesPropertyAccess
 * decides, and memberOf turns each member's annotations into flag bits, cascade masks and
 * generator names.
 */
package com.fenvedex.cache;

import com.fenvedex.o.SchemaUnit;

import java.io.Externalizable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.MapKeyTemporal;
import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.QueryHint;
import javax.persistence.SequenceGenerator;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * The catalog of the class definitions of a database, built from the annotations of the
 * classes: JPA's, and JDO's @PersistenceCapable, @PrimaryKey, @Persistent, @NotPersistent, @Sequence, @Version and @Query.
 * Fields are accessed directly, or through getters and setters (JPA property access). Named queries of the classes go
 * to the global metadata.
 */
public final class SchemaCatalog {

	final Configuration config;
	final SchemaUnit unit;
	final ClassLoader loader;
	/**
	 * Built definitions by class; LinkedHashMap keeps the order classes were first requested,
	 * which getClassNames reports.
	 */
	final LinkedHashMap<Class, TypeDef> defs = new LinkedHashMap<>();
	/**
	 * Collects the named queries of every class built by this catalog.
	 */
	final GlobalMetadata metadata = new GlobalMetadata();

	public SchemaCatalog(Configuration config, SchemaUnit unit, ClassLoader loader) {
		this.config = config;
		this.unit = unit;
		this.loader = loader;
	}

	/**
	 * Synchronized and lazy: the first request for a class builds its definition and later ones
	 * reuse it. Superclasses are not built along with it; build only records their names.
	 */
	public synchronized TypeDef getTypeDef(Class c) {
		TypeDef d = defs.get(c);
		if (d == null) {
			d = build(c);
			defs.put(c, d);
		}
		return d;
	}

	public GlobalMetadata getGlobalMetadata() {
		return metadata;
	}

	/**
	 * Lists only classes already built, in first-request order.
	 */
	public synchronized String[] getClassNames() {
		String[] names = new String[defs.size()];
		int i = 0;
		for (Class c : defs.keySet()) {
			names[i++] = c.getName();
		}
		return names;
	}

	TypeDef build(Class c) {
		// An enum constant with a body is an anonymous subclass of its enum, so the superclass
		// check treats it as an enum too.
		boolean isEnum = c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum());
		TypeDef d = new TypeDef(c.getName(), isEnum ? 3 : 2);
		// Enums and non-user classes keep only name, category and CRC; their annotations are not
		// read.
		if (isEnum || !TypeUtil.isUserClassName(c.getName())) {
			d.versionCrc = crc(d);
			return d;
		}
		javax.jdo.annotations.PersistenceCapable pc = (javax.jdo.annotations.PersistenceCapable) c
				.getAnnotation(javax.jdo.annotations.PersistenceCapable.class);
		if (c.isAnnotationPresent(javax.jdo.annotations.Version.class)) {
			d.flags |= TypeDef.VERSIONED;
		}
		// Embeddable, or JDO embeddedOnly, is checked before entity, so a class carrying both is
		// embeddable. A class with none of these annotations keeps the category given to the
		// constructor.
		if (c.isAnnotationPresent(Embeddable.class) || (pc != null && "true".equalsIgnoreCase(pc.embeddedOnly()))) {
			d.category = 5;
		} else if (c.isAnnotationPresent(javax.persistence.Entity.class) || pc != null) {
			d.category = 4;
			// An empty @Entity name, the annotation default, and a JDO-only class both leave
			// tableName null.
			String entityName = c.isAnnotationPresent(javax.persistence.Entity.class)
					? ((javax.persistence.Entity) c.getAnnotation(javax.persistence.Entity.class)).name() : "";
			d.tableName = entityName.isEmpty() ? null : entityName;
		} else if (c.isAnnotationPresent(MappedSuperclass.class)) {
			d.category = 4;
			d.flags |= TypeDef.MAPPED_SUPERCLASS;
		}
		Class s = c.getSuperclass();
		// Only user classes count as the super type, so Object and library superclasses are left
		// out; interfaces are filtered the same way.
		if (s != null && s != Object.class && TypeUtil.isUserClassName(s.getName())) {
			d.superTypeName = s.getName();
		}
		ArrayListSet<String> interfaces = new ArrayListSet<>(2);
		for (Class i : c.getInterfaces()) {
			if (TypeUtil.isUserClassName(i.getName())) {
				interfaces.add(i.getName());
			}
		}
		d.interfaceNames = interfaces.toStringArray();
		if (Externalizable.class.isAssignableFrom(c)) {
			d.flags |= TypeDef.CUSTOM_STRUCTURE;
		}
		Cacheable cacheable = (Cacheable) c.getAnnotation(Cacheable.class);
		// Null when @Cacheable is absent, which differs from an explicit false.
		d.cacheable = cacheable != null ? cacheable.value() : null;
		IdClass idClass = (IdClass) c.getAnnotation(IdClass.class);
		// @IdClass takes precedence over a JDO objectIdClass; JDO single-field identity classes do
		// not count as a custom key.
		if (idClass != null) {
			d.idClassName = idClass.value().getName();
			d.flags |= TypeDef.CUSTOM_KEY;
		} else if (pc != null && pc.objectIdClass() != void.class
				&& !javax.jdo.identity.SingleFieldIdentity.class.isAssignableFrom(pc.objectIdClass())) {
			d.idClassName = pc.objectIdClass().getName(); // a JDO application identity class
			d.flags |= TypeDef.CUSTOM_KEY;
		}
		// Generator definitions of the class and of all its members, collected in this one set.
		ArrayListSet<FetchGroup> generators = new ArrayListSet<>(1);
		addGenerators((SequenceGenerator) c.getAnnotation(SequenceGenerator.class), (TableGenerator) c.getAnnotation(TableGenerator.class), generators);
		javax.jdo.annotations.Sequence jdoSequence = (javax.jdo.annotations.Sequence) c.getAnnotation(javax.jdo.annotations.Sequence.class);
		if (jdoSequence != null) {
			// A JDO @Sequence is registered with initial value 0 and allocation size 1; only its
			// name is read.
			generators.add(new FetchGroup(jdoSequence.name(), 0L, 1L, null));
		}
		if (d.isMappedClass()) {
			ArrayListSet<MemberDef> members = new ArrayListSet<>(8);
			// Property access reads members only from getters, field access only from fields; the
			// two are never mixed. Either way only members this class declares itself are taken,
			// not inherited ones.
			boolean propertyAccess = usesPropertyAccess(c);
			if (propertyAccess) {
				for (Method g : properties(c).values()) {
					// Property members come from properties, sorted by name, are flagged METHOD
					// and bound to the class's accessors.
					MemberDef m = memberOf(g, propertyName(g), g.getReturnType(), d);
					m.flags |= MemberDef.METHOD;
					m.bindProperty(c);
					members.add(m);
					addGenerators(g.getAnnotation(SequenceGenerator.class), g.getAnnotation(TableGenerator.class), generators);
				}
			}
			for (Field f : propertyAccess ? new Field[0] : c.getDeclaredFields()) {
				if (!TypeUtil.isStatic(f) && !f.isSynthetic() && !TypeUtil.isIgnoredField(f)
						&& !f.isAnnotationPresent(Transient.class)
						&& !f.isAnnotationPresent(javax.jdo.annotations.NotPersistent.class)) {
					// setAccessible lets private fields be read and written later by reflection.
					f.setAccessible(true);
					MemberDef m = memberOf(f, f.getName(), f.getType(), d);
					m.field = f;
					members.add(m);
					addGenerators(f.getAnnotation(SequenceGenerator.class), f.getAnnotation(TableGenerator.class), generators);
					// Applies only to JDO classes and only when no sequence was named; keys and
					// UUID strategies are excluded. E.g. field count of class a.B gets its own
					// sequence a.B.count, starting at 0 with step 1.
					if (m.is(MemberDef.GENERATED) && !m.is(MemberDef.KEY | MemberDef.UUID_HEX | MemberDef.UUID_STRING)
							&& m.generator == null && pc != null) {
						// a generated JDO field that is not a key draws from a sequence of its own
						m.generator = c.getName() + "." + m.name;
						generators.add(new FetchGroup(m.generator, 0L, 1L, null));
					}
				}
			}
			// This array order is the order crc reads: alphabetical for properties,
			// getDeclaredFields order for fields, which the JVM does not fix.
			d.members = members.toArray(new MemberDef[members.size()]);
		}
		d.generators = generators.toArray(new FetchGroup[generators.size()]);
		// Queries are registered whenever a class is built; getTypeDef builds each class only
		// once.
		addQueries(c);
		d.versionCrc = crc(d);
		return d;
	}

	/**
	 * Tells whether a class uses property access: as its @Access says, else when the id of its
	 * hierarchy is declared on a getter, else when only getters carry its mapping annotations.
	 */
	static boolean usesPropertyAccess(Class c) {
		// An explicit @Access on the class decides outright.
		Access access = (Access) c.getAnnotation(Access.class);
		if (access != null) {
			return access.value() == AccessType.PROPERTY;
		}
		// Climbs the hierarchy from the class itself; at each level getters are checked before
		// fields, and the first level with an @Id or @EmbeddedId decides. E.g. @Id on a superclass
		// getter, with no id below it, gives property access.
		for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Method g : k.getDeclaredMethods()) {
				if (g.isAnnotationPresent(Id.class) || g.isAnnotationPresent(EmbeddedId.class)) {
					return true;
				}
			}
			for (Field f : k.getDeclaredFields()) {
				if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(EmbeddedId.class)) {
					return false;
				}
			}
		}
		// With no id anywhere, this class's own annotated fields win over its annotated getters;
		// with neither, field access is the default.
		for (Field f : c.getDeclaredFields()) {
			if (hasMapping(f)) {
				return false;
			}
		}
		for (Method g : properties(c).values()) {
			if (hasMapping(g)) {
				return true;
			}
		}
		return false;
	}

	static boolean hasMapping(AnnotatedElement e) {
		for (Annotation a : e.getAnnotations()) {
			if (a.annotationType().getName().startsWith("javax.persistence.") && a.annotationType() != Transient.class
					&& a.annotationType() != Access.class) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the getters of the persistent properties that a class declares (those with a
	 * setter), by property name.
	 */
	static java.util.TreeMap<String, Method> properties(Class c) {
		// TreeMap keeps properties sorted by name. A getter counts only as a non-static,
		// non-synthetic, non-bridge method without @Transient or @NotPersistent whose name
		// bindProperty accepts on the class. If getX and isX both exist, the one met last replaces
		// the other.
		java.util.TreeMap<String, Method> props = new java.util.TreeMap<>();
		for (Method g : c.getDeclaredMethods()) {
			String name = propertyName(g);
			if (name != null && !Modifier.isStatic(g.getModifiers()) && !g.isSynthetic() && !g.isBridge()
					&& !g.isAnnotationPresent(Transient.class)
					&& !g.isAnnotationPresent(javax.jdo.annotations.NotPersistent.class)
					&& new MemberDef(name, null).bindProperty(c)) {
				props.put(name, g);
			}
		}
		return props;
	}

	/**
	 * Returns the property name of a getter (getX or isX), or null for another method.
	 */
	static String propertyName(Method g) {
		String n = g.getName();
		// isX qualifies only with a primitive boolean return; a getter returning Boolean must be
		// named getX.
		int p = n.startsWith("get") ? 3 : n.startsWith("is") && g.getReturnType() == boolean.class ? 2 : 0;
		// A bare get or is, any parameter, or a void return rules a method out.
		if (p == 0 || n.length() == p || g.getParameterCount() != 0 || g.getReturnType() == void.class) {
			return null;
		}
		String s = n.substring(p);
		// Follows the JavaBeans decapitalize rule: getName gives name, getX gives x, but getURL
		// keeps URL because its second letter is upper case.
		return s.length() > 1 && Character.isUpperCase(s.charAt(1)) ? s
				: Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	MemberDef memberOf(AnnotatedElement f, String name, Class type, TypeDef d) {
		MemberDef m = new MemberDef(name, type.getName());
		m.flags = MemberDef.PERSISTENT;
		if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(javax.jdo.annotations.PrimaryKey.class)) {
			m.flags |= MemberDef.KEY;
		}
		if (f.isAnnotationPresent(EmbeddedId.class)) {
			// @EmbeddedId also marks the owning type as having a custom key.
			m.flags |= MemberDef.KEY | MemberDef.EMBEDDED_ID | MemberDef.EMBEDDED;
			d.flags |= TypeDef.CUSTOM_KEY;
		}
		if (f.isAnnotationPresent(Embedded.class)) {
			m.flags |= MemberDef.EMBEDDED;
		}
		if (f.isAnnotationPresent(javax.persistence.Version.class)) {
			m.flags |= MemberDef.VERSION;
		}
		javax.jdo.annotations.Persistent jp = f.getAnnotation(javax.jdo.annotations.Persistent.class);
		if (jp != null) {
			// JDO string attributes are compared case-insensitively with true and false; any other
			// text, the empty default included, sets nothing.
			if ("true".equalsIgnoreCase(jp.primaryKey())) {
				m.flags |= MemberDef.KEY;
			}
			if (jp.valueStrategy() != javax.jdo.annotations.IdGeneratorStrategy.UNSPECIFIED) {
				// Any strategy other than UNSPECIFIED marks the member generated, and UUIDHEX and
				// UUIDSTRING add their own bits. An empty sequence name leaves generator null.
				m.flags |= MemberDef.GENERATED
						| (jp.valueStrategy() == javax.jdo.annotations.IdGeneratorStrategy.UUIDHEX ? MemberDef.UUID_HEX : 0)
						| (jp.valueStrategy() == javax.jdo.annotations.IdGeneratorStrategy.UUIDSTRING ? MemberDef.UUID_STRING : 0);
				m.generator = jp.sequence().isEmpty() ? null : jp.sequence();
			}
			m.mappedBy = jp.mappedBy().isEmpty() ? null : jp.mappedBy();
			m.flags |= "true".equalsIgnoreCase(jp.defaultFetchGroup()) ? MemberDef.IN_DEFAULT_GROUP
					: "false".equalsIgnoreCase(jp.defaultFetchGroup()) ? MemberDef.NOT_IN_DEFAULT_GROUP : 0;
		}
		GeneratedValue g = f.getAnnotation(GeneratedValue.class);
		if (g != null) {
			m.flags |= MemberDef.GENERATED;
			m.generator = g.generator().isEmpty() ? null : g.generator();
		}
		Basic basic = f.getAnnotation(Basic.class);
		Enumerated en = f.getAnnotation(Enumerated.class);
		MapKeyEnumerated ken = f.getAnnotation(MapKeyEnumerated.class);
		Temporal tm = f.getAnnotation(Temporal.class);
		MapKeyTemporal ktm = f.getAnnotation(MapKeyTemporal.class);
		// REQUIRED from @Basic(optional=false) applies only to non-primitive types.
		// @Enumerated(STRING), @Temporal(DATE or TIME) and their map-key forms set one bit each;
		// ORDINAL and TIMESTAMP set none.
		m.flags |= (basic != null && !basic.optional() && !type.isPrimitive() ? MemberDef.REQUIRED : 0)
				| (basic != null && basic.fetch() == FetchType.LAZY ? MemberDef.LAZY : 0)
				| (en != null && en.value() == EnumType.STRING ? MemberDef.ENUM_NAME : 0)
				| (ken != null && ken.value() == EnumType.STRING ? MemberDef.KEY_ENUM_NAME : 0)
				| (tm != null && tm.value() == TemporalType.DATE ? MemberDef.DATE : 0)
				| (tm != null && tm.value() == TemporalType.TIME ? MemberDef.TIME : 0)
				| (ktm != null && ktm.value() == TemporalType.DATE ? MemberDef.KEY_DATE : 0)
				| (ktm != null && ktm.value() == TemporalType.TIME ? MemberDef.KEY_TIME : 0);
		OneToOne o2o = f.getAnnotation(OneToOne.class);
		OneToMany o2m = f.getAnnotation(OneToMany.class);
		ManyToOne m2o = f.getAnnotation(ManyToOne.class);
		ManyToMany m2m = f.getAnnotation(ManyToMany.class);
		// Only the first relation annotation found, in the order one-to-one, one-to-many,
		// many-to-one, many-to-many, is used. ONE_SIDE marks one-to-one and one-to-many;
		// many-to-one has no mappedBy or orphan removal, and one-to-many and many-to-many are
		// never required.
		if (o2o != null) {
			relation(m, o2o.cascade(), o2o.mappedBy(), o2o.fetch(), !o2o.optional(), o2o.orphanRemoval());
			m.flags |= MemberDef.ONE_SIDE;
		} else if (o2m != null) {
			relation(m, o2m.cascade(), o2m.mappedBy(), o2m.fetch(), false, o2m.orphanRemoval());
			m.flags |= MemberDef.ONE_SIDE;
		} else if (m2o != null) {
			relation(m, m2o.cascade(), "", m2o.fetch(), !m2o.optional(), false);
		} else if (m2m != null) {
			relation(m, m2m.cascade(), m2m.mappedBy(), m2m.fetch(), false, false);
		}
		return m;
	}

	static void relation(MemberDef m, CascadeType[] cascade, String mappedBy, FetchType fetch, boolean required,
			boolean orphanRemoval) {
		// Builds a bit mask: PERSIST 1, MERGE 2, REMOVE 4, REFRESH 8, any other type 16, ALL 31,
		// every bit. E.g. {PERSIST, MERGE} gives 3. RemoveOperation and RefreshOperation pass 4
		// and 8 to CascadingVisitor.
		for (CascadeType t : cascade) {
			m.cascade |= t == CascadeType.ALL ? 31 : t == CascadeType.PERSIST ? 1 : t == CascadeType.MERGE ? 2
					: t == CascadeType.REMOVE ? 4 : t == CascadeType.REFRESH ? 8 : 16;
		}
		// Orphan removal implies the REMOVE bit.
		if (orphanRemoval) {
			m.cascade |= 4;
		}
		m.mappedBy = mappedBy.isEmpty() ? null : mappedBy;
		m.flags |= (fetch == FetchType.LAZY ? MemberDef.LAZY : 0) | (required ? MemberDef.REQUIRED : 0);
	}

	/**
	 * Adds the generator definitions of @SequenceGenerator and @TableGenerator. The stored
	 * initial value is the one before the first value handed out.
	 */
	static void addGenerators(SequenceGenerator sg, TableGenerator tg, ArrayListSet<FetchGroup> generators) {
		// A sequence initialValue of 1 is stored as 0, the value before the first one handed out;
		// a table generator's initialValue is stored unchanged. An allocation size below 1 becomes
		// 1.
		if (sg != null) {
			generators.add(new FetchGroup(sg.name(), sg.initialValue() - 1L, Math.max(sg.allocationSize(), 1), null));
		}
		if (tg != null) {
			generators.add(new FetchGroup(tg.name(), tg.initialValue(), Math.max(tg.allocationSize(), 1), null));
		}
	}

	void addQueries(Class c) {
		// A lone @NamedQuery is appended after the @NamedQueries list, so both forms on one class
		// are registered.
		NamedQueries nqs = (NamedQueries) c.getAnnotation(NamedQueries.class);
		NamedQuery nq = (NamedQuery) c.getAnnotation(NamedQuery.class);
		NamedQuery[] all = nqs != null ? nqs.value() : new NamedQuery[0];
		if (nq != null) {
			all = java.util.Arrays.copyOf(all, all.length + 1);
			all[all.length - 1] = nq;
		}
		for (NamedQuery q : all) {
			FastHashMap hints = new FastHashMap(4, 0.75f);
			for (QueryHint h : q.hints()) {
				hints.put(h.name(), h.value());
			}
			// A lock mode other than NONE is stored as a hint under the standard lock-mode
			// property, by enum name.
			if (q.lockMode() != javax.persistence.LockModeType.NONE) {
				hints.put("javax.persistence.lock.mode", q.lockMode().name());
			}
			metadata.addQuery(new QueryDef(q.name(), q.query(), hints));
		}
		javax.jdo.annotations.Queries jqs = (javax.jdo.annotations.Queries) c.getAnnotation(javax.jdo.annotations.Queries.class);
		javax.jdo.annotations.Query jq = (javax.jdo.annotations.Query) c.getAnnotation(javax.jdo.annotations.Query.class);
		javax.jdo.annotations.Query[] jdoQueries = jqs != null ? jqs.value() : new javax.jdo.annotations.Query[0];
		if (jq != null) {
			jdoQueries = java.util.Arrays.copyOf(jdoQueries, jdoQueries.length + 1);
			jdoQueries[jdoQueries.length - 1] = jq;
		}
		// JDO queries carry their unmodifiable setting and the declaring class name as hints.
		for (javax.jdo.annotations.Query q : jdoQueries) {
			FastHashMap hints = new FastHashMap(4, 0.75f);
			hints.put("objectdb.jdo.unmodifiable", q.unmodifiable());
			hints.put("class", c.getName());
			metadata.addQuery(new QueryDef(q.name(), q.value(), hints));
		}
	}

	/**
	 * Returns the CRC of the shape of a class definition.
	 */
	static long crc(TypeDef d) {
		// Hashes name, category, super type name, flags, id class name and each member's text,
		// joined by |; a null appears as the text null. Generators, interfaces, table name and
		// cacheable do not affect it.
		CRC32 crc = new CRC32();
		StringBuilder sb = new StringBuilder().append(d.name).append('|').append(d.category).append('|')
				.append(d.superTypeName).append('|').append(d.flags).append('|').append(d.idClassName);
		for (MemberDef m : d.members) {
			sb.append('|').append(m);
		}
		crc.update(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// A CRC of 0 is replaced by 1, so the result is never 0.
		return crc.getValue() != 0 ? crc.getValue() : 1;
	}
}
