/*
 * Placed in com.parse so it can reach ParseFile.State.Builder. Nothing is uploaded; only the name
 * and url are set.
 */
package com.parse;

/**
 * Rebuilds a ParseFile that is already saved on the server from its url, as the SDK does when it
 * reads one from a query; the SDK's own builder for that is visible only in this package.
 */
public final class ParseFiles {
    private ParseFiles() {
    }

    public static ParseFile fromUrl(String name, String url) {
        return new ParseFile(new ParseFile.State.Builder().name(name).url(url).build());
    }
}
