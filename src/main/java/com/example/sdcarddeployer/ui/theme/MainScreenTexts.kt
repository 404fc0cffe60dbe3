/*
 * Holds the address dialog's title, its two button contents and the address button's label as
 * composable lambdas. MainScreen passes them directly as slot parameters. The RowScope receiver
 * matches the content slot of Button and TextButton.
 */
package com.example.sdcarddeployer.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Lambdas are stored as vals in an object, so each is built once and shared by every caller.
 */
object MainScreenTexts {
    // Firmware address title text
    internal val firmwareAddressTitle: @Composable () -> Unit = {
        Text("آدرس فریمور", color = TextPrimary)
    }

    // Confirm text button content: "تایید"
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The confirm action has a color of its own, while the dismiss action uses TextSecondary.
        Text("تایید", color = Color(0xFF0A84FF))
    }

    // Cancel text button content: "انصراف"
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("انصراف", color = TextSecondary)
    }

    // Address button content: "آدرس"
    internal val addressButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // No color is set, so the text takes the enclosing button's content color.
        Text("آدرس", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
