package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes URL absolute using given baseURL. An empty / null baseUrl means no transformation takes place.
 */
public class UrlAbsolutizer {

	/** The base URL, null if no transformation. Guaranteed to be absolute and to end with '/'. */
	private final URI baseUri;

	public UrlAbsolutizer(@Nullable String baseUrl) {
		if (Strings.isNullOrEmpty(baseUrl)) {
			this.baseUri = null;
		} else {
			// Without a trailing slash, URI.resolve would replace the base's last path segment
			// instead of appending beneath it.
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}
			// URI.create throws IllegalArgumentException for malformed syntax.
			URI bu = URI.create(baseUrl);
			if (!bu.isAbsolute()) {
				throw new IllegalArgumentException("baseUrl is not absolute");
			}
			this.baseUri = bu;
		}
	}

	/** @return false if no transformations are made */
	public boolean isValid() {
		return this.baseUri != null;
	}

	/**
	 * @return relativeUrl relative to base url, or relativeUrl itself if invalid. If relativeUrl is empty, an
	 *         empty string is returned.
	 */
	public String makeAbsolute(@Nonnull String relativeUrl) {
		Preconditions.checkNotNull(relativeUrl);
		if (this.baseUri == null) {
			return relativeUrl;
		}
		// An empty input returns an empty string, not the base itself.
		if (relativeUrl.isEmpty()) {
			return "";
		}
		// A leading slash would resolve from the host root, and a double slash would be read as a
		// host, so these are stripped to stay beneath the base path.
		while (relativeUrl.startsWith("/")) {
			relativeUrl = relativeUrl.substring(1);
		}
		return this.baseUri.resolve(relativeUrl).toString();
	}

}
