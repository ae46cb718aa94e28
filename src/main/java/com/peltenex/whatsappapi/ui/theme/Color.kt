package com.peltenex.whatsappapi.ui.theme

import androidx.compose.ui.graphics.Color

/** Secondary text, such as row labels. */
val TextMuted = Color(0xFF6B7280)
