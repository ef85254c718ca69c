/*
 * Provides the players' building blocks: a focusable button, a titled modal panel and a selectable
 * option row. VODFocusButton and OverlayOptionItem both render through AkiTVFocusWrapper, with
 * akiTVActionFocus added to their modifiers. AkiPlayerOverlay places arbitrary content inside
 * AkiTVProviderModal and puts a circular VODFocusButton in its header as Close, sharing one
 * FocusRequester between the modal and that button. OverlayOptionItem reads
 * LocalAkiTVTransparentControls to choose between a branded row with items spread to its ends and
 * a transparent row with items centred.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVProviderModal
import com.norronix.app.ui.components.LocalAkiTVTransparentControls
import com.norronix.app.ui.components.akiTVActionFocus

// The players' shared controls, used by the VOD and the live player alike.

@Composable
fun VODFocusButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isCircular: Boolean = false,
    transparent: Boolean = false,
    label: String? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Caller modifiers come first, then TV focus handling, a 44 dp minimum target, and a content
    // description only when a label is given.
    val finalModifier = modifier
        .akiTVActionFocus()
        .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)

    // brandedSurface is the inverse of transparent, so transparent buttons draw no branded
    // background. The shape is a circle when isCircular is set, otherwise 12 dp rounded corners.
    AkiTVFocusWrapper(
        onClick = onClick,
        enabled = enabled,
        brandedSurface = !transparent,
        modifier = finalModifier,
        shape = if (isCircular) CircleShape else RoundedCornerShape(12.dp),
    ) {
        // Only transparent buttons fill the wrapper before the 10 dp padding. Otherwise the Box
        // wraps its content, so a 24 dp default Icon plus 10 dp on each side comes to 44 dp,
        // exactly the minimum target.
        Box(
            modifier = (if (transparent) Modifier.fillMaxSize() else Modifier).padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * onClose serves both as the modal's own dismiss and as the Close button's click, so either path
 * closes the overlay the same way.
 */
@Composable
fun AkiPlayerOverlay(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // The same requester is attached to the Close button, so firstFocus passed to the modal refers
    // to that button.
    val firstFocus = remember { FocusRequester() }
    // The modal receives the requester as initialFocus, which lets it move focus onto Close when
    // it opens.
    AkiTVProviderModal(
        onDismiss = onClose,
        initialFocus = firstFocus,
    ) {
        // widthIn(max = 520.dp) runs first, so the 85% is taken from at most 520 dp. A 960 dp wide
        // space gives a 442 dp panel, and a 400 dp one gives 340 dp. The height is 92% of what is
        // available.
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(0.85f).fillMaxHeight(0.92f),
            shape = RoundedCornerShape(24.dp),
            color = AkiTVFocusStyle.surface,
        ) {
            // The column fills the panel inside 24 dp of padding, and caller content starts below
            // the header.
            Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                // SpaceBetween keeps the title at the start and pushes Close to the far end of the
                // row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    VODFocusButton(
                        onClick = onClose,
                        modifier = Modifier.focusRequester(firstFocus),
                        isCircular = true,
                        label = "Close",
                    ) {
                        // The icon has no description of its own, because the button's "Close"
                        // label already supplies one.
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }
                // A 16 dp gap separates the header from the content, and this column adds no
                // scrolling of its own.
                Spacer(modifier = Modifier.height(16.dp))
                content()
            }
        }
    }
}

/**
 * A full-width option at least 48 dp tall, showing a label and, when selected, a cyan check mark,
 * and marked selected for accessibility.
 */
@Composable
fun OverlayOptionItem(
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Transparent controls drop the background and center the label and check mark. Otherwise they
    // are spread to the row's ends.
    val showBackground = !LocalAkiTVTransparentControls.current
    // fillMaxWidth and heightIn come before akiTVActionFocus, so the focus handling applies to the
    // full-size row.
    AkiTVFocusWrapper(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .akiTVActionFocus()
            .semantics { selected = isSelected },
        shape = RoundedCornerShape(8.dp),
        focusedScale = 1.02f,
        brandedSurface = showBackground,
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (LocalAkiTVTransparentControls.current) {
                Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
            } else {
                Arrangement.SpaceBetween
            }
        ) {
            // Focus takes priority over selection for the label: white when focused, cyan when
            // selected, otherwise 70% white. So a focused, selected item shows a white label
            // beside a cyan check, and either state makes the label bold.
            Text(
                text = label,
                color = if (focused) Color.White else if (isSelected) AkiTVFocusStyle.cyan else Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Medium,
                textAlign = if (LocalAkiTVTransparentControls.current) TextAlign.Center else TextAlign.Start,
            )
            // An unselected row shows only its label. In the spread-out layout the label then sits
            // alone at the start.
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AkiTVFocusStyle.cyan
                )
            }
        }
    }
}

