/*
 * Exception that Engine throws when a yt-dlp run exits nonzero.
 */
package com.altavo.app

/**
 * message is errorOf's summary; full keeps the whole stderr.
 */
class EngineError(message: String, val full: String) : RuntimeException(message)
