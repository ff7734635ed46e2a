/*
 * Supplies a fixed list of four home categories, and maps a category title back to its action by
 * exact string match.
 */
package com.syromex.buyer.ui.home

object HomeMockData {
    private val categories = listOf(
        HomeCategory(
            title = "演唱會",
            iconName = "mic"
        ),
        HomeCategory(
            title = "場館",
            iconName = "venue"
        ),
        HomeCategory(
            title = "立即求票",
            iconName = "request"
        ),
        HomeCategory(
            title = "popup",
            iconName = "popup"
        )
    )

    fun getCategories(): List<HomeCategory> {
        return categories
    }

    /**
     * Any title not listed here falls to CONCERTS, including the first category's title. A title
     * edited in only one place silently routes to concerts.
     */
    fun actionOf(title: String): HomeCategoryAction {
        return when (title) {
            "場館" -> HomeCategoryAction.VENUES
            "立即求票" -> HomeCategoryAction.REQUEST_TICKET
            "popup" -> HomeCategoryAction.POPUP
            else -> HomeCategoryAction.CONCERTS
        }
    }
}
