package com.syvonix.lib.applet.main.load

/**
 * The outcome of a load: the data, or the error (either may be null).
 */
class LoadResult<T, E>(val data: T?, val error: E?)
