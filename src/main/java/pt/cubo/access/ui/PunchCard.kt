/*
 * Plain holder for the display fields of one punch result; every field has an empty, zero, false
 * or null default.
 */
package pt.cubo.access.ui

import android.graphics.Bitmap

class PunchCard(
    val name: String = "",
    val date: String = "",
    val time: String = "",
    val headline: String = "",
    val warning: Boolean = false,
    val lateMinutes: Int = 0,
    val offline: Boolean = false,
    val photo: Bitmap? = null,
    val plain: String = "",
)
