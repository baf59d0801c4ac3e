/*
 * Covers the agent conversation, rating a reply, questions to an operator and the help sheet, all
 * through AppUnderTest. Each test signs in and calls suspend engine actions that return the new
 * AppState. It then checks the agent items, their cards, and what the fake server stored.
 * lastReply asserts that the newest agent item is a Reply and returns it.
 */
package ai.rentafen.app

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A4 agent conversation, A5 rate an answer, A15 ask the operator, A16 help sheet. */
class ConversationTest {
    private fun AppState.lastReply() = assertIs<AgentItem.Reply>(agent.last())

    @Test
    fun `A4 a message streams a reply with its card and is stored on the trip`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            val st = app.engine.send("What would a bigger jet cost?")
            // After a send, the user's words are the item before last and the reply is the last
            // one.
            assertEquals(AgentItem.User("What would a bigger jet cost?"), st.agent[st.agent.size - 2])
            val reply = st.lastReply()
            // A finished reply is no longer live and is not an error.
            assertTrue(reply.text.startsWith("Recent quotes for this route") && !reply.live && !reply.error)
            assertEquals(listOf("estimate"), reply.cards.map { it.kind })
            // The fields the estimate card draws: the range, its currency and a bar a category.
            val est = reply.cards.single().data
            // The values are compared by their JSON text, so the currency keeps its quotes, and
            // the categories array has 3 entries.
            assertEquals(listOf("14200", "31800", "\"GBP\"", "3"), listOf(est["price_low"], est["price_high"], est["currency"], est.arr("categories").size).map { it.toString() })
            assertTrue(st.sheetOpen && !st.thinking && st.conversationId != null)
            // The messages the server stored for the trip include the one just sent.
            val stored = app.engine.loadMessages().messages.orEmpty().map { it.text }
            assertTrue("What would a bigger jet cost?" in stored, stored.toString())
            // The change card's line.
            assertTrue(app.engine.send("Can I change my return?").lastReply().cards.single().data.str("line")!!.startsWith("Return leg: "))
        }
    }

    @Test
    fun `A4 a chip sends its words, blank and overlong messages are not sent`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            // The rollout's chips, trimmed, the blank and the overlong one dropped.
            val chips = app.engine.state.value.shownChips
            // Chips are (id, words) pairs, in the order the rollout gives.
            assertEquals(listOf("airport_time" to "When should I be at the airport?", "chip" to "Where is my driver?"), chips)
            // viaChip passes the chip's id along with its words.
            val reply = app.engine.send(chips[0].second, viaChip = chips[0].first).lastReply()
            assertTrue(reply.text.startsWith("Plan to arrive") && reply.cards.single().kind == "trip")
            val turns = app.engine.state.value.agent.size
            // A blank message adds no turn.
            assertEquals(turns, app.engine.send("   ").agent.size)
            // 4,001 characters, one over the limit, is refused with lastError and adds no turn.
            val long = app.engine.send("x".repeat(4_001))
            assertEquals("That is too long for one message (4,000 characters at most).", long.lastError)
            assertEquals(turns, long.agent.size)
        }
    }

    @Test
    fun `A4 a turn after the session ended signs out with the notice`() = runBlocking {
        // A shared store lets a second engine restore the very same session.
        val store = MemorySessionStore()
        AppUnderTest(store).use { app ->
            app.signedIn()
            // The same session, ended elsewhere.
            val other = RentafenEngine(OkHttpRentafenApi(app.srv.base), store, app.scope, "desktop", { 0L })
            other.restore()
            // Signing out from the other engine ends the session on the server.
            other.signOut()
            val st = app.engine.send("Hello")
            // The first engine's next turn finds the session gone and signs out with
            // SESSION_ENDED.
            assertEquals(SESSION_ENDED, st.signInError)
            assertEquals(Phase.SIGNED_OUT, st.phase)
        }
    }

    @Test
    fun `A5 an answer is rated, a low rating asks for a comment`() = runBlocking {
        AppUnderTest().use { app ->
            app.signedIn()
            app.engine.send("Hello")
            // A finished reply opens a rating for its turn.
            val turn = app.engine.state.value.rating!!.turnId
            // Two stars counts as low, so a comment is asked for.
            val r = app.engine.rateReply(2).rating!!
            assertTrue(r.stars == 2 && r.askComment && !r.saving)
            // An empty comment is not sent.
            app.engine.rateComment("  ")
            // The blank comment sent nothing more; the one stored rating is the star rating.
            assertEquals(1, app.srv.ratings.size)
            assertEquals(RatingNote.THANKS, app.engine.rateComment("Too vague").rating?.note)
            // The comment is stored with its turn and its stars.
            assertEquals(Triple(turn, 2, "Too vague"), app.srv.ratings.last())
            // markHelpful sets helpful on the same rating.
            assertTrue(app.engine.markHelpful().rating!!.helpful)
        }
    }

    @Test
    fun `A15 a question about an option goes to its operator once`() = runBlocking {
        AppUnderTest().use { app ->
            app.fake("/__fake/stage?s=options")
            app.signedIn()
            // An option id the trip does not have is refused with false.
            assertFalse(app.engine.startAskOperator("no-such-option"))
            val option = app.engine.state.value.tripOptions!!.options.first().id
            assertTrue(app.engine.startAskOperator(option))
            // While asking the operator, the next message goes to that option's operator.
            app.engine.send("Can I bring my dog?")
            assertTrue(app.engine.state.value.lastReply().text.startsWith("That is one for the operator"))
            assertEquals("Can I bring my dog?", app.engine.state.value.operatorQuestions?.latest(option)?.question)
            // The same question again is not sent twice; the reply says it is already with the
            // operator.
            app.engine.send("Can I bring my dog?")
            assertTrue(app.engine.state.value.lastReply().text.startsWith("That question is already with the operator"))
        }
    }

    @Test
    fun `A16 message the team from the help sheet`() = runBlocking {
        AppUnderTest().use { app ->
            val trip = app.signedIn().engine.state.value.homeTrip!!.id
            // open returns Open for a trip the user has.
            assertIs<HelpState.Open>(app.engine.help.open(trip))
            // Messaging the team closes the sheet and sends ACCOUNT_TEAM_ROW as a user turn.
            app.engine.help.messageTeam()
            assertEquals(HelpState.Closed, app.engine.help.state.value)
            val st = app.engine.state.value
            assertEquals(AgentItem.User(ACCOUNT_TEAM_ROW), st.agent[st.agent.size - 2])
            // The reply to it carries a single escalate card.
            assertEquals(listOf("escalate"), st.lastReply().cards.map { it.kind })
        }
    }
}
