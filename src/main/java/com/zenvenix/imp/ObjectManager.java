package com.zenvenix.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.ClassInfo;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.TransactionSynchronization;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The session: it keeps the Java object of every persistent object it has read or stored,
 * moves objects between their Java form and their stored representation, and runs the
 * transactions of its engine.
 *
 * <p>Each persistent object has a reference to its stored location. An IPersistent object also
 * keeps a state byte: hollow (negative, contents not read in this transaction), clean (bit 2
 * set, so the next write marks it dirty) or dirty. Arrays, Strings and stored Long and Double
 * values have no state: they are read in full when they are reached, and an array is read again
 * in the first transaction that reaches it after the one that read it.
 */
public class ObjectManager extends Session
{
  static final byte HOLLOW = (byte)0x82;
  static final byte CLEAN = 2;
  static final byte DIRTY = 4;

  public Server sv;
  public ObjectAccess objectAccess;
  public SchemaManager schemaManager;
  public ObjectReferenceFactory objRefFactory;
  public GenericObjectPool theGOPool;
  public int product;
  public Transaction tx;

  private Properties props;
  private Vector synchronizations = new Vector();
  private PersistentStringPool stringPool;

  /** The reference of each persistent Java object. */
  private IdentityHashMap refs = new IdentityHashMap();
  /** The Java object of each stored location (Long). */
  private HashMap objects = new HashMap();
  /** Arrays to be read again before their next use. */
  private IdentityHashMap staleArrays = new IdentityHashMap();
  /** Objects to be written at commit, in order. */
  private ArrayList modified = new ArrayList();
  private IdentityHashMap modifiedSet = new IdentityHashMap();
  /** Objects made persistent in this transaction. */
  private ArrayList created = new ArrayList();
  /** The reference of each object destroyed in this transaction. */
  private IdentityHashMap destroyed = new IdentityHashMap();

  private Object flushing;
  private char[] charBuffer = new char[64];

  public ObjectManager(String name, Properties props, String remoteServerName, boolean makeGlobal)
  {
    super(name, makeGlobal);
    this.props = (props == null) ? new Properties() : props;
    product = com.zenvenix.ObjectStore.whichProduct();
    objRefFactory = new ObjectReferenceFactory(this);
    theGOPool = new GenericObjectPool();
    sv = new com.zenvenix.imp.sonic.Server(this, this.props);
    stringPool = new PersistentStringPool(Integer.parseInt(getProperty("com.zenvenix.stringPoolSize", "100")), this);
    registerSession();
  }

  /* ---------------------------------------------------------------------*/
  /* The session                                                          */
  /* ---------------------------------------------------------------------*/

  public static ObjectManager assureCurrent()
  {
    return Session.assureCurrent();
  }

  /**
   * Checks that this session is active and is the session of the calling thread.
   */
  public ObjectManager checkCurrent()
  {
    assureActive("use");
    Session current = getCurrent();
    if (current == null)
      current = lookupGlobal();
    if (current == null)
      throw new NoSessionException("Attempt to use session " + getName() + " from a thread (" + Thread.currentThread() + ") that is not associated with a session.");
    if (current != this)
      throw new WrongSessionException("Attempt to use session " + getName() + " from a thread that is associated with session " + current.getName() + ".");
    return this;
  }

  public com.zenvenix.Transaction currentTransaction()
  {
    return tx;
  }

  public boolean inTransaction()
  {
    return tx != null;
  }

  public com.zenvenix.Segment segmentOfpreFlushContentsObject()
  {
    return flushing == null ? null : ObjRefUtils.getCluster(getRef(flushing)).segment;
  }

  public Properties getCounters(boolean resetAfterCompute)
  {
    Properties counters = new Properties();
    sv.getCounters(counters, resetAfterCompute);
    return counters;
  }

  protected void terminateInternal()
  {
    sv.terminate();
    forgetObjects();
  }

  protected void abortTransactionInTerminate()
  {
    if (tx != null)
      tx.abort();
  }

  public Properties getSessionProperties()
  {
    return props;
  }

  public String getSessionProperty(String property)
  {
    return props.getProperty(property);
  }

  /**
   * A session property, or else the system property of that name.
   */
  public String getProperty(String key)
  {
    return getProperty(key, null);
  }

  private String getProperty(String key, String defaultValue)
  {
    String value = props.getProperty(key);
    return value != null ? value : System.getProperty(key, defaultValue);
  }

  public void addTransactionSynchronization(TransactionSynchronization ts)
  {
    synchronizations.addElement(ts);
  }

  public void removeTransactionSynchronization(TransactionSynchronization ts)
  {
    synchronizations.removeElement(ts);
  }

  /* ---------------------------------------------------------------------*/
  /* Transactions                                                         */
  /* ---------------------------------------------------------------------*/

  public com.zenvenix.Transaction beginTransaction(int type)
  {
    synchronized (checkCurrent()) {
      if (tx != null)
        throw new TransactionInProgressException("Attempt to begin a transaction with a transaction in progress.");
      if (type < 4 || type > 7)
        throw new IllegalArgumentException("Invalid transaction type: " + type);
      Transaction t = sv.createTransaction(type);
      t.begin();
      return t;
    }
  }

  /**
   * 6: a transaction must be in progress; 7: an update transaction must be in progress.
   */
  public void assureTransactionCompatible(int mode)
  {
    if (tx == null)
      throw new NoTransactionInProgressException("Attempt to perform an operation without a transaction in progress.");
    if (mode == 7 && tx.type != 7 && tx.type != 4)
      throw new UpdateReadOnlyException("Attempt to modify persistent data without an update transaction in progress.");
  }

  public void assureDatabaseCompatible(com.zenvenix.Database db, int mode)
  {
    int openMode = db.getOpenMode();
    if (mode == 7 && openMode != 7 && openMode != 4)
      throw new UpdateReadOnlyException(db);
  }

  public static void checkAcquireLockArguments(int lockType, int lockMode, String className)
  {
    if (lockType != 6 && lockType != 7)
      throw new IllegalArgumentException("Invalid lock type " + lockType + " supplied to " + className + ".acquireLock().");
    if (lockMode < 0)
      throw new IllegalArgumentException("Invalid lock mode " + lockMode + " supplied to " + className + ".acquireLock().");
  }

  void afterBegin()
  {
    for (int i = 0; i < synchronizations.size(); i++)
      ((TransactionSynchronization)synchronizations.elementAt(i)).afterBegin();
  }

  void beforeCompletion()
  {
    for (int i = 0; i < synchronizations.size(); i++)
      ((TransactionSynchronization)synchronizations.elementAt(i)).beforeCompletion();
  }

  void afterCompletion(boolean committed)
  {
    for (int i = 0; i < synchronizations.size(); i++)
      ((TransactionSynchronization)synchronizations.elementAt(i)).afterCompletion(committed);
  }

  /**
   * Writes every new and modified object; objects that become persistent while others are
   * written are written too.
   */
  void flush()
  {
    while (!modified.isEmpty()) {
      Object o = modified.remove(0);
      modifiedSet.remove(o);
      MutatingObjRef ref = (MutatingObjRef)refs.get(o);
      if (ref != null)
        write(o, ref);
    }
  }

  /**
   * Ends the transaction: objects read or written become hollow, and after an abort the objects
   * made persistent in it become transient again, and the others destroyed in it persistent again.
   */
  void endTransaction(boolean committed)
  {
    tx = null;
    schemaManager.loaded = false;
    if (!committed) {
      for (int i = 0; i < created.size(); i++) {
        forget(created.get(i), false);
        destroyed.remove(created.get(i));
      }
      for (Iterator it = destroyed.keySet().iterator(); it.hasNext();) {
        Object o = it.next();
        MutatingObjRef ref = (MutatingObjRef)destroyed.get(o);
        ref.destroyed = false;
        register(o, ref);
      }
      stringPool.reset();
    }
    created.clear();
    destroyed.clear();
    modified.clear();
    modifiedSet.clear();
    evictAll();
  }

  /* ---------------------------------------------------------------------*/
  /* Objects                                                              */
  /* ---------------------------------------------------------------------*/

  /**
   * The session of obj, or the current session for an object that holds no reference.
   */
  private static ObjectManager sessionOf(Object obj)
  {
    if (obj instanceof IPersistent) {
      ObjectReference ref = ((IPersistent)obj).ODIgetRef();
      if (ref != null)
        return ((MutatingObjRef)ref).om;
    }
    return assureCurrent();
  }

  private MutatingObjRef getRef(Object o)
  {
    return (MutatingObjRef)refs.get(o);
  }

  public static void fetch(Object o)
  {
    if (o != null)
      sessionOf(o).fetchObject(o);
  }

  public static void dirty(Object o)
  {
    if (o != null)
      sessionOf(o).dirtyObject(o);
  }

  public static void destroy(Object o)
  {
    if (o != null)
      sessionOf(o).destroyObject(o);
  }

  public static boolean isPersistent(Object o)
  {
    return o != null && sessionOf(o).isPersistentObject(o);
  }

  /**
   * True when o is a persistent object that was destroyed, or whose stored object is gone.
   */
  public static boolean isDestroyed(Object o)
  {
    if (!(o instanceof IPersistent))
      return false;
    MutatingObjRef ref = (MutatingObjRef)((IPersistent)o).ODIgetRef();
    if (ref == null)
      return false;
    if (ref.destroyed)
      return true;
    if (((IPersistent)o).ODIgetState() >= 0)
      return false;
    try {
      ref.om.sv.validate(ref);
      return false;
    } catch (ObjectNotFoundException e) {
      return true;
    }
  }

  private void fetchObject(Object o)
  {
    MutatingObjRef ref = getRef(o);
    if (ref == null)
      return;
    if (o instanceof IPersistent) {
      IPersistent p = (IPersistent)o;
      if (p.ODIgetState() >= 0)
        return;
      assureTransactionCompatible(6);
      GenericObject go = GenericObject.allocate(this, ref);
      try {
        go.fetch();
        p.ODIsetState(CLEAN);
        p.initializeContents(go);
      } finally {
        go.deallocate();
      }
      if (p instanceof IPersistentHooks)
        ((IPersistentHooks)p).postInitializeContents();
    } else if (staleArrays.remove(o) != null)
      readArray(o, ref);
  }

  private void dirtyObject(Object o)
  {
    MutatingObjRef ref = getRef(o);
    if (ref == null)
      return;
    assureTransactionCompatible(7);
    assureDatabaseCompatible(ref.place.getDatabase(), 7);
    fetchObject(o);
    if (o instanceof IPersistent)
      ((IPersistent)o).ODIsetState(DIRTY);
    if (modifiedSet.put(o, o) == null) {
      modified.add(o);
      for (int i = 0; i < synchronizations.size(); i++)
        if (synchronizations.elementAt(i) instanceof ChangeSynchronization)
          ((ChangeSynchronization)synchronizations.elementAt(i)).afterUpdated(o);
    }
  }

  public boolean isPersistentObject(Object o)
  {
    return refs.containsKey(o);
  }

  public boolean isPersistentThisSession(Object o)
  {
    return refs.containsKey(o);
  }

  public boolean isObjectDestroyed(Object o)
  {
    MutatingObjRef ref = getRef(o);
    return ref != null && ref.destroyed;
  }

  /**
   * Makes o persistent in the placement at once: its storage is allocated and its location
   * known; its contents are written at commit.
   */
  public void migrate(Object o, Placement where)
  {
    synchronized (checkCurrent()) {
      if (refs.containsKey(o))
        return;
      migrateInternal(o, toCluster(where));
    }
  }

  private static Cluster toCluster(Placement where)
  {
    if (where instanceof Cluster)
      return (Cluster)where;
    if (where instanceof com.zenvenix.Segment)
      return (Cluster)((com.zenvenix.Segment)where).getDefaultCluster();
    return (Cluster)((com.zenvenix.Database)where).getDefaultSegment().getDefaultCluster();
  }

  private MutatingObjRef migrateInternal(Object o, Cluster cluster)
  {
    assureTransactionCompatible(7);
    assureDatabaseCompatible(cluster.getDatabase(), 7);
    if (!(o instanceof IPersistent || o instanceof String || o instanceof Long || o instanceof Double || o.getClass().isArray()))
      throw new ObjectStoreException("Attempt to store an object of class " + o.getClass().getName() + ", which is not persistence-capable.");
    MutatingObjRef other = (o instanceof IPersistent) ? (MutatingObjRef)((IPersistent)o).ODIgetRef() : null;
    if (other != null && !other.stale && !other.destroyed)
      throw new ObjectException("Attempt to store in session " + getName() + " an object of class " + o.getClass().getName() + " that session " + other.om.getName() + " holds.");
    GenericObject go = GenericObject.allocate(this, cluster, o, false);
    MutatingObjRef ref;
    try {
      go.setDefaultContents();
      byte[] rep = go.getData();
      if (o instanceof String) {
        String s = (String)o;
        ObjectAccess.encodeString(rep, 0, getChars(s, s.length()), s.length());
      } else if (o instanceof Long)
        ObjectAccess.encodeLong(rep, 0, ((Long)o).longValue());
      else if (o instanceof Double)
        ObjectAccess.encodeDouble(rep, 0, ((Double)o).doubleValue());
      go.createFullObject(null);
      ref = ((MutatingObjRef)go.getObjRef()).copy();
    } finally {
      go.deallocate();
    }
    register(o, ref);
    created.add(o);
    if (o instanceof IPersistent)
      ((IPersistent)o).ODIsetState(DIRTY);
    if (o instanceof IPersistent || o.getClass().isArray()) {
      modifiedSet.put(o, o);
      modified.add(o);
    }
    for (int i = 0; i < synchronizations.size(); i++)
      if (synchronizations.elementAt(i) instanceof ChangeSynchronization)
        ((ChangeSynchronization)synchronizations.elementAt(i)).afterCreated(o);
    return ref;
  }

  private void register(Object o, MutatingObjRef ref)
  {
    refs.put(o, ref);
    objects.put(new Long(ref.location), o);
    if (o instanceof IPersistent)
      ((IPersistent)o).ODIsetRef(ref);
  }

  /**
   * Drops o from the session; an IPersistent object keeps its reference, marked destroyed or
   * stale, and becomes transient.
   */
  private void forget(Object o, boolean destroyed)
  {
    MutatingObjRef ref = (MutatingObjRef)refs.remove(o);
    if (ref == null)
      return;
    objects.remove(new Long(ref.location));
    staleArrays.remove(o);
    if (destroyed)
      ref.destroyed = true;
    else
      ref.stale = true;
    if (o instanceof IPersistent) {
      if (!destroyed)
        ((IPersistent)o).ODIsetRef(null);
      ((IPersistent)o).ODIsetState((byte)0);
    }
  }

  private void forgetObjects()
  {
    Object[] all = refs.keySet().toArray();
    for (int i = 0; i < all.length; i++) {
      MutatingObjRef ref = getRef(all[i]);
      forget(all[i], false);
      if (all[i] instanceof IPersistent)
        ((IPersistent)all[i]).ODIsetRef(ref);
    }
    stringPool.reset();
  }

  private void destroyObject(Object o)
  {
    MutatingObjRef ref = getRef(o);
    if (ref == null)
      return;
    assureTransactionCompatible(7);
    if (o instanceof IPersistentHooks)
      ((IPersistentHooks)o).preDestroyPersistent();
    for (int i = 0; i < synchronizations.size(); i++)
      if (synchronizations.elementAt(i) instanceof ChangeSynchronization)
        ((ChangeSynchronization)synchronizations.elementAt(i)).beforeDestroyed(o);
    ((Database)ref.place.getDatabase()).serverDestroyObject(ref);
    if (o instanceof String)
      stringPool.remove((String)o, ref);
    if (modifiedSet.remove(o) != null)
      modified.remove(o);
    destroyed.put(o, ref);
    forget(o, true);
  }

  public void evict(Object o)
  {
    if (modifiedSet.containsKey(o) || !refs.containsKey(o))
      return;
    if (o instanceof IPersistent) {
      IPersistent p = (IPersistent)o;
      if (p.ODIgetState() >= 0 && p instanceof IPersistentHooks)
        ((IPersistentHooks)p).preClearContents();
      p.ODIsetState(HOLLOW);
    } else if (o.getClass().isArray())
      staleArrays.put(o, o);
  }

  public void evictAll()
  {
    Object[] all = refs.keySet().toArray();
    for (int i = 0; i < all.length; i++)
      evict(all[i]);
  }

  /**
   * Writes the contents of o over its stored representation.
   */
  private void write(Object o, MutatingObjRef ref)
  {
    GenericObject go = GenericObject.allocate(this, ref);
    try {
      go.setDefaultContents();
      if (o instanceof IPersistent) {
        flushing = o;
        if (o instanceof IPersistentHooks)
          ((IPersistentHooks)o).preFlushContents();
        ((IPersistent)o).flushContents(go);
      } else if (o.getClass().getComponentType().isPrimitive())
        ObjectAccess.encodeArray(go.getData(), 0, o);
      else {
        Cluster cluster = ObjRefUtils.getCluster(ref);
        for (int i = 0, n = Array.getLength(o); i < n; i++)
          putJavaReference(go.getData(), i * objectAccess.referenceSize, Array.get(o, i), cluster, false);
      }
      go.store(null);
    } finally {
      flushing = null;
      go.deallocate();
    }
  }

  /**
   * Reads the elements of a persistent array from its stored representation.
   */
  private void readArray(Object array, MutatingObjRef ref)
  {
    GenericObject go = GenericObject.allocate(this, ref);
    try {
      go.fetch();
      if (array.getClass().getComponentType().isPrimitive())
        ObjectAccess.decodeArray(go.getData(), 0, array);
      else {
        for (int i = 0, n = Array.getLength(array); i < n; i++)
          Array.set(array, i, getJavaReference(go.getData(), i * objectAccess.referenceSize));
      }
    } finally {
      go.deallocate();
    }
  }

  /* ---------------------------------------------------------------------*/
  /* References                                                           */
  /* ---------------------------------------------------------------------*/

  /**
   * The Java object of the reference encoded at buf[off]: null, an immediate value, or the
   * session's one object for the stored location.
   */
  public Object getJavaReference(byte[] buf, int off)
  {
    if (objectAccess.isNull(buf, off))
      return null;
    if (objectAccess.isImmediateObject(buf, off))
      return decodeImmediateObject(buf, off);
    MutatingObjRef ref = objRefFactory.createMutating();
    ref.setAttributes(buf, off);
    return getJavaObject(ref);
  }

  /**
   * The Java object for the stored object that ref names, made when the session has none yet.
   * A stored String, Long or Double whose object is gone reads as null.
   */
  Object getJavaObject(MutatingObjRef ref)
  {
    // The engine reads the database header before it reads the schema, so arrays reached before
    // then are read only when next used.
    boolean deferArrays = !schemaManager.loaded;
    Object o = objects.get(new Long(ref.location));
    // Another session may have destroyed the object and stored one of another type there.
    if (o != null && getRef(o).AFTypeCode != ref.AFTypeCode) {
      forget(o, true);
      o = null;
    }
    if (o != null) {
      if (!deferArrays && staleArrays.remove(o) != null)
        readArray(o, getRef(o));
      return o;
    }
    int aft = ref.AFTypeCode;
    try {
      if (Utilities.isStringTypeCode(aft) || aft == SchemaManager.LONG_TYPE_CODE || aft == SchemaManager.DOUBLE_TYPE_CODE) {
        GenericObject go = GenericObject.allocate(this, ref);
        try {
          go.fetch();
          if (aft == SchemaManager.LONG_TYPE_CODE)
            o = new Long(ObjectAccess.decodeLong(go.getData(), 0));
          else if (aft == SchemaManager.DOUBLE_TYPE_CODE)
            o = new Double(ObjectAccess.decodeDouble(go.getData(), 0));
          else
            o = ObjectAccess.decodeString(go.getData(), 0, ref.arrayElementCount, getCharBuffer(ref.arrayElementCount));
        } finally {
          go.deallocate();
        }
        register(o, ref.copy());
      } else if (Utilities.isArrayTypeCode(aft)) {
        o = schemaManager.newArray(aft, ref.arrayElementCount);
        MutatingObjRef copy = ref.copy();
        register(o, copy);
        if (deferArrays)
          staleArrays.put(o, o);
        else
          readArray(o, copy);
      } else {
        IPersistent p = schemaManager.getClassInfo(aft).create();
        p.ODIsetState(HOLLOW);
        register(p, ref.copy());
        o = p;
      }
    } catch (ClassNotFoundException e) {
      throw new com.zenvenix.SchemaException(e.getMessage());
    } catch (ObjectNotFoundException e) {
      if (!(o instanceof IPersistent || (o != null && o.getClass().isArray())))
        return null;
      throw e;
    }
    return o;
  }

  /**
   * The Java object stored at location in the open database.
   */
  public Object getObjectAt(long location)
  {
    synchronized (checkCurrent()) {
      assureTransactionCompatible(6);
      Object o = objects.get(new Long(location));
      if (o != null)
        return o;
      MutatingObjRef ref = objRefFactory.createMutating();
      sv.getObjRef(location, getCurrentCluster(), ref);
      return getJavaObject(ref);
    }
  }

  /**
   * The default cluster of the open database.
   */
  Cluster getCurrentCluster()
  {
    return sv.getDefaultCluster();
  }

  public Object decodeImmediateObject(byte[] buf, int off)
  {
    if (objectAccess.isImmediateString(buf, off))
      return objectAccess.decodeImmStringRef(buf, off);
    switch (objectAccess.decodeObjRefTypeCode(buf, off)) {
      case 2: return new Byte(objectAccess.decodeImmByteRef(buf, off));
      case 4: return new Short(objectAccess.decodeImmShortRef(buf, off));
      case 6: return new Integer(objectAccess.decodeImmIntegerRef(buf, off));
      case 11: return Boolean.valueOf(objectAccess.decodeImmBooleanRef(buf, off));
      case 12: return new Character(objectAccess.decodeImmCharRef(buf, off));
      default: return new Float(objectAccess.decodeImmFloatRef(buf, off));
    }
  }

  /**
   * True for a value stored inside its reference: Byte, Character, Short, Integer, Float,
   * Boolean, and (when strings is true) a short String.
   */
  public boolean isImmediateObject(Object o, boolean strings)
  {
    if (o instanceof String)
      return strings && objectAccess.isImmRefEncodable((String)o);
    return o instanceof Byte || o instanceof Character || o instanceof Short
      || o instanceof Integer || o instanceof Float || o instanceof Boolean;
  }

  /**
   * Encodes value as a reference at buf[off]: a persistent object by its location, a small
   * value inside the reference. A transient value becomes persistent in the cluster near; an
   * equal String already stored there is shared.
   */
  public void putJavaReference(byte[] buf, int off, Object value, Cluster near, boolean strings)
  {
    ObjectReference ref = getRef(value);
    // An object destroyed in this transaction stays a reference to its destroyed location.
    if (ref == null)
      ref = (ObjectReference)destroyed.get(value);
    if (value == null)
      objectAccess.encodeNull(buf, off);
    else if (ref != null)
      objectAccess.encodeObjRef(buf, off, ref);
    else if (value instanceof Byte)
      objectAccess.encodeImmByteRef(buf, off, ((Byte)value).byteValue());
    else if (value instanceof Character)
      objectAccess.encodeImmCharRef(buf, off, ((Character)value).charValue());
    else if (value instanceof Short)
      objectAccess.encodeImmShortRef(buf, off, ((Short)value).shortValue());
    else if (value instanceof Integer)
      objectAccess.encodeImmIntegerRef(buf, off, ((Integer)value).intValue());
    else if (value instanceof Float)
      objectAccess.encodeImmFloatRef(buf, off, ((Float)value).floatValue());
    else if (value instanceof Boolean)
      objectAccess.encodeImmBooleanRef(buf, off, ((Boolean)value).booleanValue());
    else if (value instanceof String && objectAccess.isImmRefEncodable((String)value))
      objectAccess.encodeImmStringRef(buf, off, (String)value);
    else {
      if (value instanceof String) {
        ref = stringPool.find((String)value, near);
        if (ref == null) {
          ref = migrateInternal(value, near);
          stringPool.put((String)value, ref);
        }
      } else
        ref = migrateInternal(value, near);
      objectAccess.encodeObjRef(buf, off, ref);
    }
  }

  /**
   * The reference of the persistent object o.
   */
  public ObjectReference getObjRef(Object o)
  {
    ObjectReference ref = getRef(o);
    if (ref == null)
      throw new ObjectException("The object is not persistent.");
    return ref;
  }

  public ObjectReference getObjRef(Object o, boolean b)
  {
    return getObjRef(o);
  }

  /**
   * The reference of o; ObjectNotFoundException when o was destroyed or is not persistent.
   */
  public ObjectReference findObjRef(Object o, boolean b)
  {
    ObjectReference ref = getRef(o);
    if (ref == null)
      throw new ObjectNotFoundException("The object was not found.");
    return ref;
  }

  public Object findObject(ObjectReference r)
  {
    return getJavaObject((MutatingObjRef)r);
  }

  public static ObjectReference getObjectReference(Object obj)
  {
    return sessionOf(obj).getObjRef(obj);
  }

  public static com.zenvenix.Cluster clusterOf(Object obj)
  {
    return ObjRefUtils.getCluster(getObjectReference(obj));
  }

  public static com.zenvenix.Segment segmentOf(Object obj)
  {
    return clusterOf(obj).getSegment();
  }

  public static com.zenvenix.Database databaseOf(Object obj)
  {
    return clusterOf(obj).getDatabase();
  }

  /**
   * Points ref at the persistent object obj.
   */
  public static void setExtRef(Object obj, com.zenvenix.ExternalReference ref, boolean b)
  {
    ref.setObject(obj);
  }

  public Object resolveLazyReference(Reference ref, com.zenvenix.Cluster c, boolean b)
  {
    if (ref.isNull())
      return null;
    Object o = objects.get(new Long(ref.getOID()));
    if (o != null)
      return o;
    MutatingObjRef temp = objRefFactory.createMutating();
    sv.getObjRef(ref.getOID(), c, temp);
    return getJavaObject(temp);
  }

  public Reference getLazyReference(ReferenceType rt, Object o)
  {
    return rt.getReference(getObjRef(o));
  }

  public int computeArrayElementCount(Object instance)
  {
    if (instance instanceof String) {
      String s = (String)instance;
      return ObjectAccess.UTF8Length(getChars(s, s.length()), s.length());
    }
    return instance.getClass().isArray() ? Array.getLength(instance) : 0;
  }

  /**
   * Fills target from the embedded representation at rep[off].
   */
  public Object getEmbeddedObject(byte[] rep, int off, IPersistent target)
  {
    int aft = schemaManager.getAFTypeCode(target);
    GenericObject go = GenericObject.allocateEmbedded(this, objRefFactory.createMutating(), aft);
    try {
      System.arraycopy(rep, off, go.getData(), 0, go.getLength());
      target.initializeContents(go);
    } finally {
      go.deallocate();
    }
    return target;
  }

  /**
   * Writes obj embedded into the representation of container at off.
   */
  public void setEmbeddedObject(GenericObject container, int off, IPersistent obj)
  {
    GenericObject go = GenericObject.allocateEmbedded(this, container.getObjRef(), schemaManager.getAFTypeCode(obj));
    try {
      go.setDefaultContents();
      obj.flushContents(go);
      System.arraycopy(go.getData(), 0, container.getData(), off, go.getLength());
    } finally {
      go.deallocate();
    }
  }

  /**
   * A shared scratch buffer of at least len chars.
   */
  public char[] getCharBuffer(int len)
  {
    if (charBuffer.length < len)
      charBuffer = new char[len];
    return charBuffer;
  }

  /**
   * The shared scratch buffer, holding the first len chars of s.
   */
  public char[] getChars(String s, int len)
  {
    char[] buffer = getCharBuffer(len);
    s.getChars(0, len, buffer, 0);
    return buffer;
  }

  /**
   * The object of this session stored where o is stored in its own session.
   */
  public IPersistent remapObjectInternal(IPersistent o)
  {
    MutatingObjRef ref = ((MutatingObjRef)o.ODIgetRef()).copy();
    ref.om = this;
    ref.place = getCurrentCluster();
    synchronized (checkCurrent()) {
      return (IPersistent)getJavaObject(ref);
    }
  }

  /* ---------------------------------------------------------------------*/
  /* Databases                                                            */
  /* ---------------------------------------------------------------------*/

  /**
   * Both values are accepted: this engine keeps no reference across a close.
   */
  public void checkDatabaseCloseRetainArgument(boolean retain)
  {
  }

  /**
   * After a close or destroy, the objects of the database no longer belong to the session.
   */
  public void forgetObjectsInDatabase(com.zenvenix.Database db, boolean destroyed, boolean retain)
  {
    forgetObjects();
  }

  /**
   * No object of this engine is ever exported, so there is nothing to localize.
   */
  public void localizeExportedObjectReferences(com.zenvenix.Database db)
  {
  }

  public void exportObject(Object o, int options)
  {
    ((Database)databaseOf(o)).serverExportObject(getObjRef(o), options);
  }
}
