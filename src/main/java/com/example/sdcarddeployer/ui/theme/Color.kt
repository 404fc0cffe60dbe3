/*
 * Fixed color constants: the 80 and 40 groups are theme colors, and TextPrimary and TextSecondary
 * are used by MainScreenTexts for dialog text.
 */
package com.example.sdcarddeployer.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The leading FF is the alpha byte, so every color here is fully opaque.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Text on the light dialog surface: primary for titles, secondary for the dismiss action.
val TextPrimary = Color(0xFF1C1B1F)
val TextSecondary = Color(0xFF6E6E73)
