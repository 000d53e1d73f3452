/*
 * A server error carrying its HTTP status; any handler that catches IOException catches it too.
 */
package de.rl29.intercom

import java.io.IOException

/**
 * An unpaired device gets status 401 before any request is sent.
 */
class ApiException(val status: Int, message: String) : IOException(message)
