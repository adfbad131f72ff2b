package com.zenvenix.jdd;

import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexedCollection;
import com.zenvenix.util.OSSmallSet;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An object of this type is used to query the extent of a JDD {@link com.zenvenix.jdd.Type}.  Query
 * results may include subtypes.
 */
public class TypeQuery {

  private Type type_;
  private Query query_;

  /**
   * Return an iterator which traverses the objects in the Type's extent which match the
   * expression.  The search for matching members uses the extent's indexes where possible.
   */
  public Iterator iterator() {
    return iterator(null, false);
  }

  /**
   * Same as call to {@link #iterator()} except that the supplied {@link FreeVariableBindings} will
   * be used to bind free variables.
   */
  public Iterator iterator(FreeVariableBindings fvb) {
    return iterator(fvb, false);
  }

  /**
   * Return an iterator which traverses the objects in the Type's extent which match the
   * expression.
   * <p>
   * If '''asTree''' is '''false''', a record of the visited subtypes is kept, so that no
   * subtype is queried twice, and a usable index of the extent is used.  If '''asTree''' is
   * '''true''', no such record is kept, and a usable index of the extent causes an
   * {@link IllegalStateException}.
   */
  public Iterator iterator(boolean asTree) {
    return iterator(null, asTree);
  }

  /**
   * Same as call to {@link #iterator(boolean)} except that the supplied
   * {@link FreeVariableBindings} will be used to bind free variables.
   */
  public Iterator iterator(FreeVariableBindings fvb, boolean asTree) {

    // Tree mode passes a null set, which later both disables subtype de-duplication and forbids
    // the super-index. Otherwise each call gets its own fresh set.
    OSSmallSet visitedTypes = asTree ? null : new OSSmallSet();

    return iterator(fvb, visitedTypes);
  }

  /**
   * Same as {@link #iterator} except that the first matching member is returned.
   * @return matching object, or null if there is none.
   */
  public Entity pick() {
    return pick(null);
  }

  /**
   * Same as {@link #iterator(FreeVariableBindings)} except that the first matching member is
   * returned.
   * @return matching object, or null if there is none.
   */
  public Entity pick(FreeVariableBindings fvb) {
    Iterator iter = iterator(fvb);
    // Only the first match is taken. An empty result gives null instead of throwing.
    return iter.hasNext() ? (Entity) iter.next() : null;
  }

  /**
   * Create a Query which operates over a {@link com.zenvenix.jdd.Type}'s extent.  Note that
   * the expression must be based upon the attributes of the Type, as well as attributes defined
   * in ancestor types.
   * @param expression Search expression.
   */
  public TypeQuery(Type type, String expression) {
    this(type, expression, null);
  }

  /**
   * Create a Query which operates over a {@link com.zenvenix.jdd.Type}'s extent.  Note that
   * the expression must be based upon the attributes of the Type, as well as attributes defined
   * in ancestor types.
   * @param expression Search expression.
   * @param fvs   {@link FreeVariables} object describing free variables used in
   * the expression and their types.
   */
  public TypeQuery(Type type, String expression, FreeVariables fvs) {
    type_ = type;
    // Attribute references are expanded against this type before the Query is compiled for the
    // type's entity class. That lets subtype queries reuse the same Query.
    query_ = new Query(type_.entityClass(), type_.expandAttrRefs(expression, false), fvs);
  }

  /**
   * Used only for subtype traversal. It shares the compiled Query, and type_ stays unset until
   * setType is called.
   */
  private TypeQuery(Query query) {
    query_ = query;
  }

  private void setType(Type type) {
    type_ = type;
  }

  /**
   * Called from iterator methods.
   */
  private Iterator iterator(FreeVariableBindings fvb, OSSmallSet visitedTypes) {

    // If there is an index which is usable with this expression...
    IndexDescriptorSet desirableIndexes = query_.getDesirableIndexes();
    // The extent must be an IndexedCollection, or this cast throws ClassCastException.
    IndexedCollection extent = (IndexedCollection) type_.extent();
    // One usable index on the whole extent covers this type and its subtypes in a single query, so
    // no per-type walk is needed.
    if (hasAnyOfTheseIndexes(extent, desirableIndexes)) {

      // Check if the tree option requested.
      if (visitedTypes == null) {
        // A null set means asTree was requested. That combination is rejected rather than falling
        // back to the per-type walk.
        throw new IllegalStateException
          ("Super-index is unusable when queried with asTree==true");
      }

      // Make use of the super-index.
      return query_.iterator(extent, fvb);
    }

    // There is no universally usable index - must do it the hard way - one Type at a time...
    else {
      return new QueryEntitiesIterator(fvb, visitedTypes);
    }
  }

  /**
   * Return whether the collection has any of the index descriptors.
   */
  private static boolean hasAnyOfTheseIndexes(IndexedCollection collection,
                                              IndexDescriptorSet desirableIndexes) {
    // For each index...
    for (Iterator iIDs = desirableIndexes.iterator(); iIDs.hasNext();) {

      // If the collection has this index...
      IndexDescriptor id = (IndexDescriptor) iIDs.next();
      // Element class, path and ordering must all match. The first match is enough, and an empty
      // descriptor set gives false.
      if (collection.hasIndex(id.elementClass(), id.pathString(), id.ordered())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Iterates over the matching entities of this type, then over those of its subtypes, one
   * type at a time.  If a set of visited types is given, each subtype is queried only once.
   */
  private class QueryEntitiesIterator implements Iterator {

    /**
     * Never null: it holds this type's matches first, then is replaced by each subtype's iterator
     * in turn.
     */
    private Iterator iter_;
    private Iterator subTypeIter_ = null;
    private TypeQuery subTypeQuery_ = null;
    private FreeVariableBindings fvb_;
    private OSSmallSet visitedTypes_;

    public QueryEntitiesIterator(FreeVariableBindings fvb,
                                 OSSmallSet visitedTypes) {
      fvb_ = fvb;
      visitedTypes_ = visitedTypes;

      // Start with iterator to only the entities of this type.
      OSTreeSet extent = type_.entities_;
      // A type with no entities of its own yields nothing itself, but its subtypes are still
      // visited.
      if (extent == null) {
        iter_ = Collections.EMPTY_SET.iterator();
      }
      else {
        iter_ = query_.iterator(extent, fvb);
      }
    }

    public boolean hasNext() {
      if (iter_.hasNext()) {
        return true;
      }
      // The subtype list and the shared TypeQuery are created once, and only after this type's own
      // matches run out.
      if (subTypeIter_ == null) {
        subTypeIter_ = type_.subTypes().iterator();
        subTypeQuery_ = new TypeQuery(query_);
      }
      while (subTypeIter_.hasNext()) {
        Type subType = (Type) subTypeIter_.next();
        // A subtype reachable along several paths is queried once; add returns false when it was
        // already visited. With no set, every path repeats it.
        if (visitedTypes_ == null || visitedTypes_.add(subType)) {
          // The shared query is retyped only after the previous subtype's iterator is exhausted,
          // because that iterator reads type_ lazily in hasNext.
          subTypeQuery_.setType(subType);
          // The same visited set is passed down, so nested subtypes are recorded in one place.
          // Each subtype may itself use an index.
          iter_ = subTypeQuery_.iterator(fvb_, visitedTypes_);
          // Subtypes with no matches are skipped, so returning true guarantees iter_.next()
          // succeeds.
          if (iter_.hasNext()) {
            return true;
          }
        }
      }
      return false;
    }

    public Object next() {
      // hasNext is called first because it is what advances past exhausted iterators.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      return iter_.next();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
