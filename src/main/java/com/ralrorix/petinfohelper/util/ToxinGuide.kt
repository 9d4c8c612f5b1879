/*
 * One entry of the toxin lookup list: what it is, which species it harms, how serious it is and
 * what to do.
 */
package com.ralrorix.petinfohelper.util

data class ToxinGuide(
    val name: String,
    val species: String,
    val level: String,
    val action: String
)
