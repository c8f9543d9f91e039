/*
 * Immutable pair of a feed's last-modified Instant and its raw body bytes; FeedFlux produces it
 * and FeedController turns it into an HTTP response.
 */
package pl.ixranix.atomizer.model;

import com.google.common.base.MoreObjects;
import com.google.protobuf.ByteString;

import java.time.Instant;
import java.util.Objects;

public final class Feed {

	private final Instant lastModified;

	private final ByteString messageBody;

	/**
	 * Neither argument is checked. FeedFlux passes the decoded header Instant and a ByteString
	 * copy of the downloaded bytes.
	 */
	public Feed(Instant lastModified, ByteString messageBody) {
		this.lastModified = lastModified;
		this.messageBody = messageBody;
	}

	public Instant getLastModified() {
		return lastModified;
	}

	public ByteString getMessageBody() {
		return messageBody;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Feed) {
			Feed that = (Feed) object;
			// Equality covers both fields, and ByteString compares content, so two downloads with
			// identical bytes and timestamp are equal.
			return Objects.equals(this.lastModified, that.lastModified) &&
					Objects.equals(this.messageBody, that.messageBody);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(lastModified, messageBody);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("lastModified", lastModified)
				.add("messageBody", messageBody)
				.toString();
	}

}
