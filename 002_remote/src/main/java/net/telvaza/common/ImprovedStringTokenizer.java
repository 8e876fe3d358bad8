package net.telvaza.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits text into tokens on white space, like StringTokenizer, except that a double-quoted part
 * stays in one token (without its quotes), white space and all.
 */
public class ImprovedStringTokenizer {

	private final List<String> tokens = new ArrayList<>();

	private int next;

	public ImprovedStringTokenizer(String text) {
		StringBuilder token = null;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c) && !quoted) {
				if (token != null) {
					tokens.add(token.toString());
					token = null;
				}
			} else {
				// A quote alone starts a token, so "" gives an empty token.
				if (token == null) {
					token = new StringBuilder();
				}
				// Quotes toggle, and an unclosed quote keeps the rest of the text in the last
				// token; for example a "b c" gives [a, b c] and x"y z"w gives [xy zw].
				if (c == '"') {
					quoted = !quoted;
				} else {
					token.append(c);
				}
			}
		}
		if (token != null) {
			tokens.add(token.toString());
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	public String nextToken() {
		// Throws IndexOutOfBoundsException once no tokens remain.
		return tokens.get(next++);
	}
}
