package com.meltetec.ids.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.meltetec.ids.BatchFragment
import com.meltetec.ids.LogFragment

class BatchPagerAdapter(fm: FragmentManager,
                        lifecycle: Lifecycle,
                        private var numberOfTabs: Int,
                        private val batchExtra: String,
                        private val manufacturingOrderExtra: Int) :
    FragmentStateAdapter(fm, lifecycle) {

    /**
     * Both fragments are built once here, and createFragment hands back these same instances.
     */
    val batchFragment = BatchFragment.newInstance(batchExtra)
    val logFragment = LogFragment.newInstance(manufacturingOrderExtra)

    override fun createFragment(position: Int): Fragment {
        // Every position except 1 maps to the batch fragment.
        return if (position == 1) logFragment
        else batchFragment
    }

    override fun getItemCount(): Int {
        return numberOfTabs
    }

    /**
     * Unlike createFragment, this returns null for positions above 1.
     */
    fun getItem(position: Int): Fragment? {
        return when (position) {
            0 -> batchFragment
            1 -> logFragment
            else -> null
        }
    }
}
