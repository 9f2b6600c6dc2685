/*
 * Gives the pager a fixed page count and builds each page from its position alone, so every page
 * takes its content from the one provider passed at construction.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.ui.guideimage.GuideImageFragment
import com.zenrenix.taxophone.ui.guides.GuidesScreen

/**
 * Pages of the guides pager: one GuideImageFragment per guide entry, all filled by the same
 * content provider.
 */
class GuidesPagerAdapter(
    loader: GuidesScreen.GuideContentView,
    fragmentManager: FragmentManager,
    private val items: Int
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    init {
        // The provider is set statically on GuideImageFragment, so the latest adapter created
        // replaces it for all pages.
        GuideImageFragment.setContentProvider(loader)
    }

    override fun getCount(): Int = items

    override fun getItem(position: Int): Fragment = GuideImageFragment.newInstance(position)
}
