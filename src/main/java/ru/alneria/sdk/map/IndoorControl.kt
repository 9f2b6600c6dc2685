/*
 * A map control that lists a building's levels top-down in a scrollable column and lets the user
 * choose the active one. attachToMap creates an IndoorControlModel and subscribes to its channels:
 * new level names rebuild the rows through updateLevels, and new active indices go to
 * updateActiveLevel for highlighting and scrolling. Tapping a row writes its index back to the
 * model. Row position j maps to level index childCount - 1 - j. detachFromMap closes everything
 * collected in closeables and clears the model, so taps and mark updates do nothing until the next
 * attach.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import kotlin.math.max
import kotlin.math.min
import ru.alneria.sdk.LevelId
import ru.alneria.sdk.R
import ru.alneria.sdk.ui.dp
import ru.alneria.sdk.ui.layoutParams

/**
 * Indoor controls, which allows to manipulate current level on the map
 */
@Suppress("unused")
open class IndoorControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr) {

    private var model: IndoorControlModel? = null
    private val closeables: MutableList<AutoCloseable> = mutableListOf()
    private val control: View
    private val scrollView: ScrollView
    private val levelsContainer: ViewGroup
    private val topFade: View
    private val bottomFade: View

    /**
     * Row height in dp; it is passed to layoutParams and converted with dp() for the scroll
     * arithmetic.
     */
    private val elementHeight = 40

    /**
     * Set of levels that need to be marked
     */
    var markedLevels: Set<LevelId> = emptySet()
        set(value) {
            // Equal sets skip both the model write and the mark refresh.
            if (field == value) {
                return
            }
            field = value
            // When no map is attached, the value is only stored; attachToMap passes it to the new
            // model.
            model?.markedLevels = value
            updateMarks()
        }

    init {
        inflate(context, R.layout.dgis_indoor_control, this)
        control = findViewById<View>(R.id.dgisIndoorControl).apply {
            clipToOutline = true
        }
        scrollView = findViewById(R.id.dgisIndoorControlScrollView)
        levelsContainer = findViewById(R.id.dgisIndoorControlLevelsContainer)
        topFade = findViewById<View>(R.id.dgisIndoorControlTopFade).apply {
            alpha = 0f
        }
        bottomFade = findViewById<View>(R.id.dgisIndoorControlBottomFade).apply {
            alpha = 0f
        }

        // Fade alphas depend on both scroll offset and measured heights, so scroll changes and
        // layout passes both recompute them.
        scrollView.viewTreeObserver.addOnScrollChangedListener { updateFade() }
        scrollView.viewTreeObserver.addOnGlobalLayoutListener { updateFade() }

        // Starting with no names hides the control until the model reports levels.
        updateLevels(emptyList())
    }

    private fun highlightLevel(levelIndex: Int?) {
        var i = 0
        for (j in 0 until levelsContainer.childCount) {
            val levelView = levelsContainer.getChildAt(j) as? IndoorControlLevelView ?: continue
            // Position is converted to a level index counted from the bottom; with 4 levels the
            // first row is index 3.
            val isActive = levelIndex != null && levelsContainer.childCount - 1 - i == levelIndex
            levelView.setIsActive(isActive)
            ++i
        }
    }

    private fun scrollToShowLevel(levelIndex: Int) {
        val levelCount = levelsContainer.childCount
        // Five rows are treated as the visible window, so lists of five or fewer never scroll.
        if (levelCount <= 5) {
            return
        }
        val elementHeightPx = context.dp(elementHeight)
        val maxScrollY = (levelCount - 5) * elementHeightPx
        val selectedLevelY = (levelCount - 1 - levelIndex) * elementHeightPx
        // The selected row is kept at least one row below the top edge and at most three rows
        // down; with 8 levels and level 0 at scrollY 0, selectedLevelY is 7h, which exceeds 3h, so
        // scrollY becomes min(3h, 4h) = 3h.
        if (selectedLevelY - scrollView.scrollY < elementHeightPx) {
            scrollView.scrollY = max(0, selectedLevelY - elementHeightPx)
        }
        val paddingTop = 3 * elementHeightPx
        if (selectedLevelY - scrollView.scrollY > paddingTop) {
            scrollView.scrollY = min(maxScrollY, selectedLevelY - paddingTop)
        }
    }

    private fun updateActiveLevel(levelIndex: Int?) {
        highlightLevel(levelIndex)
        if (levelIndex != null) {
            scrollToShowLevel(levelIndex)
        }
    }

    private fun updateFade() {
        val scrollY = scrollView.scrollY
        // The scroll view's single child is the full list, and its overflow beyond the viewport
        // gives the distance still scrollable below.
        val fullContainerHeight = (scrollView.getChildAt(0)).height
        val visibleContainerHeight = scrollView.height
        val overflowHeight = fullContainerHeight - visibleContainerHeight
        val scrollBottom = overflowHeight - scrollView.scrollY
        // Alpha rises with hidden content up to the fade view's height; a scroll of 20px under a
        // 40px fade gives 0.5.
        topFade.alpha = min(
            max(0f, scrollY.toFloat() / topFade.height),
            1f
        )
        bottomFade.alpha = min(
            max(0f, scrollBottom.toFloat() / bottomFade.height),
            1f
        )
    }

    private fun updateLevels(levelNames: List<String>) {
        levelsContainer.removeAllViews()
        // A rebuilt list starts from the top, before any re-scroll to the active level.
        scrollView.scrollY = 0

        control.visibility = if (levelNames.isEmpty()) View.GONE else View.VISIBLE

        // The highest level is shown first, so views go in reverse order of level indices
        levelNames.reversed().forEachIndexed { i, levelName ->
            val levelView = IndoorControlLevelView(context)
            levelView.levelName = levelName
            levelView.layoutParams = layoutParams(
                levelView.context,
                FrameLayout.LayoutParams.MATCH_PARENT,
                elementHeight
            )
            levelView.setOnClickListener {
                // Converts the reversed position back to the model's index, e.g. row 0 of 4 sets
                // index 3.
                model?.activeLevelIndex = (levelNames.size - 1 - i).toLong()
            }
            levelsContainer.addView(levelView)
        }

        val activeLevelIndex = model?.activeLevelIndex?.toInt()
        highlightLevel(activeLevelIndex)
        // The scroll is posted rather than run immediately, and it uses the index captured at
        // rebuild time.
        post {
            if (activeLevelIndex != null) {
                scrollToShowLevel(activeLevelIndex)
            }
        }

        updateMarks()
    }

    private fun updateMarks() {
        val model = model ?: return
        var i = 0
        for (j in 0 until levelsContainer.childCount) {
            val levelView = levelsContainer.getChildAt(j) as? IndoorControlLevelView ?: continue
            val isMarked = model.isLevelMarked((levelsContainer.childCount - 1 - i).toLong())
            levelView.setIsMarked(isMarked)
            ++i
        }
    }

    override fun attachToMap(map: Map) {
        val indoorManager = map.indoorManager
        val model = IndoorControlModel(map)
        closeables.add(model)
        closeables.add(model.levelNamesChannel.connect { updateLevels(it) })
        closeables.add(model.activeLevelIndexChannel.connect { updateActiveLevel(it?.toInt()) })
        this.model = model
        // Levels assigned before attachment are passed to the new model, then the rows are
        // refreshed to match.
        model.markedLevels = markedLevels
        updateMarks()
        closeables.add(indoorManager)
    }

    override fun detachFromMap(map: Map) {
        closeables.forEach { it.close() }
        closeables.clear()
        model = null
    }
}
