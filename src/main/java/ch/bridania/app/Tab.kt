/*
 * Lists the app's native tabs in declaration order, each pairing a key with its label and icon
 * resources.
 */
package ch.bridania.app

// Native bottom-nav tabs; `bar = false` keeps a tab out of the bottom bar.
enum class Tab(val key: String, val label: Int, val icon: Int, val web: Boolean = false, val ownerOnly: Boolean = false, val bar: Boolean = true) {
    HOME("home", R.string.tab_home, R.drawable.ic_tab_home),
    AGENDA("agenda", R.string.tab_agenda, R.drawable.ic_tab_agenda),
    BP("bp", R.string.tab_bp, R.drawable.ic_tab_bp),
    LABS("labs", R.string.tab_labs, R.drawable.ic_tab_labs),
    /**
     * HEALTH and DIET stay out of the bottom bar; no entry here sets web or ownerOnly.
     */
    HEALTH("health", R.string.tab_health, R.drawable.ic_tab_health, bar = false),
    DIET("diet", R.string.diet_title, R.drawable.ic_food, bar = false),
    CARDS("cards", R.string.cards_short, R.drawable.ic_tab_cards),
    /**
     * CREDIT reuses the settings icon.
     */
    CREDIT("credit", R.string.tab_credit, R.drawable.ic_tab_settings),
}
