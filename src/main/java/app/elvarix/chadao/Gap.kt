package app.elvarix.chadao

/** Spacing scale — multiples of 4. Use these instead of ad-hoc literals so
 *  vertical rhythm stays consistent between similar rows. */
internal object Gap {
    /**
     * Values stay multiples of 4; keep new steps on that grid.
     */
    const val hair = 4
    const val tight = 8
    const val row = 12
    const val card = 16
    const val section = 24
    const val block = 32
}
