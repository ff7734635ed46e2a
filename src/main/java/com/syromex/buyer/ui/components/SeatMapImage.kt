/*
 * Renders seat-map SVG text as an image by wrapping its bytes in a Coil request that is tied to
 * the SVG decoder.
 */
package com.syromex.buyer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import java.nio.ByteBuffer

/** Draws an SVG document given as text (a venue's seat map) through Coil's SVG decoder. */
@Composable
fun SeatMapImage(
    svg: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // Keyed on svg, so the request is rebuilt only when the markup changes, not on every
    // recomposition.
    val request = remember(svg) {
        // toByteArray encodes as UTF-8. Setting the decoder factory on the request makes SVG
        // decoding independent of the decoders registered on the ImageLoader.
        ImageRequest.Builder(context)
            .data(ByteBuffer.wrap(svg.toByteArray()))
            .decoderFactory(SvgDecoder.Factory())
            .build()
    }
    AsyncImage(model = request, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}
