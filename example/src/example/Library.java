/*
 * Stores an author and three books through JPA, commits, closes the factory, then opens a new
 * factory to load the author by its generated id and to run a query over the books. Each Book
 * constructor links itself into its author's list, so persisting the author alone is enough
 * because the persist cascades to the books.
 */
package example;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Persistence;

/**
 * A user's program: stores an author with a collection of books that refer back to the author,
 * commits, reopens the database file and reads them back.
 */
public class Library {

	@Entity
	public static class Author {
		@Id
		@GeneratedValue
		long id;
		String name;
		/**
		 * CascadeType.ALL makes persisting an author persist every book in this list too.
		 */
		@OneToMany(cascade = CascadeType.ALL)
		List<Book> books = new ArrayList<>();

		Author() {
		}

		Author(String name) {
			this.name = name;
		}
	}

	@Entity
	public static class Book {
		@Id
		@GeneratedValue
		long id;
		String title;
		int year;
		@ManyToOne
		Author author;

		Book() {
		}

		Book(String title, int year, Author author) {
			this.title = title;
			this.year = year;
			this.author = author;
			// Setting both the ManyToOne field and the author's list keeps the two sides of the
			// relation in step in memory.
			author.books.add(this);
		}
	}

	public static void main(String[] args) {
		long authorId;
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("library");
		try {
			EntityManager em = emf.createEntityManager();
			em.getTransaction().begin();
			Author author = new Author("Jane Austen");
			new Book("Sense and Sensibility", 1811, author);
			new Book("Pride and Prejudice", 1813, author);
			new Book("Emma", 1815, author);
			// Only the author is persisted; the cascade on books reaches the three Book objects.
			em.persist(author);
			em.getTransaction().commit();
			// After commit the @GeneratedValue id has been assigned, so it can be carried into the
			// second session.
			authorId = author.id;
			em.close();
		} finally {
			emf.close();
		}

		// Reopen the database file and read the objects back
		emf = Persistence.createEntityManagerFactory("library");
		try {
			EntityManager em = emf.createEntityManager();
			// find returns null when no Author has this id.
			Author author = em.find(Author.class, authorId);
			System.out.println("Author #" + author.id + ": " + author.name);
			for (Book book : author.books) {
				System.out.println("  " + book.year + " " + book.title + " (by " + book.author.name + ")");
			}
			// Years 1813 and 1815 pass the filter and come back in ascending order, so the line
			// below prints "2 books after 1812".
			List<Book> books = em.createQuery("SELECT b FROM Book b WHERE b.year > 1812 ORDER BY b.year", Book.class)
					.getResultList();
			System.out.println(books.size() + " books after 1812");
			em.close();
		} finally {
			emf.close();
		}
	}
}
