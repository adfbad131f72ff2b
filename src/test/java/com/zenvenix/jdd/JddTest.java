/*
 * Builds jdd schemas and data inside the inherited test transaction, then calls reopen so that a
 * new session reads them back. After reopen, types and attributes are looked up again through
 * Type.findType and findAttr, and the earlier references are not reused. reopen(7) is used where a
 * test goes on to change data, and reopen(6) where it only reads. The set, names and found helpers
 * turn results into HashSets, so the assertions do not depend on iteration order. db.check is used
 * where a test needs every stored reference in the schema to still be valid.
 */
package com.zenvenix.jdd;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseTestCase;
import com.zenvenix.Transaction;
import com.zenvenix.jdd.rel.EntityAttribute;
import com.zenvenix.jdd.rel.IndexedOneToMany;
import com.zenvenix.jdd.rel.LinkedOneToMany;
import com.zenvenix.jdd.rel.ManyToMany;
import com.zenvenix.jdd.rel.ManyToManyWithObj;
import com.zenvenix.jdd.rel.MultiEntityAttribute;
import com.zenvenix.jdd.rel.OneToOne;
import com.zenvenix.jdd.slot.Entity4Slots;
import com.zenvenix.jdd.slot.Entity6Slots;
import com.zenvenix.jdd.slot.Entity8Slots;
import com.zenvenix.util.OSVector;
import com.zenvenix.util.query.Query;

/**
 * The jdd schema layer as an application uses it: types, attributes, entities, relationships,
 * indexes and queries, each stored, committed and read back in a new session.
 */
public class JddTest extends DatabaseTestCase {

    /** A user entity class, registered with Type.setEntityClassName. */
    public static class Customer extends Entity {
        /**
         * Both constructors only pass their argument on to Entity; p.create() returning a Customer
         * depends on this class being usable as an entity class.
         */
        public Customer(Type type) { super(type); }
        public Customer(ClassInfo ci) { super(ci); }
    }

    @Before
    public void create() {
        // Delegates to the inherited setup, which supplies the db the tests use.
        super.create();
    }


    static Set set(Object... elements) {
        // A HashSet drops order and duplicates, so set(1, 1, 2) equals set(2, 1).
        return new HashSet(Arrays.asList(elements));
    }

    /** The values of an attribute over some entities. */
    static Set names(Iterator entities, Attribute name) {
        // Collapses equal values, so two entities both named "x" yield one element.
        Set s = new HashSet();
        while (entities.hasNext())
            s.add(((Entity) entities.next()).get(name));
        return s;
    }

    @Test
    public void types() {
        Type person = new Type(db, "Person");
        Type employee = new Type(person, "Employee");
        Type named = new Type(db, "Named");
        new StringAttribute(named, "label");
        employee.addSuperType(named);
        Type temp = new Type(db, "Temp");
        new IntAttribute(temp, "hours");
        employee.addSuperType(temp);
        assertTrue(employee.conformsTo(temp));
        // The lookup is case-insensitive and reaches attributes inherited from supertypes: "HOURS"
        // finds Temp's "hours" while Temp is still a supertype.
        assertNotNull(employee.findAttr("HOURS"));
        employee.removeSuperType(temp);
        named.setName("Labelled");
        person.setEntityClassName(Customer.class.getName());
        // String is not an Entity subclass, so the type refuses it as an entity class.
        fails(IllegalArgumentException.class, () -> temp.setEntityClassName(String.class.getName()));
        reopen(6);

        Type p = Type.findType("Person", db), e = Type.findType("Employee", db);
        Type l = Type.findType("Labelled", db), t = Type.findType("Temp", db);
        // After the rename, only the new name finds the type.
        assertNull(Type.findType("Named", db));
        assertEquals("Labelled", l.name());
        // Temp was removed as a supertype before the commit, so only Person and Labelled remain.
        assertEquals(set(p, l), e.superTypes());
        assertEquals(set(e), p.subTypes());
        assertTrue(e.conformsTo(p) && e.conformsTo(l) && e.conformsTo(e));
        assertFalse(p.conformsTo(e) || e.conformsTo(t));
        assertNotNull(e.findAttr("label"));
        assertNull(e.findAttr("hours"));
        // Person keeps Customer, but its subtype Employee reports Entity, so the entity class does
        // not pass down to subtypes.
        assertEquals(Customer.class, p.entityClass());
        assertTrue(p.create() instanceof Customer);
        assertEquals(Entity.class, e.entityClass());
        // The stored schema elements hold only valid references.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(out.toString(), db.check(new PrintStream(out)));
    }

    @Test
    public void attributes() {
        Type item = new Type(db, "Item");
        IntAttribute count = new IntAttribute(item, "count");
        // The bounds are inclusive: 10 is accepted, while 11 and 0 are refused below.
        count.setMinimum(1);
        count.setMaximum(10);
        LongAttribute big = new LongAttribute(item, "big");
        DoubleAttribute price = new DoubleAttribute(item, "price");
        BooleanAttribute sold = new BooleanAttribute(item, "sold");
        StringAttribute name = new StringAttribute(item, "name");
        StringAttribute note = new StringAttribute(item, "note", false);
        Attribute tag = new Attribute(item, "tag", String.class);
        // The default is returned for an entity that never set tag, as the "none" read-back shows.
        tag.setDefaultValue("none");
        // Attribute names clash without regard to case, so "COUNT" collides with "count".
        fails(IllegalArgumentException.class, () -> new IntAttribute(item, "COUNT"));
        Entity e = item.create();
        count.put(e, 10);
        fails(InvalidAttrException.class, () -> count.put(e, 11));
        fails(InvalidAttrException.class, () -> count.put(e, 0));
        // The generic Attribute was declared with String.class, so an Integer value fails with
        // ClassCastException.
        fails(ClassCastException.class, () -> e.put(tag, new Integer(3)));
        big.put(e, 1L << 40);
        price.put(e, 2.5);
        sold.put(e, true);
        name.put(e, "Widget");
        note.put(e, "a note that is too long to be kept inside a reference");
        e.put(tag, "red");
        item.addToExtent(e);
        // This second entity sets nothing and serves to check the unset values after reopen.
        item.addToExtent(item.create());
        reopen(6);

        Type t = Type.findType("Item", db);
        // The seven attributes are count, big, price, sold, name, note and tag.
        assertEquals(7, t.attrs().size());
        for (Iterator it = t.attrs().iterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            assertSame(a, t.attrById(a.getId()));
            assertSame(t, a.definedOnType());
        }
        IntAttribute c = (IntAttribute) t.findAttr("Count");
        assertEquals(10, c.maximum());
        Entity set = null, unset = null;
        for (Iterator it = t.extent().iterator(); it.hasNext();) {
            Entity x = (Entity) it.next();
            // The extent has no fixed order, so the two entities are told apart by whether count
            // is set.
            if (x.isUnset(c)) unset = x; else set = x;
        }
        assertEquals(10, c.get(set));
        assertEquals(1L << 40, ((LongAttribute) t.findAttr("big")).get(set));
        assertEquals(2.5, ((DoubleAttribute) t.findAttr("price")).get(set), 0);
        assertTrue(((BooleanAttribute) t.findAttr("sold")).get(set));
        assertEquals("Widget", ((StringAttribute) t.findAttr("name")).get(set));
        assertEquals("a note that is too long to be kept inside a reference", set.get("note"));
        assertEquals("red", set.get("tag"));
        // Unset values read as 0, 0L, 0.0 and false; name reads "" but note, made with the extra
        // false argument, reads null; tag reads its default.
        assertEquals(0, c.get(unset));
        assertEquals(0L, unset.get("big"));
        assertEquals(0.0, unset.get("price"));
        assertEquals(false, unset.get("sold"));
        assertEquals("", unset.get("name"));
        assertNull(unset.get("note"));
        assertEquals("none", unset.get("tag"));
    }

    @Test
    public void entities() {
        // Types with 4, 6 and 8 attributes get the matching slot classes, while nine attributes
        // fall back to plain Entity.
        Type[] types = { new Type(db, "Four"), new Type(db, "Six"), new Type(db, "Eight"), new Type(db, "Nine") };
        int[] sizes = { 4, 6, 8, 9 };
        Class[] classes = { Entity4Slots.class, Entity6Slots.class, Entity8Slots.class, Entity.class };
        for (int i = 0; i < types.length; i++) {
            for (int a = 0; a < sizes[i]; a++)
                new IntAttribute(types[i], "a" + a);
            for (int n = 0; n < 3; n++) {
                Entity e = types[i].create();
                assertEquals(classes[i], e.getClass());
                for (int a = 0; a < sizes[i]; a++)
                    e.put("a" + a, new Integer(10 * n + a));
                types[i].addToExtent(e);
            }
        }
        Type sub = new Type(types[0], "FourSub");
        StringAttribute extra = new StringAttribute(sub, "extra");
        Entity s = sub.create();
        Attribute a1 = types[0].findAttr("a1");
        s.put(a1, new Integer(7));
        extra.put(s, "sub");
        // a1 is set and then unset, so after reopen it must read as unset and return 0.
        s.unset(a1);
        sub.addToExtent(s);
        reopen(7);

        for (String n : new String[] { "Four", "Six", "Eight", "Nine" }) {
            Type t = Type.findType(n, db);
            assertEquals(3, t.entities().size());
            for (Iterator it = t.entities().iterator(); it.hasNext();) {
                Entity e = (Entity) it.next();
                int base = (Integer) e.get("a0");
                for (int a = 1; a < t.attrs().size(); a++)
                    assertEquals(base + a, e.get(t.findAttr("a" + a)));
            }
        }
        Type four = Type.findType("Four", db);
        sub = Type.findType("FourSub", db);
        s = (Entity) sub.entities().iterator().next();
        // The extent counts the subtype entity (3 own plus 1 FourSub), while entities() lists only
        // the direct ones.
        assertEquals(4, four.extent().size());
        assertTrue(four.extent().contains(s) && !four.entities().contains(s));
        assertTrue(s.isUnset(four.findAttr("a1")));
        assertEquals(0, s.get(four.findAttr("a1")));
        assertEquals("sub", s.get("extra"));
        // The array is taken before any delete or type change, so the loop does not walk a
        // collection it is altering.
        Object[] es = four.entities().toArray();
        for (int i = 0; i < es.length; i++) {
            Entity e = (Entity) es[i];
            if (e.get("a0").equals(0)) e.delete();
            if (e.get("a0").equals(10)) e.changeTypeTo(sub);
        }
        reopen(6);

        four = Type.findType("Four", db);
        sub = Type.findType("FourSub", db);
        assertEquals(set(20), names(four.entities().iterator(), four.findAttr("a0")));
        // The moved entity has a0 = 10, and s never set a0, so it reads 0; Four keeps only the
        // entity with a0 = 20.
        assertEquals(set(0, 10), names(sub.entities().iterator(), four.findAttr("a0")));
        assertEquals(3, four.extent().size());
    }

    @Test
    public void relationships() {
        Type dept = new Type(db, "Dept"), emp = new Type(db, "Emp");
        Type proj = new Type(db, "Project"), desk = new Type(db, "Desk");
        StringAttribute name = new StringAttribute(emp, "name");
        EntityAttribute mentor = new EntityAttribute(emp, "mentor", emp);
        OneToOne seat = new OneToOne(emp, "desk", desk, "user");
        LinkedOneToMany staff = new LinkedOneToMany(dept, "staff", emp, "dept", false);
        LinkedOneToMany queue = new LinkedOneToMany(dept, "queue", emp, "waitingIn", true);
        IndexedOneToMany teams = new IndexedOneToMany(dept, "members", emp, "team");
        ManyToMany works = new ManyToMany(emp, "projects", proj, "workers");
        ManyToManyWithObj roles = new ManyToManyWithObj(emp, "roles", proj, "holders", "Role");
        StringAttribute title = new StringAttribute(roles.linkType(), "title");
        MultiEntityAttribute likes = new MultiEntityAttribute(emp, "likes", proj);
        Entity d1 = dept.create(), d2 = dept.create(), p1 = proj.create(), p2 = proj.create();
        Entity k = desk.create();
        Entity[] e = new Entity[4];
        for (int i = 0; i < 4; i++) {
            e[i] = emp.create();
            name.put(e[i], "e" + i);
        }
        // Every entity joins its type's extent; after reopen, entities are found through these
        // extents.
        for (Entity x : new Entity[] { d1, d2, p1, p2, k, e[0], e[1], e[2], e[3] })
            x.type().addToExtent(x);
        mentor.put(e[1], e[0]);
        // mentor is typed to emp, so a project is refused.
        fails(IllegalArgumentException.class, () -> mentor.put(e[1], p1));
        seat.put(e[0], k);
        for (int i = 0; i < 3; i++) {
            staff.add(d1, e[i]);
            queue.add(d1, e[i]);
        }
        staff.remove(d1, e[1]);
        // staff and queue now both hold e0 then e2, and the lists read back after reopen keep that
        // order.
        queue.remove(e[1]);
        // e0 already belongs to d1's staff, so it cannot also be added to d2.
        fails(IllegalArgumentException.class, () -> staff.add(d2, e[0]));
        // Setting the to-one end on e3 places it in d2's staff from the employee side.
        e[3].put(staff.toOneAttr(), d2);
        teams.add(d1, e[0]);
        teams.add(d1, e[1]);
        teams.add(d2, e[2]);
        teams.remove(d1, e[1]);
        works.add(e[0], p1);
        works.add(e[0], p2);
        works.add(e[1], p1);
        works.remove(e[0], p2);
        // link creates a Role entity for the pair e0 and p1; the add and remove for e1 leave it
        // with no roles, so exactly one Role remains.
        title.put(roles.link(e[0], p1), "lead");
        roles.add(e[1], p1);
        roles.remove(e[1], p1);
        OSVector liked = new OSVector();
        liked.add(p1);
        liked.add(p2);
        likes.put(e[2], liked);
        reopen(6);

        emp = Type.findType("Emp", db);
        name = (StringAttribute) emp.findAttr("name");
        Entity[] f = new Entity[4];
        for (Iterator it = emp.extent().iterator(); it.hasNext();) {
            Entity x = (Entity) it.next();
            // Names are "e0" to "e3", so substring(1) gives the array slot, e.g. "e2" becomes 2.
            f[Integer.parseInt(name.get(x).substring(1))] = x;
        }
        assertSame(f[0], f[1].get("mentor"));
        OneToOne s = (OneToOne) emp.findAttr("desk");
        Entity desk0 = s.get(f[0]);
        assertSame(f[0], ((OneToOne) s.inverse()).get(desk0));
        LinkedOneToMany st = (LinkedOneToMany) Type.findType("Dept", db).findAttr("staff");
        // The departments are reached from the employees because the d1 and d2 references predate
        // the reopen.
        Entity dept1 = (Entity) f[0].get("dept"), dept2 = (Entity) f[3].get("dept");
        assertEquals(Arrays.asList(f[0], f[2]), new ArrayList(st.get(dept1)));
        assertEquals(set(f[3]), st.get(dept2));
        assertNull(f[1].get("dept"));
        LinkedOneToMany q = (LinkedOneToMany) Type.findType("Dept", db).findAttr("queue");
        assertEquals(Arrays.asList(f[0], f[2]), new ArrayList(q.get(dept1)));
        assertNull(f[1].get("waitingIn"));
        IndexedOneToMany tm = (IndexedOneToMany) Type.findType("Dept", db).findAttr("members");
        assertEquals(set(f[0]), tm.get(dept1));
        assertEquals(set(f[2]), tm.get(dept2));
        assertSame(dept1, f[0].get("team"));
        assertNull(f[1].get("team"));
        ManyToMany w = (ManyToMany) emp.findAttr("projects");
        Entity proj1 = (Entity) w.get(f[0]).iterator().next();
        assertEquals(1, w.get(f[0]).size());
        assertEquals(set(f[0], f[1]), ((ManyToMany) w.inverse()).get(proj1));
        ManyToManyWithObj r = (ManyToManyWithObj) emp.findAttr("roles");
        Entity link = r.getLink(f[0], proj1);
        assertEquals("lead", link.get("title"));
        assertSame(link, ((ManyToManyWithObj) r.inverse()).getLink(proj1, f[0]));
        assertEquals(set(f[0]), ((ManyToManyWithObj) r.inverse()).get(proj1));
        assertTrue(r.isUnset(f[1]));
        assertEquals(1, Type.findType("Role", db).extent().size());
        Collection l = ((MultiEntityAttribute) emp.findAttr("likes")).get(f[2]);
        assertEquals(2, l.size());
        assertTrue(l.contains(proj1));
        reopen(7);

        // Deleting an entity takes it out of every relationship, on both sides.
        emp = Type.findType("Emp", db);
        dept = Type.findType("Dept", db);
        Entity e0 = null, e2 = null;
        for (Iterator it = emp.extent().iterator(); it.hasNext();) {
            Entity x = (Entity) it.next();
            if (x.get("name").equals("e0")) e0 = x;
            if (x.get("name").equals("e2")) e2 = x;
        }
        // e0 works only on p1, since p2 was removed before the commit, so pick returns p1.
        Entity d = (Entity) e0.get("dept"), p = (Entity) ((ManyToMany) emp.findAttr("projects")).get(e0).pick();
        k = (Entity) e0.get("desk");
        e0.delete();
        assertEquals(Arrays.asList(e2), new ArrayList(((LinkedOneToMany) dept.findAttr("staff")).get(d)));
        assertEquals(Arrays.asList(e2), new ArrayList(((LinkedOneToMany) dept.findAttr("queue")).get(d)));
        assertTrue(((IndexedOneToMany) dept.findAttr("members")).get(d).isEmpty());
        // p1's workers were e0 and e1; after the delete only e1 is left.
        assertEquals(1, ((ManyToMany) ((ManyToMany) emp.findAttr("projects")).inverse()).get(p).size());
        assertNull(((ManyToManyWithObj) ((ManyToManyWithObj) emp.findAttr("roles")).inverse()).getLink(p, e0));
        assertNull(k.get("user"));
        reopen(6);
        // The one Role link belonged to e0 and is gone with it.
        assertEquals(0, Type.findType("Role", db).extent().size());
        assertEquals(3, Type.findType("Emp", db).extent().size());
    }

    /** The names of the entities that a query over the type returns. */
    static Set found(Type t, String expression) {
        // Runs the expression as a TypeQuery over t and collects the "name" values of the matches.
        return names(new TypeQuery(t, expression).iterator(), t.findAttr("name"));
    }

    @Test
    public void indexesAndQueries() {
        Type city = new Type(db, "City"), person = new Type(db, "Person");
        Type student = new Type(person, "Student");
        StringAttribute cname = new StringAttribute(city, "name");
        // The name of a city can no longer change, as the later attempt to rename Paris shows.
        cname.makeImmutable();
        new StringAttribute(city, "zip");
        StringAttribute name = new StringAttribute(person, "name");
        IntAttribute age = new IntAttribute(person, "age");
        EntityAttribute address = new EntityAttribute(person, "address", city);
        Entity paris = city.create(), rome = city.create();
        cname.put(paris, "Paris");
        cname.put(rome, "Rome");
        city.addToExtent(paris);
        city.addToExtent(rome);
        Object[][] people = { { person, "ann", 30, paris }, { person, "bob", 40, rome },
                              { student, "cid", 20, paris }, { student, "dan", 25, rome } };
        Entity ann = null;
        for (Object[] p : people) {
            Entity e = ((Type) p[0]).create();
            name.put(e, (String) p[1]);
            age.put(e, (Integer) p[2]);
            address.put(e, (Entity) p[3]);
            ((Type) p[0]).addToExtent(e);
            if (ann == null) ann = e;
        }
        person.addIndex(age);
        person.addIndex("$address.$name");
        // The path through zip is refused, while the one through name is accepted; of the two,
        // only name was made immutable.
        fails(InvalidAttrException.class, () -> person.addIndex("$address.$zip"));
        fails(InvalidAttrException.class, () -> cname.put(paris, "Lutetia"));
        // An index added on person is reported on its subtype student as well.
        assertTrue(person.hasIndex("$age") && student.hasIndex("$age"));
        assertTrue(student.hasIndex("$address.$name"));
        person.addSuperIndex("$name");
        person.addSuperIndex("$age");
        // Adding a super index on $age also makes hasIndex true, and dropping the super index
        // below keeps that plain index.
        assertTrue(person.hasSuperIndex("$name") && person.hasSuperIndex("$age") && person.hasIndex("$age"));
        person.dropSuperIndex("$age");
        assertTrue(person.hasIndex("$age") && !person.hasSuperIndex("$age"));
        // The indexes follow a changed value.
        age.put(ann, 31);
        name.put(ann, "anne");
        assertEquals(set("anne"), found(person, "$age == 31"));
        assertEquals(set(), found(person, "$age == 30"));
        assertEquals(set("anne"), found(person, "$name == \"anne\""));
        // The iterator(true) form is refused with IllegalStateException for this query.
        fails(IllegalStateException.class, () -> new TypeQuery(person, "$name == \"bob\"").iterator(true));
        // The member sets of an indexed relationship follow a changed value too.
        Type club = new Type(db, "Club");
        IndexedOneToMany members = new IndexedOneToMany(club, "members", person, "club", "$name");
        Entity chess = club.create();
        club.addToExtent(chess);
        members.add(chess, ann);
        members.add(chess, (Entity) new TypeQuery(person, "$name == \"cid\"").pick());
        // The rename happens after ann joined chess; the Query over the member set must still find
        // her under "ann".
        name.put(ann, "ann");
        Query byName = new Query(Entity.class, person.expandAttrRefs("$name == \"ann\"", false));
        assertEquals(set("ann"), names(byName.iterator(members.get(chess), null), name));
        reopen(7);

        Type p = Type.findType("Person", db), s = Type.findType("Student", db);
        assertTrue(p.hasIndex("$age") && s.hasIndex("$address.$name") && p.hasSuperIndex("$name"));
        // bob and dan were created with rome as their address.
        assertEquals(set("bob", "dan"), found(p, "$address.$name == \"Rome\""));
        // A deleted entity leaves the indexes, the super index included.
        ((Entity) new TypeQuery(p, "$name == \"bob\"").pick()).delete();
        // bob, now deleted, is gone from the name query and also from later matches on age and
        // address.
        assertEquals(set(), found(p, "$name == \"bob\""));
        // The remaining ages are ann 31, cid 20 and dan 25, so only ann and dan are over 24.
        assertEquals(set("ann", "dan"), found(p, "$age > 24"));
        assertEquals(set("dan"), found(s, "$address.$name == \"Rome\" && !($age > 30)"));
        assertEquals(set("cid"), found(p, "$name == \"cid\" || $name == \"nobody\""));
        // The limits are strict: cid at 20 is excluded, so dan at 25 is the only match.
        assertEquals("dan", new TypeQuery(p, "$age < 26 && $age > 20").pick().get("name"));
        assertNull(new TypeQuery(p, "$age > 100").pick());
        p.dropIndex("$age");
        // Dropping the index on person removes it from student too, yet the next query returns the
        // same result without it.
        assertFalse(p.hasIndex("$age") || s.hasIndex("$age"));
        assertEquals(set("ann", "dan"), found(p, "$age > 24"));
        reopen(6);

        p = Type.findType("Person", db);
        assertEquals(set("dan"), found(p, "$address.$name == \"Rome\""));
        // Any non-empty name compares greater than "", so all three remaining people match.
        assertEquals(set("ann", "cid", "dan"), found(p, "$name > \"\""));
    }

    @Test
    public void booleanPutKeepsIndexes() {
        Type dog = new Type(db, "Dog");
        BooleanAttribute vaccinated = new BooleanAttribute(dog, "vaccinated");
        dog.addIndex(vaccinated);
        Entity rex = dog.create();
        dog.addToExtent(rex);
        // A boolean put on an already indexed attribute must update the index, or the query would
        // miss rex.
        vaccinated.put(rex, true);
        assertSame(rex, new TypeQuery(dog, "$vaccinated == true").pick());
    }

    @Test
    public void nullUnsetsIntAndDouble() {
        Type item = new Type(db, "Item");
        IntAttribute count = new IntAttribute(item, "count");
        DoubleAttribute price = new DoubleAttribute(item, "price");
        Entity e = item.create();
        count.put(e, 3);
        price.put(e, 2.5);
        // Passing null through the generic put unsets an int or double attribute instead of
        // storing a value.
        e.put(count, null);
        e.put(price, null);
        assertTrue(e.isUnset(count) && e.isUnset(price));
    }

    @Test
    public void requiredOneToMany() {
        Type dept = new Type(db, "Dept"), emp = new Type(db, "Emp");
        LinkedOneToMany staff = new LinkedOneToMany(dept, "staff", emp, "dept", false);
        // With the relationship required, an employee with no department is refused when added to
        // its extent.
        staff.makeRequired();
        assertFalse(staff.isClustered());
        fails(InvalidEntityException.class, () -> emp.addToExtent(emp.create()));
    }

    @Test
    public void linkFromInverseEnd() {
        Type emp = new Type(db, "Emp"), proj = new Type(db, "Project");
        ManyToManyWithObj roles = new ManyToManyWithObj(emp, "roles", proj, "holders", "Role");
        Entity e = emp.create(), p = proj.create();
        // The link is made from the project end, yet it has the Role type and is found from the
        // employee end.
        Entity link = ((ManyToManyWithObj) roles.inverse()).link(p, e);
        assertSame(roles.linkType(), link.type());
        assertSame(link, roles.getLink(e, p));
    }

    @Test
    public void oneToOneClearsOldPartners() {
        Type a = new Type(db, "A"), b = new Type(db, "B");
        OneToOne partner = new OneToOne(a, "b", b, "a");
        OneToOne back = (OneToOne) partner.inverse();
        Entity a1 = a.create(), a2 = a.create(), b1 = b.create(), b2 = b.create();
        partner.put(a1, b1);
        partner.put(a2, b2);
        // Moving a1 to b2 takes b2 away from a2 and leaves b1 with no partner.
        partner.put(a1, b2);
        assertSame(a1, back.get(b2));
        assertNull(partner.get(a2));
        assertNull(back.get(b1));
    }

    @Test
    public void changedTypeLeavesOldSuperIndexes() {
        Type person = new Type(db, "Person"), student = new Type(person, "Student");
        Type robot = new Type(db, "Robot");
        StringAttribute name = new StringAttribute(person, "name");
        person.addSuperIndex("$name");
        Entity sue = student.create();
        name.put(sue, "sue");
        student.addToExtent(sue);
        // Robot is not a Person subtype, so after this change Person's super index on name must
        // drop sue, as the empty query after her deletion checks.
        sue.changeTypeTo(robot);
        reopen(7);
        ((Entity) Type.findType("Robot", db).extent().iterator().next()).delete();
        reopen(6);
        assertEquals(set(), found(Type.findType("Person", db), "$name > \"\""));
    }

    @Test
    public void refusedEntityClassNameIsNotKept() {
        Type temp = new Type(db, "Temp");
        fails(IllegalArgumentException.class, () -> temp.setEntityClassName(String.class.getName()));
        // After the refusal, a type with no attributes still creates Entity4Slots.
        assertEquals(Entity4Slots.class, temp.create().getClass());
    }

    @Test
    public void deletedEntityTakesItsOwnSetsAlong() {
        Type animal = new Type(db, "Animal"), toy = new Type(db, "Toy");
        ManyToMany toys = new ManyToMany(animal, "toys", toy, "players");
        ManyToManyWithObj visits = new ManyToManyWithObj(animal, "visits", toy, "visitors", "Visit");
        Entity a = animal.create(), t = toy.create();
        animal.addToExtent(a);
        toy.addToExtent(t);
        toys.add(a, t);
        visits.add(a, t);
        reopen(7);
        ((Entity) Type.findType("Animal", db).extent().iterator().next()).delete();
        reopen(6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The entity was deleted while in both a plain and a linked many-to-many, so the check
        // shows that no stored reference still points at it.
        boolean ok = db.check(new PrintStream(out));
        assertTrue(out.toString(), ok);
    }

    @Test
    public void abortedEntitySetIsNotShownAgain() {
        new Type(db, "Dog");
        reopen(7);
        Type t = Type.findType("Dog", db);
        t.addToExtent(t.create());
        // The entity created here is visible until the abort that follows.
        assertEquals(1, t.entities().size());
        Transaction.current().abort();
        Transaction.begin(7);
        Entity rex = t.create();
        t.addToExtent(rex);
        // The type object t, obtained before the abort, must now list only rex and not the aborted
        // entity.
        assertEquals(set(rex), new HashSet(t.entities()));
    }
}
