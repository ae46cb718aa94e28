/*
 * Orders SIM entries by slot index for display.
 */
package com.peltenex.whatsappapi.ui

import com.peltenex.whatsappapi.SimHelper
import kotlin.comparisons.compareValues

/** Sorts SIM entries by slot index. */
class SimSlotComparator : Comparator<SimHelper.SimData> {
    /**
     * compareValues sorts a null slot index before any non-null one.
     */
    override fun compare(a: SimHelper.SimData, b: SimHelper.SimData) =
        compareValues(a.slotIndex, b.slotIndex)
}
