/*
 * Provides the small shared Compose pieces used by the screens: status pills in two colour pairs,
 * uppercase section labels, two-column monospace info rows and three button styles.
 */
package com.peltenex.whatsappapi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltenex.whatsappapi.ui.theme.TextMuted

/**
 * Each style carries the pill's background colour and its text colour.
 */
enum class PillStyle(val background: Color, val content: Color) {
    SUCCESS(Color(0xFFDCFCE7), Color(0xFF166534)),
    ERROR(Color(0xFFFEE2E2), Color(0xFF991B1B)),
}

@Composable
fun SectionLabel(text: String) {
    // Uppercases at display time, so callers pass normal text.
    Text(
        text.uppercase(),
        color = TextMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
    )
}

@Composable
fun StatusPill(text: String, style: PillStyle) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a capsule. The background is
    // applied before the padding so the colour also fills the padded area.
    Text(
        text,
        color = style.content,
        fontSize = 12.sp,
        modifier = Modifier
            .background(style.background, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun InfoRow(label: String, value: String) {
    // Weights 1 and 1.5 split the row width 40 to 60 between label and value, so values line up
    // across rows.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = TextMuted, fontFamily = FontFamily.Monospace, fontSize = 11.sp, modifier = Modifier.weight(1f))
        Text(value, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.weight(1.5f))
    }
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier) { Text(text) }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) { Text(text) }
}

@Composable
fun DangerButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // fillMaxWidth is added to the caller's modifier, so this button always spans its container,
    // unlike the other two buttons. Its background uses the theme's error colour.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text(text) }
}
