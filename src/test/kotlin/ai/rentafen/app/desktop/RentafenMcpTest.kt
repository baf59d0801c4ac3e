/*
 * Feeds the MCP server a fixed script of JSON-RPC lines on a byte stream and parses each non-blank
 * output line as one JSON reply. It checks the replies' ids, the server name, the tool list, the
 * error for an unknown tool, and a refused link reported as tool output.
 */
package ai.rentafen.app.desktop

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** M6: the stdio MCP server answers initialize, tools/list and tools/call, one JSON message a line. */
class RentafenMcpTest {
    @Test
    fun answersInitializeListAndCalls() {
        val home = kotlin.io.path.createTempDirectory("rentafen-mcp-test").toFile()
        // Five messages, but the notification has no id and gets no reply, so four replies are
        // expected.
        val input = listOf(
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2024-11-05"}}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""",
            """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"no_such_tool","arguments":{}}}""",
            """{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"open_pair_link","arguments":{"link":"not a link"}}}""",
        ).joinToString("\n")
        val out = ByteArrayOutputStream()
        // System.out is put back in finally, whatever serve does with it, so later tests still
        // print.
        val stdout = System.out
        try {
            RentafenMcp(home).serve(input.byteInputStream(), PrintStream(out, true))
        } finally {
            System.setOut(stdout)
        }
        val lines = out.toString().lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
        // Replies come back in request order with ids 1 to 4.
        assertEquals(listOf("1", "2", "3", "4"), lines.map { it["id"]!!.jsonPrimitive.content })
        assertEquals("rentafen", lines[0]["result"]!!.jsonObject["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        val tools = lines[1]["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertTrue("open_pair_link" in tools && "get_state" in tools && "esign" in tools, "$tools")
        // -32602 is JSON-RPC's invalid-params code; an unknown tool name is answered with it as an
        // error.
        assertEquals(-32602, lines[2]["error"]!!.jsonObject["code"]!!.jsonPrimitive.content.toInt())
        val text = lines[3]["result"]!!.jsonObject["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content
        // A bad link is not a protocol error: it is a normal result whose text carries the
        // signed-out state and the refusal.
        assertTrue("signed_out" in text && "not a Rentafen sign-in link" in text, text)
    }
}
