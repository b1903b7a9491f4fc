package app.elvarix.chadao

/**
 * Private, so nothing outside this file can implement it.
 */
private interface Hit
