/*
 * Builds B-tree nodes whose concrete class is chosen by a pair of reference type and key type.
 * Each pair maps to a nested class whose name carries both enumerated values, such as
 * BTreeNode__ref_2__key_3. A factory for the pair finds that class once with Class.forName and
 * then instantiates it by reflection. Factories live in two static LazyMapMap instances, one for
 * non-leaf and one for leaf nodes, filled through their createNew hooks. The node base classes run
 * the naming the other way, parsing their own class name back into the two types, and a static
 * block requests class info for eight pairs when the class is initialized.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

public class BTreeNodeFactory
{
    /** creates nodes based on the ref type and key type
    that are specified for the b-tree. */
    
    public static BTreeNodeFactory instance = new BTreeNodeFactory();
    
    /**
     * Simple-name prefix of the non-leaf node classes; it must match the nested class names below,
     * because makeNodeClassName builds the lookup name from it.
     */
    private static final String NODECLSNAME = "BTreeNode";
    private static final String LEAFNODECLSNAME = "BTreeLeafNode";
    
    /**
     * Keyed first by ReferenceType, then by KeyType; NodeFactoryMap's createNew supplies
     * NodeFactoryImpl values, and being static the map is shared by every caller.
     */
    private static LazyMapMap /* <ReferenceType, KeyType, NodeFactory> */ nodeFactories =
            new NodeFactoryMap();
    /**
     * Leaf counterpart of nodeFactories, with values supplied by LeafNodeFactoryMap as
     * LeafNodeFactoryImpl instances.
     */
    private static LazyMapMap /* <ReferenceType, KeyType, LeafNodeFactory> */ leafNodeFactories =
            new LeafNodeFactoryMap();

    private BTreeNodeFactory()
    {
        // assure singleton
    }
    
    /**
     * Builds a child for node. Leaf children take node's leaf child reference type, non-leaf
     * children its non-leaf child reference type, and both keep node's key type; impl goes to the
     * new node's constructor.
     */
    public static BTreeNode createNode(BTreeImpl impl, BTreeNode node, boolean isLeaf)
    {
        if (isLeaf) return createLeafNode(impl, node);
        else return createNonLeafNode(impl, node);
    }

    /**
     * Returns the binary name of the class createNode would instantiate for the same arguments,
     * found through the same factory maps, without making a node.
     */
    public static String newNodeClassName(BTreeImpl impl, BTreeNode node, boolean isLeaf)
    {
        if (isLeaf) return newLeafNodeClassName(node.leafChildRefType(), node.KEYTYPE(), impl);
        else return newNodeClassName(node.nonLeafChildRefType(), node.KEYTYPE(), impl);
    }
    
    /**
     * The top node takes the tree's own top node type and key type instead of a parent's, and the
     * value returned is a leaf.
     */
    public static BTreeNode createTopNode(final BTreeImpl impl)
    {
        final ReferenceType topReferenceType = impl.getTopNodeType();
        final KeyType keyType = impl.getKeyType();
        // The node built here is not kept; the call does obtain the non-leaf factory for this pair
        // before the leaf is made.
        newNode(topReferenceType, keyType, impl);
        return newLeafNode(topReferenceType, keyType, impl);
    }
    
    static BTreeNode createNonLeafNode(BTreeImpl impl, BTreeNode node)
    {
        return newNode(node.nonLeafChildRefType(), node.KEYTYPE(), impl);
    }

    static BTreeLeafNode createLeafNode(BTreeImpl impl, BTreeNode node)
    {
        return newLeafNode(node.leafChildRefType(), node.KEYTYPE(), impl);
    }

        
    /**
     * Casts the map value to AbstractNodeFactory; createNew in both map subclasses returns
     * AbstractNodeFactory values, so the cast holds for them.
     */
    private static BTreeNode newNode(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        // The third argument is passed through to createNew as args, which the factory maps
        // ignore. A factory is built from the reference type and key type alone.
        return ((AbstractNodeFactory) nodeFactories.get(refType, keyType, null)).createNode(impl);
    }

    /**
     * The cast to BTreeLeafNode holds for the leaf classes declared here, which all extend
     * BTreeLeafNodeImpl.
     */
    private static BTreeLeafNode newLeafNode(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        return (BTreeLeafNode) ((AbstractNodeFactory) leafNodeFactories.get(refType, keyType, null)).createNode(impl);
    }
    
    /**
     * Uses the same map as newNode, so a pair with no matching nested class surfaces here too as
     * FatalInternalException from findNodeClass.
     */
    private static Class newNodeClass(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        return ((AbstractNodeFactory) nodeFactories.get(refType, keyType, null)).getNodeClass();
    }

    private static String newNodeClassName(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        return newNodeClass(refType, keyType, impl).getName();
    }
    
    /**
     * Class of the object the map returns for the pair; NodeFactoryMap's createNew supplies
     * NodeFactoryImpl instances.
     */
    private static Class factoryClass(ReferenceType refType, KeyType keyType)
    {
        return nodeFactories.get(refType, keyType, null).getClass();
    }

    private static String newLeafNodeClassName(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        return newLeafNodeClass(refType, keyType, impl).getName();
    }
    
    private static Class newLeafNodeClass(ReferenceType refType, KeyType keyType, BTreeImpl impl)
    {
        return ((AbstractNodeFactory) leafNodeFactories.get(refType, keyType, null)).getNodeClass();
    }
    
    /**
     * Leaf counterpart of factoryClass; LeafNodeFactoryMap's createNew supplies
     * LeafNodeFactoryImpl instances.
     */
    private static Class leafFactoryClass(ReferenceType refType, KeyType keyType)
    {
        return leafNodeFactories.get(refType, keyType, null).getClass();
    }
    
    /**
     * Only the createNew hook is overridden, so storage and lookup come from LazyMapMap.
     */
    static class NodeFactoryMap extends LazyMapMap
    {
        /**
         * Hook that builds the non-leaf factory for a (ReferenceType, KeyType) pair; refType and
         * keyType are cast back to those types in createNodeFactory.
         */
        public Object createNew(Object refType, Object keyType, Object[] args)
        {
            return createNodeFactory(refType, keyType);
        }
    }
    
    /**
     * Leaf counterpart of NodeFactoryMap, building LeafNodeFactoryImpl values.
     */
    static class LeafNodeFactoryMap extends LazyMapMap
    {
        public Object createNew(Object refType, Object keyType, Object[] args)
        {
            return createLeafNodeFactory(refType, keyType);
        }
    }
    
    /**
     * A refType or keyType of another class fails the cast with ClassCastException. The
     * constructor resolves the node class at once, so a pair without a matching nested class fails
     * when the factory is built, not at first node creation.
     */
    static AbstractNodeFactory createNodeFactory(Object refType, Object keyType)
    {
        return new NodeFactoryImpl((ReferenceType) refType, (KeyType) keyType);
    }
    
    static AbstractNodeFactory createLeafNodeFactory(Object refType, Object keyType)
    {
        return new LeafNodeFactoryImpl((ReferenceType) refType, (KeyType) keyType);
    }
    
    /**
     * Only the first occurrence of each marker counts. The end is found by "__key" without its
     * trailing underscore, so the substring stops right before the key marker.
     */
    private static int extractRefEnum(Class nodeClass)
    {
        String clsName = nodeClass.getName();
        // Reads R out of a name such as "com.zenvenix.util.BTreeNodeFactory$BTreeNode__ref_2__key_3":
        // the text between "__ref_" and "__key" is "2". A non-numeric piece throws
        // NumberFormatException rather than FatalInternalException.
        int refPos = clsName.indexOf("__ref_");
        int keyPos = clsName.indexOf("__key");
        if ((refPos == -1) || (keyPos == -1))
        {
            throw new FatalInternalException("invalid node factory class " + clsName);
        }
        // 6 is the length of "__ref_", which moves refPos to the first digit of the reference
        // value.
        refPos += 6;
        return Integer.parseInt(clsName.substring(refPos, keyPos));
    }
    
    /**
     * Takes everything after the first "__key_" to the end of the name. For
     * "...BTreeLeafNode__ref_1__key_4", keyPos+6 points at "4" and parseInt gives 4; any text
     * after the digits makes parseInt throw NumberFormatException.
     */
    private static int extractKeyEnum(Class nodeClass)
    {
        String clsName = nodeClass.getName();
        int keyPos = clsName.indexOf("__key_");
        int len = clsName.length();
        if (keyPos == -1)
        {
            throw new FatalInternalException("invalid node factory class " + clsName);
        }
        keyPos += 6;
        return Integer.parseInt(clsName.substring(keyPos, len));
    }

    private static String makeNodeClassName(int refEnum, int keyEnum)
    {
        // '$' makes this the binary name of a nested class, the form Class.forName accepts. For
        // ref 1 and key 4 it yields "com.zenvenix.util.BTreeNodeFactory$BTreeNode__ref_1__key_4", the
        // same shape that extractRefEnum and extractKeyEnum parse back.
        return "com.zenvenix.util.BTreeNodeFactory$" + NODECLSNAME + "__ref_" + refEnum + "__key_" + keyEnum;
    }

    /**
     * Leaf variant of makeNodeClassName; for ref 2 and key 1 it gives
     * "com.zenvenix.util.BTreeNodeFactory$BTreeLeafNode__ref_2__key_1".
     */
    private static String makeLeafNodeClassName(int refEnum, int keyEnum)
    {
        return "com.zenvenix.util.BTreeNodeFactory$" + LEAFNODECLSNAME + "__ref_" + refEnum + "__key_" + keyEnum;
    }

    /**
     * Class.forName also initializes the class it loads. Exceptions such as ClassNotFoundException
     * for a pair with no nested class are rethrown as FatalInternalException naming the pair;
     * Errors are not caught. The nested classes here cover ref 1 to 2 with key 1 to 4.
     */
    private static Class findNodeClass(int refEnum, int keyEnum)
    {
        try
        {
            return Class.forName(makeNodeClassName(refEnum, keyEnum));
        }
        catch (Exception e)
        {
            throw new FatalInternalException("Can not locate node class for ref=" +
                    refEnum + " and key=" + keyEnum + ":" + e);
        }
    }

    /**
     * Same lookup for leaf classes; its message text matches findNodeClass's, so only the ref and
     * key values in it identify the pair.
     */
    private static Class findLeafNodeClass(int refEnum, int keyEnum)
    {
        try
        {
            return Class.forName(makeLeafNodeClassName(refEnum, keyEnum));
        }
        catch (Exception e)
        {
            throw new FatalInternalException("Can not locate node class for ref=" +
                    refEnum + " and key=" + keyEnum + ":" + e);
        }
    }
    
    /**
     * Bound to one non-leaf node class for its lifetime; the class is resolved once in the
     * constructor and reused for every node this factory makes.
     */
    static public class NodeFactoryImpl extends AbstractNodeFactory
    {
        private final Class nodeClass;
        
        NodeFactoryImpl(ReferenceType refType, KeyType keyType)
        {
            int refEnum = refType.getEnumeratedValue();
            int keyEnum = keyType.getEnumeratedValue();
            nodeClass = findNodeClass(refEnum, keyEnum);
        }

        /**
         * With a null impl the no-argument constructor runs and init is not called. Otherwise the
         * BTreeImpl constructor runs and the caller gets the result of init(), not the constructed
         * object itself.
         */
        public final BTreeNode createNode(BTreeImpl impl)
        {
            if (impl == null) return newNodeInstance(nodeClass);
            else return newNodeInstance(nodeClass, impl).init();
        }

        public final Class getNodeClass()
        {
            return nodeClass;
        }
    }
    
    /**
     * Same as NodeFactoryImpl but resolves the BTreeLeafNode class name for its pair.
     */
    static public class LeafNodeFactoryImpl extends AbstractNodeFactory
    {
        private final Class nodeClass;
        
        LeafNodeFactoryImpl(ReferenceType refType, KeyType keyType)
        {
            int refEnum = refType.getEnumeratedValue();
            int keyEnum = keyType.getEnumeratedValue();
            nodeClass = findLeafNodeClass(refEnum, keyEnum);
        }
        
        public final BTreeNode createNode(BTreeImpl impl)
        {
            if (impl == null) return newNodeInstance(nodeClass);
            else return newNodeInstance(nodeClass, impl).init();
        }

        public final Class getNodeClass()
        {
            return nodeClass;
        }
    }
    
    /**
     * A missing constructor, or an exception thrown inside the constructor (wrapped by reflection
     * in InvocationTargetException), is rethrown as FatalInternalException naming the class.
     */
    static private BTreeNode newNodeInstance(Class nodeClass, BTreeImpl impl)
    {
        try
        {
            // getConstructor finds only a public constructor taking exactly a BTreeImpl, so every
            // concrete node class must declare one.
            java.lang.reflect.Constructor con = nodeClass.getConstructor(BTreeImpl.class);
            return (BTreeNode) con.newInstance(impl);
        }
        catch (Exception e)
        {
            throw new FatalInternalException("Can not create new node class " + nodeClass.getName() + ":" + e);
        }
    }

    /**
     * Used when no BTreeImpl is given; Class.newInstance needs an accessible no-argument
     * constructor, which each nested node class declares as public.
     */
    static private BTreeNode newNodeInstance(Class nodeClass)
    {
        try
        {
            return (BTreeNode) nodeClass.newInstance();
        }
        catch (Exception e)
        {
            throw new FatalInternalException("Can not create new node class " + nodeClass.getName() + ":" + e);
        }
    }
    
    
    // concrete node classes, located by name through makeNodeClassName / makeLeafNodeClassName:
    
    public static class BTreeNode__ref_1__key_1 extends BTreeNodeImpl
    {
        /**
         * Each constructor forwards to the matching BTreeNodeImpl constructor; newNodeInstance
         * looks up the public no-argument and BTreeImpl ones. The class name itself is the data:
         * its __ref_N__key_M suffix is what BTreeNodeImpl parses.
         */
        public BTreeNode__ref_1__key_1() { super(); }
        public BTreeNode__ref_1__key_1(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_1__key_1(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_1__key_2 extends BTreeNodeImpl
    {
        public BTreeNode__ref_1__key_2() { super(); }
        public BTreeNode__ref_1__key_2(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_1__key_2(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_1__key_3 extends BTreeNodeImpl
    {
        public BTreeNode__ref_1__key_3() { super(); }
        public BTreeNode__ref_1__key_3(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_1__key_3(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_1__key_4 extends BTreeNodeImpl
    {
        public BTreeNode__ref_1__key_4() { super(); }
        public BTreeNode__ref_1__key_4(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_1__key_4(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_2__key_1 extends BTreeNodeImpl
    {
        public BTreeNode__ref_2__key_1() { super(); }
        public BTreeNode__ref_2__key_1(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_2__key_1(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_2__key_2 extends BTreeNodeImpl
    {
        public BTreeNode__ref_2__key_2() { super(); }
        public BTreeNode__ref_2__key_2(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_2__key_2(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_2__key_3 extends BTreeNodeImpl
    {
        public BTreeNode__ref_2__key_3() { super(); }
        public BTreeNode__ref_2__key_3(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_2__key_3(ClassInfo info) { super(info); }
    }

    public static class BTreeNode__ref_2__key_4 extends BTreeNodeImpl
    {
        public BTreeNode__ref_2__key_4() { super(); }
        public BTreeNode__ref_2__key_4(BTreeImpl impl) { super(impl); }
        public BTreeNode__ref_2__key_4(ClassInfo info) { super(info); }
    }


    /**
     * Leaf classes mirror the non-leaf ones; their names must keep the __ref_N__key_M suffix
     * because BTreeLeafNodeImpl parses it to find its types.
     */
    public static class BTreeLeafNode__ref_1__key_1 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_1__key_1() { super(); }
        public BTreeLeafNode__ref_1__key_1(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_1__key_1(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_1__key_2 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_1__key_2() { super(); }
        public BTreeLeafNode__ref_1__key_2(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_1__key_2(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_1__key_3 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_1__key_3() { super(); }
        public BTreeLeafNode__ref_1__key_3(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_1__key_3(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_1__key_4 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_1__key_4() { super(); }
        public BTreeLeafNode__ref_1__key_4(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_1__key_4(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_2__key_1 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_2__key_1() { super(); }
        public BTreeLeafNode__ref_2__key_1(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_2__key_1(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_2__key_2 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_2__key_2() { super(); }
        public BTreeLeafNode__ref_2__key_2(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_2__key_2(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_2__key_3 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_2__key_3() { super(); }
        public BTreeLeafNode__ref_2__key_3(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_2__key_3(ClassInfo info) { super(info); }
    }

    public static class BTreeLeafNode__ref_2__key_4 extends BTreeLeafNodeImpl
    {
        public BTreeLeafNode__ref_2__key_4() { super(); }
        public BTreeLeafNode__ref_2__key_4(BTreeImpl impl) { super(impl); }
        public BTreeLeafNode__ref_2__key_4(ClassInfo info) { super(info); }
    }

    // ref and key types are taken from the concrete subclass's name
    
    public abstract static class BTreeNodeImpl extends BTreeNode
    {
        /**
         * getClass() is the concrete subclass, so for BTreeNode__ref_2__key_3 this reads 2 and the
         * next field reads 3. Field initializers run after the BTreeNode constructor returns, so
         * these fields are still null during that constructor.
         */
        private final transient ReferenceType _refType = ReferenceType.getReferenceType(extractRefEnum(getClass()));
        private final transient KeyType _keyType = KeyType.getKeyType(extractKeyEnum(getClass()));
        /**
         * Looked up from the concrete class and its parsed types; transient keeps these three
         * fields out of Java serialization, and they are derived again on every construction.
         */
        private final transient ClassInfo cinfo = BTreeNode.getClassInfo(getClass(), _refType, _keyType);
        
        final ClassInfo getClassInfo() { return cinfo; }
        
        protected BTreeNodeImpl() { super(); };
        protected BTreeNodeImpl(BTreeImpl impl) { super(impl); }
        protected BTreeNodeImpl(ClassInfo info) { super(info); }
        /**
         * Final, so a subclass cannot report a key or reference type that differs from the one its
         * name encodes.
         */
        public final KeyType KEYTYPE() { return _keyType; }
        public final ReferenceType REFTYPE() { return _refType; }
    }
    
    /**
     * Same derivation as BTreeNodeImpl, but class info comes from BTreeLeafNode.getClassInfo for
     * the leaf class.
     */
    public abstract static class BTreeLeafNodeImpl extends BTreeLeafNode
    {
        private final transient ReferenceType _refType = ReferenceType.getReferenceType(extractRefEnum(getClass()));
        private final transient KeyType _keyType = KeyType.getKeyType(extractKeyEnum(getClass()));
        private final transient ClassInfo linfo = BTreeLeafNode.getClassInfo(getClass(), _refType, _keyType);
        
        final ClassInfo getClassInfo() { return linfo; }
        protected BTreeLeafNodeImpl() { super(); };
        protected BTreeLeafNodeImpl(BTreeImpl impl) { super(impl); }
        protected BTreeLeafNodeImpl(ClassInfo info) { super(info); }
        public final KeyType KEYTYPE() { return _keyType; }
        public final ReferenceType REFTYPE() { return _refType; }
    }

    
    /**
     * Passes the class names built by the same helpers the factories use, so the names requested
     * here are the ones Class.forName later resolves.
     */
    private static void bootstrap(ReferenceType refType, KeyType keyType)
    {
        // bootstrap the info:
        BTreeNode.getClassInfo(makeNodeClassName(refType.getEnumeratedValue(),keyType.getEnumeratedValue()), refType, keyType);
        // Same request for the leaf class of the pair.
        BTreeLeafNode.getClassInfo(makeLeafNodeClassName(refType.getEnumeratedValue(),keyType.getEnumeratedValue()), refType, keyType);
    }
    
    
    
    static {
        // Runs once when the class is initialized, after the static fields above, covering both
        // local reference types with each of the four key types.
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_4BYTE);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.KEY_8BYTE);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
        bootstrap(ReferenceType.REF_4BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_4BYTE);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.KEY_8BYTE);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_4BYTEREF);
        bootstrap(ReferenceType.REF_8BYTE_LOCAL, KeyType.VARKEY_8BYTEREF);
    }    

}
