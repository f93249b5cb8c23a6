/*
 * Tokenizes by skipping delimiter runs after init and after each token, so pos rests on a token's
 * first character or at the end, and hasMoreTokens is a bound check. Delimiters " " on "  a  bc "
 * give "a", then "bc". init must come before any other call.
 */
package com.lanmeno.log.parser.utils;

/**
 * Splits a CharSequence into the non-empty runs between delimiter characters; reusable through init.
 */
public final class CharSequenceTokenizer {
    private final String delimiters;
    private CharSequence text;
    private int pos;

    public CharSequenceTokenizer(String delimiters) {
        this.delimiters = delimiters;
    }

    public void init(CharSequence text) {
        this.text = text;
        this.pos = 0;
        skipDelimiters();
    }

    public boolean hasMoreTokens() {
        return pos < text.length();
    }

    /**
     * Called past the end, this returns an empty sequence rather than failing.
     */
    public CharSequence nextToken() {
        int start = pos;
        while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        CharSequence token = text.subSequence(start, pos);
        skipDelimiters();
        return token;
    }

    private void skipDelimiters() {
        while (pos < text.length() && delimiters.indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }
}
