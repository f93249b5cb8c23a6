/*
 * Holds one piece of advice text with its recipe, a severity, and an optional URL and lookup
 * element. Instances order by severity, so L1 (Recommendations) sorts ahead of L2 (Observations).
 */
package com.lanmeno.log.advisor.api;

import java.util.Optional;

/**
 * Data structure that holds an advice.
 */
public class Advice implements Comparable<Advice> {
	public final String advice;
	public final String recipe;
	public final Severity severity;
	public final Optional<String> url;
	public final Optional<String> lookupElement;

	public Advice(String advice, String recipe, Severity severity, String url, String lookupElement) {
		this.advice = advice;
		this.recipe = recipe;
		this.severity = severity;
		// Null url or lookupElement becomes an empty Optional, so these fields are never null.
		this.url = Optional.ofNullable(url);
		this.lookupElement = Optional.ofNullable(lookupElement);
	}

	public Advice(String advice, String recipe, Severity severity, String url) {
		this(advice, recipe, severity, url, null);
	}

	public Advice(String advice, String recipe) {
		this(advice, recipe, Severity.L2, null, null);
	}

	@Override
	public int compareTo(Advice that) {
		// Orders by severity alone, so L2 against L1 gives 1 and L1 goes first; equal severities give 0.
		return this.severity.compareTo(that.severity);
	}

	public enum Severity {
		L1("Recommendations"),
		L2("Observations");

		private final String category;

		private Severity(String category) {
			this.category = category;
		}

		public String getCategory() {
			return category;
		}
	}
}
