package ai.rentafen.app

import java.util.Comparator

/** Orders trips by the row rank of their journey. */
internal class TripRowComparator(
    private val st: AppState
) : Comparator<TripView> {
    override fun compare(a: TripView, b: TripView): Int {
        val ra = tripRowRank(st.journeys[a.id])
        val rb = tripRowRank(st.journeys[b.id])
        // Equal ranks give 0, so a stable sort keeps those trips in input order.
        return compareValues(ra, rb)
    }
}
