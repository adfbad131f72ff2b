import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.DynamicPersistent;
import java.io.File;

/**
 * Stores a small graph of authors and books under a root, then reads it back in a new
 * session and prints it.
 *
 * Run from the project directory after the build:
 *   java -cp target/classes examples/Example.java demo.odb
 */
public class Example {

    public static class Author extends DynamicPersistent {
        String name;
        Book[] books;

        public Author(String name) { this.name = name; }
        public Author(ClassInfo ci) { super(ci); }

        String name() { if (ODIObjectState < 0) ObjectStore.fetch(this); return name; }
        Book[] books() { if (ODIObjectState < 0) ObjectStore.fetch(this); return books; }
    }

    public static class Book extends DynamicPersistent {
        String title;
        int year;
        Author author;

        public Book(String title, int year, Author author) { this.title = title; this.year = year; this.author = author; }
        public Book(ClassInfo ci) { super(ci); }

        public String toString() {
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            return title + " (" + year + ") by " + author.name();
        }
    }

    public static void main(String[] args) {
        String path = args.length > 0 ? args[0] : "demo.odb";
        if (new File(path).exists()) {
            System.err.println(path + " exists already; remove it (and its .log) first.");
            System.exit(1);
        }

        // Store the graph: the root reaches the author, the author its books, each book the author.
        Session session = Session.create("writer", null);
        session.join();
        Database db = Database.create(path, 0644);
        Transaction.begin(Database.openUpdate);
        Author author = new Author("Ada Writer");
        author.books = new Book[] { new Book("First Steps", 1990, author), new Book("Second Thoughts", 1995, author) };
        db.createRoot("author", author);
        Transaction.current().commit();
        db.close();
        session.terminate();

        // Read it back in a new session.
        session = Session.create("reader", null);
        session.join();
        db = Database.open(path, Database.openReadOnly);
        Transaction.begin(Database.openReadOnly);
        Author back = (Author) db.getRoot("author");
        System.out.println("Author: " + back.name());
        Book[] books = back.books();
        for (int i = 0; i < books.length; i++)
            System.out.println("  " + books[i]);
        Transaction.current().commit();
        db.close();
        session.terminate();
    }
}
