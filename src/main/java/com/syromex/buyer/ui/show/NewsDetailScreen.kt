/*
 * Shows one news article as a Compose screen: a top bar, then a loading spinner, an error message
 * with a retry button, or the article itself. NewsDetailScreen gets a NewsDetailViewModel for the
 * given id or slug and observes its uiState. It hands a loaded article to NewsArticleBody, which
 * lays out the cover, title, date, content blocks and related items in one LazyColumn. Every
 * remote picture goes through OptionalRemoteImage, which draws nothing for a blank URL and nothing
 * until loading succeeds. Tapping a related item passes that item's idOrSlug to onOpenNews.
 */
package com.syromex.buyer.ui.show

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.data.remote.RemoteImage
import com.syromex.buyer.data.repository.NewsArticle
import com.syromex.buyer.data.repository.NewsContentBlock
import com.syromex.buyer.data.repository.ShowNewsItem
import com.syromex.buyer.ui.theme.BrandColors

@Composable
fun NewsDetailScreen(
    idOrSlug: String,
    onBack: () -> Unit,
    onOpenNews: (String) -> Unit
) {
    // The cast throws ClassCastException if the application object is not a BuyerApplication.
    val app = LocalContext.current.applicationContext as BuyerApplication
    // Keying by idOrSlug gives each article its own ViewModel in the store, so opening a related
    // article from here loads that article instead of reusing the first screen's ViewModel.
    val vm = viewModel<NewsDetailViewModel>(
        key = "news-$idOrSlug",
        factory = NewsDetailViewModelFactory(app.showDetailRepository, idOrSlug)
    )
    // uiState is a delegated property, so each new state emission recomposes this screen.
    val uiState by vm.uiState.collectAsState()

    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F4FB))
    ) {
        // Until an article has loaded, the bar shows a fixed fallback title.
        val title = uiState.article?.title ?: "最新消息"
        ShowTopBar(title = title, onBack = onBack)
        // The branches are checked in order, so loading wins even when an article is already
        // present. An error is shown only when there is no article. If none match, only the top
        // bar is drawn.
        when {
            uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandColors.Purple, strokeWidth = 3.dp)
            }
            uiState.errorMessage != null && uiState.article == null -> Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(uiState.errorMessage ?: "", color = BrandColors.TextSecondary)
                TextButton(onClick = vm::refresh) { Text("重试") }
            }
            // The !! is needed because a delegated property is not smart-cast after the null
            // check.
            uiState.article != null -> NewsArticleBody(uiState.article!!, onOpenNews)
        }
    }
}

@Composable
private fun NewsArticleBody(article: NewsArticle, onOpenNews: (String) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        // The cover row is added only for a non-blank URL, so a missing cover leaves no empty
        // 210dp gap.
        if (!article.coverUrl.isNullOrBlank()) {
            item {
                OptionalRemoteImage(
                    imageUrl = article.coverUrl,
                    contentDescription = article.title,
                    modifier = Modifier.fillMaxWidth().height(210.dp)
                )
            }
        }
        item {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                Text(
                    article.title,
                    color = BrandColors.TextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )
                // If formatLongDate returns blank, the first ten characters of the raw publishedAt
                // string are shown instead.
                if (article.publishedAt.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        ShowText.formatLongDate(article.publishedAt).ifBlank { article.publishedAt.take(10) },
                        color = BrandColors.TextSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
        // Blocks are added by index with no item keys, so rows are matched by position.
        items(article.blocks.size) { index ->
            NewsBlock(article.blocks[index])
        }
        if (article.related.isNotEmpty()) {
            item {
                Text(
                    "更多最新消息",
                    color = BrandColors.TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)
                )
            }
            // Each row's click sends the idOrSlug of the related item at that index.
            items(article.related.size) { index ->
                RelatedNewsRow(article.related[index]) { onOpenNews(article.related[index].idOrSlug) }
            }
        }
    }
}

@Composable
private fun NewsBlock(block: NewsContentBlock) {
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
        // A block is drawn as a picture only when its type is "image" and its URL is non-blank.
        // Any other block, including an image block with no URL, falls to the text branch and
        // shows nothing if its text is blank.
        if (block.type == "image" && !block.imageUrl.isNullOrBlank()) {
            OptionalRemoteImage(
                imageUrl = block.imageUrl,
                contentDescription = block.caption.takeIf { it.isNotBlank() },
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))
            )
            if (block.caption.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(block.caption, color = BrandColors.TextSecondary, fontSize = 12.sp)
            }
        } else if (block.text.isNotBlank()) {
            // Turning CRLF into LF means Windows-style line endings produce one line break each.
            Text(
                block.text.replace("\r\n", "\n"),
                color = BrandColors.TextPrimary,
                fontSize = 15.sp,
                lineHeight = 26.sp
            )
        }
    }
}

@Composable
private fun RelatedNewsRow(item: ShowNewsItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For a blank cover URL, NewsThumb draws nothing, including its end padding, so the title
        // starts at the row's left padding.
        NewsThumb(item.coverUrl, item.title)
        Text(
            item.title,
            color = BrandColors.TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun NewsThumb(imageUrl: String?, title: String) {
    // Padding is applied before size, so the thumbnail takes 98dp of width: an 86dp picture plus a
    // 12dp gap.
    OptionalRemoteImage(
        imageUrl = imageUrl,
        contentDescription = title,
        modifier = Modifier.padding(end = 12.dp).size(86.dp).clip(RoundedCornerShape(10.dp))
    )
}

@Composable
private fun OptionalRemoteImage(imageUrl: String?, contentDescription: String?, modifier: Modifier) {
    // Returning here emits no composable, so the caller's modifier takes no space at all.
    if (imageUrl.isNullOrBlank()) return
    val context = LocalContext.current
    SubcomposeAsyncImage(
        model = RemoteImage.request(context, imageUrl),
        contentDescription = contentDescription,
        contentScale = ContentScale.Crop
    ) {
        // Only show the image once it has loaded; nothing is drawn while loading or on error.
        if (painter.state is AsyncImagePainter.State.Success) {
            // The caller's modifier is applied only to the loaded content. While loading or after
            // an error the image has no set size, clip or padding, and layout shifts once the
            // picture arrives.
            SubcomposeAsyncImageContent(modifier = modifier)
        }
    }
}
