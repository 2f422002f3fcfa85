package com.meltetec.ids.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.meltetec.ids.BatchFragment
import com.meltetec.ids.LogFragment

class BatchPagerAdapter(private val fm: FragmentManager,
                        lifecycle: Lifecycle,
                        private var numberOfTabs: Int,
                        private val batchExtra: String,
                        private val manufacturingOrderExtra: Int) :
    FragmentStateAdapter(fm, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        // Every position except 1 maps to the batch fragment. Each call builds a new one, since
        // the pager asks again for a page that it has dropped.
        return if (position == 1) LogFragment.newInstance(manufacturingOrderExtra)
        else BatchFragment.newInstance(batchExtra)
    }

    override fun getItemCount(): Int {
        return numberOfTabs
    }

    /**
     * The page shown at this position, also one that the FragmentManager restored after the
     * activity was recreated: the pager adds each page under the tag "f" + its position. Null for
     * positions above 1.
     */
    fun getItem(position: Int): Fragment? {
        return fm.findFragmentByTag("f$position")
    }
}
