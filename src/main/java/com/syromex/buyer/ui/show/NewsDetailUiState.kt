package com.syromex.buyer.ui.show

import com.syromex.buyer.data.repository.NewsArticle

data class NewsDetailUiState(
    val isLoading: Boolean = true,
    val article: NewsArticle? = null,
    val errorMessage: String? = null,
)
