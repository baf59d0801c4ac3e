/*
 * Covers the home trip canvas, the trip switcher and filter, starting a new trip, and flight
 * status. Tests sign in through AppUnderTest and sometimes set the fake server's stage first.
 * Engine calls that reload in the background are followed by app.until, which waits for a state
 * matching its predicate. Calls that finish before they return are asserted at once.
 */
package ai.rentafen.app

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A3 trips, A7 flight status. */
class TripsTest {
    @Test
    fun `A3 the no-trip home offers chips and a quote request opens the trip`() = runBlocking {
        AppUnderTest().use { app ->
            val st = app.signedIn(noTrip = true).engine.state.value
            assertEquals("no_trip_home", st.screen)
            assertTrue(st.shownChips.isNotEmpty())
            app.engine.send("Yes, start the enquiry for two on Friday 4 December")
            // Sending the enquiry makes the fake create a trip. The reload is awaited until the
            // home is no longer the no-trip one.
            val home = app.until { !it.noTrip }
            assertEquals(app.srv.newTripId, home.homeTrip?.id)
        }
    }

    @Test
    fun `A3 the trip canvas has its trip, journey and turn line`() = runBlocking {
        AppUnderTest().use { app ->
            app.fake("/__fake/stage?s=booked")
            val st = app.signedIn().engine.state.value
            val trip = assertNotNull(st.homeTrip)
            // Only the first word of the destination name is compared.
            assertEquals("Nice", trip.destinationName?.substringBefore(' '))
            assertEquals("booked", st.homeJourney?.stage)
            assertEquals(trip.id, st.timeline?.tripId)
            assertTrue(st.timeline!!.steps.isNotEmpty())
        }
    }

    @Test
    fun `A3 the switcher moves to the other trip and reloads it`() = runBlocking {
        AppUnderTest().use { app ->
            app.srv.setSecondTripStage("booked")
            val st = app.signedIn().engine.state.value
            assertEquals(2, st.trips.size)
            val other = st.trips.first { it.id != st.homeTrip?.id }.id
            app.engine.selectTrip(other)
            // Selecting a trip reloads it in the background; the wait ends once a timeline is
            // present, which must belong to the chosen trip.
            assertEquals(other, app.until { it.timeline != null }.timeline?.tripId)
            assertEquals(other, app.engine.state.value.homeTrip?.id)
        }
    }

    @Test
    fun `A3 the wide rail's filter parts past trips from upcoming ones`() = runBlocking {
        AppUnderTest().use { app ->
            app.srv.setSecondTripStage("closed")
            val e = app.signedIn().engine
            val all = e.tripsShown().map { it.id }
            assertEquals(2, all.size)
            e.setTripFilter(TripFilter.PAST)
            // PAST shows only the closed trip, the fake's newTripId, and UPCOMING shows the rest.
            assertEquals(listOf(app.srv.newTripId), e.tripsShown().map { it.id })
            e.setTripFilter(TripFilter.UPCOMING)
            assertEquals(all - app.srv.newTripId, e.tripsShown().map { it.id })
        }
    }

    @Test
    fun `A3 a new trip is asked for in its own conversation`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            // A message is sent first so the new-trip screen can be shown to start with an empty
            // conversation.
            app.engine.send("Hello")
            app.engine.startNewTrip()
            assertEquals("new_trip", app.engine.state.value.screen)
            assertTrue(app.engine.state.value.agent.isEmpty())
            app.engine.send("Please start an enquiry to Geneva for two")
            val st = app.engine.state.value
            assertEquals(app.srv.newTripId, st.homeTrip?.id)
            // The enquiry adds a trip, so the account now has two and the new one is home.
            assertEquals(2, st.trips.size)
        }
    }

    @Test
    fun `A7 flight status shows the timeline, brief and disruption notice`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            // "both" makes the fake's flight day carry a brief and a disruption.
            app.fake("/__fake/flightday?s=both")
            app.engine.openFlightStatusAsync()
            // The status opens in the background; the wait ends once the timeline has a brief.
            val st = app.until { it.timeline?.brief != null }
            assertEquals("flight_status", st.screen)
            assertNotNull(st.timeline?.disruption)
            app.engine.closeFlightStatus()
            // Closing flight status returns to the trip-documents screen.
            assertEquals("trip_documents", app.engine.state.value.screen)
        }
    }
}
