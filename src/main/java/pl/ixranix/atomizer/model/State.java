/*
 * JPA entity holding a read time for one user and one entry, keyed by that UUID pair through
 * StateId. StateController reads and merges these rows. The same objects are pushed through
 * StateSink and serialized to JSON for WebSocket clients.
 */
package pl.ixranix.atomizer.model;

import com.google.common.base.MoreObjects;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

import org.checkerframework.checker.nullness.qual.Nullable;

@Entity
@IdClass(StateId.class)
public class State {

	@Id
	private UUID user;

	@Id
	private UUID entry;

	@Nullable
	private OffsetDateTime read;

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

	public OffsetDateTime getRead() {
		return read;
	}

	public void setRead(OffsetDateTime read) {
		this.read = read;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof State) {
			State that = (State) object;
			// Unlike StateId, equality also compares read, so two states for the same key with
			// different read times are unequal.
			return Objects.equals(this.user, that.user) &&
					Objects.equals(this.entry, that.entry) &&
					Objects.equals(this.read, that.read);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(user, entry, read);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("user", user)
				.add("entry", entry)
				.add("read", read)
				.toString();
	}

}
