package com.zallalio.playlistparser.exception;

/**
 * Thrown for content that is no playlist this package can read.
 */
public class JPlaylistParserException extends Exception {

    public JPlaylistParserException(String message) {
        super(message);
    }
}
