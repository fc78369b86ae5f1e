@file:JvmName("ExplicitComposables")
@file:Suppress("UNCHECKED_CAST")

package app.core

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import net.prinobex.supermap.MainActivity

/*
 * Adapters for the pieces written with an explicit Composer (ButtonRenderer, ScreenContent,
 * PlaceholderContent, ResendCodeLabel, SosSheetContent, HelpCardContent). Each runs the real
 * composable inside a @Composable lambda invoked with the caller's composer. Parameters follow the
 * compiled order, and `default` is the compiled default mask: bit i set means parameter i takes
 * its default. Value-class arguments are typed Any so Java can call these too: a Color or
 * TextUnit from Kotlin, or the packed long from Java (0L where the mask defaults them).
 */

/** Runs body as a composable with the caller's composer. */
private fun compose(composer: Composer, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}

private fun given(default: Int, index: Int) = default and (1 shl index) == 0

private fun colorOf(value: Any?): Color = when (value) {
    is Color -> value
    is Long -> Color(value.toULong())
    else -> Color.Unspecified
}

private fun unitOf(value: Any?): TextUnit = when (value) {
    is TextUnit -> value
    // A packed sp value from Java keeps its float in the low 32 bits.
    is Long -> Float.fromBits(value.toInt()).sp
    else -> TextUnit.Unspecified
}

// TextOverflow's packed values: 1 Clip, 2 Ellipsis, 3 Visible.
private fun overflowOf(value: Int) = when (value) {
    2 -> TextOverflow.Ellipsis
    3 -> TextOverflow.Visible
    else -> TextOverflow.Clip
}

/** material3 Text in its compiled 17-argument form. */
fun Text(
    text: String, modifier: Modifier?, color: Any?, fontSize: Any?, fontStyle: Any?, fontWeight: FontWeight?,
    fontFamily: FontFamily?, letterSpacing: Any?, textDecoration: TextDecoration?, textAlign: Any?, lineHeight: Any?,
    overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, onTextLayout: ((TextLayoutResult) -> Unit)?,
    style: TextStyle?, composer: Composer, changed: Int, changed1: Int, default: Int
) = compose(composer) {
    androidx.compose.material3.Text(
        text,
        if (given(default, 1)) modifier ?: Modifier else Modifier,
        if (given(default, 2)) colorOf(color) else Color.Unspecified,
        if (given(default, 3)) unitOf(fontSize) else TextUnit.Unspecified,
        if (given(default, 4)) fontStyle as FontStyle? else null,
        if (given(default, 5)) fontWeight else null,
        if (given(default, 6)) fontFamily else null,
        if (given(default, 7)) unitOf(letterSpacing) else TextUnit.Unspecified,
        if (given(default, 8)) textDecoration else null,
        if (given(default, 9)) textAlign as TextAlign? else null,
        if (given(default, 10)) unitOf(lineHeight) else TextUnit.Unspecified,
        if (given(default, 11)) overflowOf(overflow) else TextOverflow.Clip,
        if (given(default, 12)) softWrap else true,
        if (given(default, 13)) maxLines else Int.MAX_VALUE,
        if (given(default, 14)) minLines else 1,
        if (given(default, 15)) onTextLayout else null,
        if (given(default, 16)) style ?: LocalTextStyle.current else LocalTextStyle.current
    )
}

/** material3 Icon(imageVector, contentDescription, modifier, tint). */
fun Icon(
    imageVector: ImageVector, contentDescription: String?, modifier: Modifier?, tint: Any?,
    composer: Composer, changed: Int, default: Int
) = compose(composer) {
    androidx.compose.material3.Icon(
        imageVector, contentDescription,
        if (given(default, 2)) modifier ?: Modifier else Modifier,
        if (given(default, 3)) colorOf(tint) else LocalContentColor.current
    )
}

fun Column(modifier: Modifier, composer: Composer, content: ColumnScope.() -> Unit) = compose(composer) {
    androidx.compose.foundation.layout.Column(modifier) { content() }
}

fun Row(modifier: Modifier, horizontalArrangement: Arrangement.Horizontal, composer: Composer, content: RowScope.() -> Unit) =
    compose(composer) {
        androidx.compose.foundation.layout.Row(modifier, horizontalArrangement) { content() }
    }

fun Spacer(modifier: Modifier, composer: Composer) = compose(composer) {
    androidx.compose.foundation.layout.Spacer(modifier)
}

/** material3 Button in its compiled 10-argument form; content is a compiled RowScope label. */
fun Button(
    onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Shape?, colors: ButtonColors?,
    elevation: ButtonElevation?, border: BorderStroke?, contentPadding: PaddingValues?,
    interactionSource: MutableInteractionSource?, content: (RowScope, Composer, Int) -> Unit,
    composer: Composer, changed: Int, default: Int
) = compose(composer) {
    androidx.compose.material3.Button(
        onClick,
        if (given(default, 1)) modifier ?: Modifier else Modifier,
        if (given(default, 2)) enabled else true,
        if (given(default, 3) && shape != null) shape else ButtonDefaults.shape,
        if (given(default, 4) && colors != null) colors else ButtonDefaults.buttonColors(),
        if (given(default, 5)) elevation else ButtonDefaults.buttonElevation(),
        if (given(default, 6)) border else null,
        if (given(default, 7) && contentPadding != null) contentPadding else ButtonDefaults.ContentPadding,
        if (given(default, 8)) interactionSource else null
    ) { content(this, currentComposer, 0) }
}

/**
 * material3 OutlinedButton in the pieces' 12-argument form, which has lost its default mask: the
 * pieces pass only onClick, modifier and content, so every other argument is a placeholder and
 * takes its default.
 */
fun OutlinedButton(
    onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, shape: Shape?, colors: ButtonColors?,
    elevation: ButtonElevation?, border: BorderStroke?, contentPadding: PaddingValues?,
    interactionSource: MutableInteractionSource?, content: (RowScope, Composer, Int) -> Unit,
    composer: Composer, changed: Int
) = compose(composer) {
    androidx.compose.material3.OutlinedButton(onClick, modifier ?: Modifier) { content(this, currentComposer, 0) }
}

/** ButtonDefaults.buttonColors(containerColor, contentColor), the two colours R8 kept. */
fun buttonColors(containerColor: Any?, contentColor: Any?, composer: Composer, default: Int): ButtonColors {
    var colors: ButtonColors? = null
    compose(composer) {
        colors = ButtonDefaults.buttonColors(
            containerColor = if (given(default, 0)) colorOf(containerColor) else Color.Unspecified,
            contentColor = if (given(default, 1)) colorOf(contentColor) else Color.Unspecified
        )
    }
    return colors!!
}

/** MainActivity.ActionButton with the caller's composer. */
fun MainActivity.ActionButton(
    emoji: String, label: String, color: Any?, modifier: Modifier, onClick: () -> Unit, composer: Composer, changed: Int
) = compose(composer) { ActionButton(emoji, label, colorOf(color), modifier, onClick) }
