/*
 * Turns literal UI text into localized strings and wraps Compose Text, Icon and semantics
 * modifiers so they show that text. Plain lookups go through localizeAppText, which gives
 * AppTextResolver a formatter backed by Android Resources. Formatted lookups map the literal text
 * to a resource id through appStringResources. The semantics modifiers share one remembered
 * translator per configuration and resources pair.
 */
package vip.artpanda.android.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Takes Resources explicitly, so it works outside composition as well as from textLocalizer.
 */
internal fun localizeAppText(resources: Resources, text: String): String {
    // The formatter skips formatting when args is empty, so a resource holding a bare percent sign
    // is returned as stored instead of going through String.format.
    return AppTextResolver.resolve(text) { id, args ->
        if (args.isEmpty()) resources.getString(id) else resources.getString(id, *args)
    }
}

/**
 * With no arguments the text resolves like any literal. With arguments it must be a key of
 * appStringResources, or error throws an IllegalStateException naming the text. For example,
 * localizedString(text, 3) formats the mapped resource with 3.
 */
@Composable
internal fun localizedString(text: String, vararg arguments: Any): String {
    // Read so the text is recomputed when the configuration changes.
    LocalConfiguration.current
    val resources = LocalContext.current.resources

    return if (arguments.isEmpty()) {
        localizeAppText(resources, text)
    } else {
        val id = appStringResources[text]
            ?: error("Missing formatted UI resource: $text")
        resources.getString(id, *arguments)
    }
}

/** A Text whose literal text is shown through [localizedString]. */
@Composable
internal fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Only the text is localized; every styling argument is forwarded unchanged.
    Text(
        localizedString(text),
        modifier,
        color,
        fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

/** A Text showing a string resource; [fallback] is shown only where the resource holds no text. */
@Composable
internal fun LocalizedText(
    @StringRes string: Int,
    fallback: String? = null,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    // An empty resource with a null fallback gives an empty string, not null, so Text always
    // receives a value.
    Text(stringResource(string).ifEmpty { fallback.orEmpty() }, modifier, color)
}

@Composable
internal fun LocalizedIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A null description stays null, leaving the icon without a spoken label; any other value is
    // localized first.
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription?.let { localizedString(it) },
        modifier = modifier,
        tint = tint,
    )
}

@Composable
internal fun LocalizedIcon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Same description handling as the ImageVector overload.
    Icon(
        painter = painter,
        contentDescription = contentDescription?.let { localizedString(it) },
        modifier = modifier,
        tint = tint,
    )
}

/**
 * The returned function keeps the same instance until the configuration or resources change, which
 * lets the semantics modifiers key their remember on it.
 */
@Composable
private fun textLocalizer(): (String) -> String {
    val configuration = LocalConfiguration.current
    val resources = LocalContext.current.resources

    return remember(configuration, resources) {
        { text -> localizeAppText(resources, text) }
    }
}

@Composable
internal fun Modifier.localizedSemantics(
    mergeDescendants: Boolean = false,
    properties: SemanticsPropertyReceiver.() -> Unit,
): Modifier {
    val translate = textLocalizer()

    // The remembered block passes each receiver to properties wrapped in
    // LocalizedSemanticsReceiver with the shared translator. It is rebuilt whenever the caller
    // passes a different properties lambda.
    return semantics(
        mergeDescendants = mergeDescendants,
        properties = remember(properties, translate) {
            { properties(LocalizedSemanticsReceiver(this, translate)) }
        },
    )
}

@Composable
internal fun Modifier.localizedClearAndSetSemantics(
    properties: SemanticsPropertyReceiver.() -> Unit,
): Modifier {
    val translate = textLocalizer()

    // Same wrapping as localizedSemantics, but clearAndSetSemantics drops descendant semantics, so
    // only the properties set here remain.
    return clearAndSetSemantics(
        properties = remember(properties, translate) {
            { properties(LocalizedSemanticsReceiver(this, translate)) }
        },
    )
}
