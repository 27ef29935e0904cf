/* Stand-in for Google Mobile Ads' AdRequest (an ad service, not called from here): the keywords of a request. */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	private final Set<String> keywords;

	private AdRequest(Set<String> keywords) {
		this.keywords = keywords;
	}

	public Set<String> getKeywords() {
		return keywords;
	}

	public static class Builder {
		private final Set<String> keywords = new HashSet<String>();

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(keywords);
		}
	}
}
