/*
 * Tests queries over persistent collections of Player objects. players() builds 60 players, and
 * expected() applies a Selector predicate to the same rank (i % 20) and team (i % 3) formulas.
 * Each test compares the sorted names a Query returns with that directly computed list.
 * Player.getRank raises a static counter, and the indexed test resets and reads it to bound how
 * many elements the query evaluated.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.ObjectStore;
import com.zenvenix.jdd.Entity;
import com.zenvenix.jdd.IntAttribute;
import com.zenvenix.jdd.Type;
import com.zenvenix.jdd.TypeQuery;
import com.zenvenix.util.DynamicPersistent;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.OSVector;

/**
 * Queries over persistent collections of user objects, with and without an index.
 */
public class QueryTest extends DatabaseTestCase {

    /** A user object; getRank counts its calls, so that a test can tell how many were evaluated. */
    public static class Player extends DynamicPersistent {
        /**
         * Shared by all Player instances and never reset by Player itself, so a test must zero it
         * before each run it measures.
         */
        static int rankCalls;
        String name;
        int rank;
        String team;
        char letter;
        /**
         * The first character of the team: 'r', 'b' or 'g'. These are distinct, so a test on
         * letter picks the same players as the matching team test.
         */
        public Player(String name, int rank, String team) { this.name = name; this.rank = rank; this.team = team; letter = team.charAt(0); }
        public Player(ClassInfo ci) { super(ci); }
        public int getRank() {
            // The counter is raised before the state check, so every call counts whatever the
            // object's state.
            rankCalls++;
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return rank;
        }
        public String getTeam() {
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return team;
        }
        public String toString() {
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return name;
        }
    }

    /**
     * players() and expected() both index this array with i % 3, so reordering it changes both
     * consistently.
     */
    static final String[] TEAMS = { "red", "blue", "green" };

    /** 60 players p0..p59 with rank i % 20 and team i % 3. */
    static List players() {
        List l = new ArrayList();
        // For example, i = 23 gives p23 with rank 3 and team "green".
        for (int i = 0; i < 60; i++)
            l.add(new Player("p" + i, i % 20, TEAMS[i % 3]));
        return l;
    }

    /** The players in a new set with an index on getRank(). */
    OSTreeSet indexedPlayers() {
        OSTreeSet set = new OSTreeSet(db);
        set.addAll(players());
        set.addIndex(Player.class, "getRank()", true, true);
        return set;
    }

    /** The names the query gives over the collection, sorted. */
    static List names(String expression, Collection c) {
        return names(new Query(Player.class, expression), c, null);
    }

    static List names(Query q, Collection c, FreeVariableBindings bindings) {
        List l = new ArrayList();
        for (Iterator it = q.iterator(c, bindings); it.hasNext();)
            l.add(it.next().toString());
        // Sorting makes the result independent of iteration order, which differs between index
        // order and insertion order.
        Collections.sort(l);
        return l;
    }

    /** The names of the players with i in [0, 60) for which the test holds, sorted. */
    static List expected(Selector s) {
        List l = new ArrayList();
        for (int i = 0; i < 60; i++)
            if (s.holds(i % 20, TEAMS[i % 3]))
                l.add("p" + i);
        Collections.sort(l);
        return l;
    }

    interface Selector {
        boolean holds(int rank, String team);
    }

    @Test
    public void queryReturnsExactlyTheMatchingElements() {
        create();
        OSVector v = new OSVector();
        v.addAll(players());
        // A non-Player element: the query must skip it, since expected() lists only players.
        v.add("not a player");
        db.createRoot("players", v);
        reopen(7);
        Collection stored = (Collection) db.getRoot("players");
        assertEquals(expected((r, t) -> r > 15), names("rank > 15", stored));
        assertEquals(expected((r, t) -> t.equals("blue")), names("getTeam() == \"blue\"", stored));
        assertEquals(expected((r, t) -> (r <= 3 || r == 19) && !t.equals("red")),
            names("(rank <= 3 || getRank() == 19) && !(getTeam() == 'red')", stored));
        // No int rank lies in [2.5, 3), so the expected list is empty.
        assertEquals(expected((r, t) -> false), names("rank >= 2.5 && rank < 3", stored));
    }

    @Test
    public void indexedSetIsSearchedThroughItsIndex() {
        create();
        OSTreeSet set = indexedPlayers();
        db.createRoot("players", set);
        reopen(7);
        set = (OSTreeSet) db.getRoot("players");
        // An element in the index only is no member, so no query returns it.
        set.addToIndex(new Player("outsider", 7, "red"));
        // Wrapped as a plain collection, the index cannot be reached, and the test expects every
        // element (60 or more getRank calls) to be evaluated. This gives the reference result.
        Collection plain = Collections.unmodifiableSet(set);
        String[] expressions = { "getRank() == 7", "getRank() < 2", "getRank() <= 2 && getTeam() == \"red\"",
            "getRank() > 17", "getRank() >= 17.5", "getRank() >= 18 && getTeam() == \"blue\"", "getRank() == 7.5",
            "getRank() > 99999999999" };
        for (int i = 0; i < expressions.length; i++) {
            Query q = new Query(Player.class, expressions[i]);
            // The query's first desirable index must be one that the set actually holds.
            IndexDescriptor id = (IndexDescriptor) q.getDesirableIndexes().iterator().next();
            assertTrue(expressions[i], set.hasIndex(id.elementClass(), id.pathString(), id.ordered()));
            Player.rankCalls = 0;
            List withIndex = names(expressions[i], set);
            int indexedCalls = Player.rankCalls;
            Player.rankCalls = 0;
            assertEquals(expressions[i], names(expressions[i], plain), withIndex);
            // Only the elements of the range read from the index are evaluated.
            assertTrue(expressions[i] + ": " + indexedCalls, indexedCalls <= 12 && Player.rankCalls >= 60);
        }
        assertEquals(expected((r, t) -> r == 7), names("getRank() == 7", set));
    }

    @Test
    public void freeVariablesTakeTheirBoundValues() {
        create();
        OSTreeSet set = indexedPlayers();
        FreeVariables fv = new FreeVariables();
        fv.put("low", int.class);
        FreeVariableBindings b = new FreeVariableBindings();
        // With low = 17, only ranks 18 and 19 match, which is 6 players.
        b.put("low", 17);
        Query q = new Query(Player.class, "getRank() > low", fv);
        assertEquals(expected((r, t) -> r > 17), names(q, set, b));
        assertEquals(expected((r, t) -> r > 17), names(q, Collections.unmodifiableSet(set), b));
        // Empty bindings leave low unbound, so the query is expected to throw.
        fails(IllegalArgumentException.class, () -> names(q, set, new FreeVariableBindings()));
        Type type = new Type(db, "Counted");
        IntAttribute count = new IntAttribute(type, "count");
        type.addIndex(count);
        for (int i = 0; i < 20; i++) {
            Entity e = type.create();
            count.put(e, i);
            type.addToExtent(e);
        }
        // Counts run from 0 to 19. The test expects pick to return the entity with count 18, the
        // lowest count above 17.
        assertEquals(18, new TypeQuery(type, "$count > low", fv).pick(b).get(count));
    }

    @Test
    public void quotedCharacterComparesWithACharField() {
        create();
        assertEquals(expected((r, t) -> t.equals("blue")), names("letter == 'b'", players()));
    }

    @Test
    public void malformedExpressionFailsAtConstruction() {
        // The cases are a dangling operator, a missing operator, an unbalanced parenthesis, a
        // trailing &&, an unknown field, an unknown method, a wrong argument count, trailing junk
        // and an unterminated string.
        String[] bad = { "rank >", "rank 3", "(rank > 3", "rank > 3 &&", "noSuchField == 1", "noSuchMethod() == 1",
            "getRank(1) == 2", "rank > 3 junk", "rank == \"open" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new Query(Player.class, bad[i]);
                // Reached only if construction accepted the expression.
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
