/*
 * Composite primary key class for State. JPA matches its user and entry fields to State's @Id
 * fields by name and type. It is Serializable and defines equals and hashCode over both fields, as
 * JPA requires of id classes.
 */
package pl.ixranix.atomizer.model;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class StateId implements Serializable {

	/**
	 * A fixed serial version keeps serialized keys compatible as long as the field layout stays
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	@NotNull
	private UUID user;

	@NotNull
	private UUID entry;

	public UUID getUser() {
		return user;
	}

	public void setUser(UUID user) {
		this.user = user;
	}

	public UUID getEntry() {
		return entry;
	}

	public void setEntry(UUID entry) {
		this.entry = entry;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof StateId) {
			StateId that = (StateId) object;
			// Equality ignores read time, so every State row with the same user and entry maps to
			// the same key.
			return Objects.equals(this.user, that.user) &&
					Objects.equals(this.entry, that.entry);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(user, entry);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("user", user)
				.add("entry", entry)
				.toString();
	}

}
