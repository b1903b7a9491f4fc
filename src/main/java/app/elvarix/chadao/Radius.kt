package app.elvarix.chadao

/**
 * Corner radii in dp. The values rise in even steps of four: small 8, card 12, large 16.
 */
object Radius {
    const val small = 8
    const val card = 12
    const val large = 16
}
