/*
 * JPA data access for State rows through the container-managed EntityManager, with each public
 * method running in its own transaction.
 */
package pl.ixranix.atomizer.repo;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.springframework.stereotype.Repository;

import pl.ixranix.atomizer.model.State;

@Repository
public class StateRepository {

	@PersistenceContext
	private EntityManager manager;

	@Transactional
	public State merge(State state) {
		// Inserts or updates by the composite key and returns the managed copy rather than the
		// argument.
		return manager.merge(state);
	}

	@Transactional
	public List<State> findByUser(UUID user) {
		// A user with no rows yields an empty list.
		return manager.createQuery("SELECT s FROM State s WHERE s.user = :user", State.class)
				.setParameter("user", user)
				.getResultList();
	}

	@Transactional
	public int deleteByUser(UUID user) {
		// This bulk JPQL delete bypasses the persistence context and returns the number of rows
		// removed, zero when the user has none.
		return manager.createQuery("DELETE FROM State s WHERE s.user = :user")
				.setParameter("user", user)
				.executeUpdate();
	}

}
