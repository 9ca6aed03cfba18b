/*
 * Checks the rules for parsing server-sent events and for invite and device-approval links, using
 * literal inputs. The parse helper passes each line to one EventSseParser through accept and then
 * calls finish. Because finish comes last, a message still pending with no closing blank line is
 * also collected.
 */
package app.obdador.vcardr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class EventLinkRulesTest {
    /**
     * This token is 43 characters long, which is the unpadded base64url length of 32 bytes (32 × 4
     * / 3, rounded up). The third test expects a token one character longer or one shorter to be
     * refused.
     */
    private val token = "A".repeat(42) + "E"
    private val hosts = setOf("invite.example", "127.0.0.1")

    private fun parse(vararg lines: String, parser: EventSseParser = EventSseParser()) =
        lines.mapNotNull { parser.accept(it) } + listOfNotNull(parser.finish())

    @Test
    fun sseLinesDispatchOnABlankLineAndAtTheEnd() {
        // Only one space after the colon is dropped, so the joined data keeps " }". The keep-alive
        // comment, the retry line and the ping that has no data produce no message.
        assertEquals(
            listOf(EventStreamMessage("7", "progress", "{\n }"), EventStreamMessage(null, "message", "x")),
            parse(": keep-alive", "", "id: 7", "event: progress", "data:{", "data:  }", "retry: 5", "", "event: ping", "", "data: x"),
        )
    }

    @Test
    fun sseLimitsRejectTheStream() {
        // With a limit of 8, the joined data "12345\n123" is 9 characters long and is refused.
        listOf(
            { parse("data: 12345", "data: 123", parser = EventSseParser(8)) },
            { parse(":" + "x".repeat(137), parser = EventSseParser(8)) },
            { parse(*Array(129) { "event: e" }) },
            { parse("id: 1 2") },
        ).forEach { assertEquals("INVALID_EVENT_STREAM", assertThrows(EventServiceException::class.java) { it() }.code) }
    }

    @Test
    fun inviteAndDeviceApprovalLinksNeedHttpsOnAnAllowedHostWithA32ByteToken() {
        assertEquals(token, EventInviteLink.parse("https://127.0.0.1/invite/$token/", hosts)?.token)
        listOf("https://127.0.0.1/invite/$token", "https://INVITE.example/devices/link/$token/approval").forEach {
            assertEquals(it, EventScreenDeepLink.parse(it, hosts)?.href)
        }
        listOf(
            "http://127.0.0.1/invite/$token", "https://127.0.0.1:443/invite/$token", "https://127.0.0.1/invite/$token?x=1",
            "https://127.0.0.1/invite/$token#x", "https://u@127.0.0.1/invite/$token", "https://api.example/invite/$token",
            "https://127.0.0.1/invite/${token}A", "https://127.0.0.1/invite/${token.drop(1)}",
            "https://127.0.0.1/devices/link/$token", "https://127.0.0.1/devices/link/a+b/approval",
        ).forEach { assertNull(it, EventScreenDeepLink.parse(it, hosts)) }
    }
}
