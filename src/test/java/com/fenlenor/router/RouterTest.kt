package com.fenlenor.router

import androidx.fragment.app.Fragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterTest {
    class PageFragment : Fragment()

    @Test
    fun ruleMatchesThePathAndTheTypesOfItsArguments() {
        val rule = Rule("/page?id=I&tags=-[LS&vip=-Z")
        assertTrue(rule.isMatch("page?id=12"))
        assertTrue(rule.isMatch("page/?id=1&vip=T&tags=a,b"))
        assertFalse(rule.isMatch("page?id=abc"))
        assertFalse(rule.isMatch("page?vip=T"))
        assertFalse(rule.isMatch("page?id=1&vip=yes"))
        assertFalse(rule.isMatch("other?id=1"))
    }

    @Test
    fun onRoutesToTheRuleClassWithTypedQueryParameters() {
        Router.addRuleTable(Rule("router/test?id=I&ids=-[J&vip=-Z&title=-LS"), PageFragment::class)

        val nav = Router.on("router/test?id=7&ids=1,2&vip=T&title=a%20b")

        assertEquals(PageFragment::class.java, nav.clazz)
        with(nav.getParams()) {
            assertEquals(7, getInt("id"))
            assertArrayEquals(longArrayOf(1, 2), getLongArray("ids"))
            assertTrue(getBoolean("vip"))
            assertEquals("a b", getString("title"))
            assertEquals("router/test", getString(Router.EXTRAS_KEY_PATH))
        }
        assertTrue(nav.fragment<PageFragment>().isPresent)
        // A uri whose arguments break the rule's types routes nowhere.
        assertEquals(Unit::class.java, Router.on("router/test?id=x").clazz)
        // An escaped comma stays within its element of an array argument.
        Router.addRuleTable(Rule("router/list?names=[LS"), PageFragment::class)
        assertArrayEquals(arrayOf("a,b", "c"), Router.on("router/list?names=a%2Cb,c").getParams().getStringArray("names"))
    }
}
