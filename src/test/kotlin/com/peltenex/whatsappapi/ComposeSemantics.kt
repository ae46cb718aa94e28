/*
 * Drives Compose screens in Robolectric by walking the semantics tree from the activity's root
 * view, with no test rule. openMain() records each activity it builds, and closeAll() tears them
 * down. click and toggle call a node's OnClick action directly and then settle() the main looper.
 * waitUntil and waitForText repeat settle() for results that arrive from other threads. Every
 * query walks the tree again, so no node is kept across recompositions.
 */
package com.peltenex.whatsappapi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Reads Compose semantics through the root view, without ui-test-junit4. */
object ComposeSemantics {
    /**
     * Depth-first search for the first view that is a RootForTest. It gives null when no view in
     * the hierarchy is one, and openMain() turns that null into a NullPointerException with !!.
     */
    fun root(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** Opens the app as its launcher does; closeAll() ends it. */
    fun openMain(): RootForTest =
        root(Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get().window.decorView)!!

    /**
     * Destroys what openMain() opened and runs what that posts: Compose's main dispatcher stalls for
     * good when a post to it is dropped by the looper reset between tests.
     */
    fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        settle()
    }

    fun nodes(root: RootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode) // merged tree: a Button node carries its Text
        return out
    }

    fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun allTexts(root: RootForTest): List<String> = nodes(root).flatMap(::texts)

    fun click(root: RootForTest, label: String) {
        // first throws NoSuchElementException when no clickable node carries the label. With
        // duplicates, the earliest node in depth-first order wins.
        val node = nodes(root).first { SemanticsActions.OnClick in it.config && label in texts(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the index-th switch on screen. */
    fun toggle(root: RootForTest, index: Int) {
        // The index counts only nodes that have a ToggleableState, in tree order. An index past
        // the end throws IndexOutOfBoundsException.
        val node = nodes(root).filter { SemanticsProperties.ToggleableState in it.config }[index]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Runs the main looper (incl. Choreographer frames) so recomposition + layout happen. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Settles until cond holds, for work that runs on other threads. */
    fun waitUntil(timeoutMs: Long = 30_000, message: () -> String = { "timed out" }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            // cond is checked after each settle, so even a condition that is already true costs
            // one settle. On timeout the failure message is built from message() after the last
            // check.
            if (cond()) return
            if (System.currentTimeMillis() >= end) fail(message())
            Thread.sleep(50)
        }
    }

    /** Settles until the screen shows a text that matches. */
    fun waitForText(root: RootForTest, match: (String) -> Boolean) =
        waitUntil(15_000, { "no matching text in ${allTexts(root)}" }) { allTexts(root).any(match) }
}
